/*
 * Checks that the request and response logging wrappers capture the whole body in gzip form. This
 * holds however the servlet code reads or writes it, and the wrappers must not block data from
 * reaching the client.
 */
package fi.valnotia.basics.spring.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class LoggingServletWrappersTest {

    private static String unzip(byte[] data) throws IOException {
        // Decompresses the logged bytes and decodes them as UTF-8.
        return new String(new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Wraps a mock request whose body is the UTF-8 bytes of the given text.
     */
    private static LoggingServletRequestWrapper request(String body) throws IOException {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setContent(body.getBytes(StandardCharsets.UTF_8));
        return new LoggingServletRequestWrapper(request);
    }

    @Test
    void requestReadThroughTheReaderIsLoggedWhole() throws Exception {
        LoggingServletRequestWrapper read = request("line one\nline two");
        // Only the first line is read here, yet the log below still holds the whole body.
        assertEquals("line one", read.getReader().readLine());
        assertEquals("line one\nline two", unzip(read.getGzippedRequest()));
        // The length is 17 bytes: eight for each line plus one for the newline.
        assertEquals(17, read.getRequestLength());

        LoggingServletRequestWrapper closed = request("line one\nline two");
        closed.getReader().readLine();
        // Closing the reader after a partial read must still leave the whole body in the log.
        closed.getReader().close();
        assertEquals("line one\nline two", unzip(closed.getGzippedRequest()));
    }

    @Test
    void responseWrittenThroughTheWriterIsLoggedAndFlushedStreamsReachTheClient() throws Exception {
        LoggingServletResponseWrapper written = new LoggingServletResponseWrapper(new MockHttpServletResponse());
        written.getWriter().write("text");
        // Text written through the writer is captured without an explicit flush.
        assertEquals("text", unzip(written.getGzippedResponse()));

        MockHttpServletResponse client = new MockHttpServletResponse();
        LoggingServletResponseWrapper streamed = new LoggingServletResponseWrapper(client);
        streamed.getOutputStream().write('x');
        streamed.getOutputStream().flush();
        // A flush on the wrapper's stream reaches the wrapped response and commits it.
        assertTrue(client.isCommitted());
    }
}
