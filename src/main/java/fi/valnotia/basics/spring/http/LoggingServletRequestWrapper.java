/*
 * Wraps an HTTP request so that every byte or char the application reads from the body is also
 * copied into one in-memory, gzip-compressed log buffer. The byte-stream path and the reader path
 * both write into the same chain: a counter, then the gzip compressor, then a byte array.
 * getGzippedRequest first reads through whatever the application left unread, so the copy holds
 * the whole body. It then finishes the gzip stream and returns the compressed bytes.
 * getRequestLength reports the uncompressed count, which for reader input is the chars re-encoded
 * in the request's encoding.
 */
package fi.valnotia.basics.spring.http;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.input.TeeInputStream;
import org.apache.commons.io.output.CountingOutputStream;

class LoggingServletRequestWrapper extends HttpServletRequestWrapper {
    private final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    private final GZIPOutputStream gzip = new GZIPOutputStream(this.baos);
    /**
     * The counter sits in front of the compressor, so getCount is the number of bytes before
     * compression, not the gzip size.
     */
    private final CountingOutputStream countingOutputStream = new CountingOutputStream(this.gzip);
    private BufferedReader bufferedReader;
    private CopyingReader copyingReader;
    private CopyingServletInputStream copyingServletInputStream;

    public LoggingServletRequestWrapper(final HttpServletRequest request) throws IOException {
        super(request);
    }

    @Override
    public BufferedReader getReader() throws IOException {
        // The reader is built once and cached, so repeated getReader calls return the same copying
        // reader and no char is copied twice.
        if (bufferedReader == null) {
            String encoding = getCharacterEncoding();
            // When the request declares no encoding, the copied chars are encoded as UTF-8, and
            // that choice decides the byte count and the logged bytes.
            if (encoding == null) {
                encoding = "UTF-8";
            }

            copyingReader = new CopyingReader(super.getReader(), this.countingOutputStream, encoding);
            bufferedReader = new BufferedReader(copyingReader);
        }

        return bufferedReader;
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        // Created lazily and cached like the reader, so every caller shares one tee over the
        // underlying stream.
        if (copyingServletInputStream == null) {
            copyingServletInputStream = new CopyingServletInputStream(super.getInputStream(), this.countingOutputStream);
        }

        return copyingServletInputStream;
    }

    public byte[] getGzippedRequest() throws IOException {
        // A reader that the application closed has already written all it read.
        if (bufferedReader != null && !copyingReader.closed) {
            // Reading through the BufferedReader sends the rest of the body through CopyingReader,
            // so the unread remainder also lands in the log buffer.
            while (bufferedReader.read() != -1) {
                // Dummy read to read in stream
            }
        }

        // isFinished comes from the wrapped container stream, so draining stops once the container
        // reports the body fully read.
        if (copyingServletInputStream != null && !copyingServletInputStream.isFinished()) {
            while (copyingServletInputStream.read() != -1) {
                // Dummy read to read in stream
            }
        }

        // finish writes the gzip trailer; without it the returned bytes would not form a complete
        // gzip stream.
        gzip.finish();
        return baos.toByteArray();
    }

    public int getRequestLength() {
        return countingOutputStream.getCount();
    }

    /**
     * Only the single-byte read is overridden, so bulk reads fall back to InputStream's loop over
     * read() and every byte still passes through the tee.
     */
    private static class CopyingServletInputStream extends ServletInputStream {
        private final TeeInputStream teeInputStream;
        private final ServletInputStream input;

        public CopyingServletInputStream(final ServletInputStream input, final OutputStream branch) {
            this.input = input;
            this.teeInputStream = new TeeInputStream(input, branch);
        }

        @Override
        public int read() throws IOException {
            return this.teeInputStream.read();
        }

        @Override
        public boolean isFinished() {
            return this.input.isFinished();
        }

        @Override
        public boolean isReady() {
            return this.input.isReady();
        }

        @Override
        public void setReadListener(final ReadListener readListener) {
            this.input.setReadListener(readListener);
        }

        @Override
        public void close() throws IOException {
            // TeeInputStream built with the two-argument constructor closes only its input, so
            // closing this stream leaves the shared log chain open for getGzippedRequest.
            this.teeInputStream.close();
            super.close();
        }
    }

    /**
     * A Reader that forwards reads to the real reader and writes each chunk it gets to an
     * OutputStreamWriter over the log chain.
     */
    private static class CopyingReader extends Reader {
        private final Writer writer;
        private final Reader input;
        private boolean closed;

        public CopyingReader(final Reader input, final OutputStream output, final String encoding) throws UnsupportedEncodingException {
            this.input = input;
            this.writer = new OutputStreamWriter(output, encoding);
        }

        @Override
        public void close() throws IOException {
            // The flag is set before closing, so getGzippedRequest skips draining a reader that is
            // closed. Closing the writer also passes close down the chain beneath it.
            this.closed = true;
            this.input.close();
            this.writer.close();
        }

        @Override
        public int read(final char[] cbuf, final int off, final int len) throws IOException {
            final int read = this.input.read(cbuf, off, len);
            // read returns -1 at end of stream and may return 0; only positive counts are copied,
            // and flushed at once so that the copy holds every char read so far.
            if (read > 0) {
                this.writer.write(cbuf, off, read);
                this.writer.flush();
            }
            return read;
        }
    }
}
