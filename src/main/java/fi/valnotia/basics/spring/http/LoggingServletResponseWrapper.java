/*
 * Wraps an HTTP response so that everything the application writes, through the output stream or
 * the writer, goes to the real response and is also copied into a counting, gzip-compressing
 * in-memory buffer. Both output paths share that one chain. getGzippedResponse finishes the
 * compression and returns the bytes, and getResponseLength gives the uncompressed byte count.
 * setStatus is overridden so that an error status is not replaced by a lower one.
 */
package fi.valnotia.basics.spring.http;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.output.CountingOutputStream;

class LoggingServletResponseWrapper extends HttpServletResponseWrapper {
    private ByteArrayOutputStream baos = new ByteArrayOutputStream();
    private GZIPOutputStream gzip = new GZIPOutputStream(this.baos);
    /**
     * Counting happens before compression, so the length reported is the raw size of the copied
     * body.
     */
    private CountingOutputStream countingOutputStream = new CountingOutputStream(this.gzip);

    private CopyingServletOutputStream copyingServletOutputStream;
    private PrintWriter printWriter;

    public LoggingServletResponseWrapper(final HttpServletResponse response) throws IOException {
        super(response);
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (printWriter == null) {
            String encoding = getCharacterEncoding();
            // With no declared encoding, the copy is encoded as UTF-8, so the logged bytes can
            // differ from what the container sends for the real writer.
            if (encoding == null) {
                encoding = "UTF-8";
            }

            final CopyingWriter copy = new CopyingWriter(super.getWriter(), countingOutputStream, encoding);
            printWriter = new PrintWriter(copy);
        }

        return printWriter;
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        // Built once and cached, so every caller writes through the same copying stream.
        if (copyingServletOutputStream == null) {
            copyingServletOutputStream = new CopyingServletOutputStream(super.getOutputStream(), countingOutputStream);
        }

        return copyingServletOutputStream;
    }

    @Override
    public void setStatus(final int sc) {
        // An error status is only replaced by a higher status
        if (getStatus() < 400 || sc > getStatus()) {
            super.setStatus(sc);
        }
    }

    public byte[] getGzippedResponse() throws IOException {
        // finish appends the gzip trailer so the returned array is a complete gzip stream.
        gzip.finish();
        return baos.toByteArray();
    }

    public int getResponseLength() {
        return countingOutputStream.getCount();
    }

    /**
     * Only write(int) is overridden, so OutputStream's bulk writes loop through it and each byte
     * reaches both the real stream and the log branch, in that order. flush reaches only the real
     * stream.
     */
    private static class CopyingServletOutputStream extends ServletOutputStream {
        private OutputStream branch;
        private ServletOutputStream os;

        public CopyingServletOutputStream(final ServletOutputStream os, final OutputStream branch) {
            this.os = os;
            this.branch = branch;
        }

        @Override
        public void write(final int b) throws IOException {
            os.write(b);
            branch.write(b);
        }

        @Override
        public void flush() throws IOException {
            os.flush();
        }

        @Override
        public boolean isReady() {
            return os.isReady();
        }

        @Override
        public void setWriteListener(final WriteListener writeListener) {
            os.setWriteListener(writeListener);
        }
    }

    private static class CopyingWriter extends Writer {
        private OutputStreamWriter osw;
        private Writer writer;

        public CopyingWriter(final Writer writer, final OutputStream os, final String encoding) throws UnsupportedEncodingException {
            this.writer = writer;
            this.osw = new OutputStreamWriter(os, encoding);
        }

        @Override
        public void close() throws IOException {
            // Closes the real writer first, then the copy writer, which also closes the log chain
            // beneath it.
            writer.close();
            osw.close();
        }

        @Override
        public void flush() throws IOException {
            writer.flush();
            osw.flush();
        }

        @Override
        public void write(final char[] cbuf, final int off, final int len) throws IOException {
            // The log copy is written after the real writer, in the same order as in the stream
            // wrapper, and flushed at once so that it holds every char written so far.
            writer.write(cbuf, off, len);
            osw.write(cbuf, off, len);
            osw.flush();
        }
    }
}
