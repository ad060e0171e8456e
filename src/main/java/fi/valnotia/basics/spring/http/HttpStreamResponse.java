/*
 * Streaming counterpart of HttpResponse: carries the status, reason phrase, headers and success
 * flag of a java.net.http call whose body is an InputStream. One factory wraps a received response
 * and keeps its body stream open for the caller; the other builds a failed result from an
 * exception, with a symbolic status code and no stream. Callers read the body through getMessage
 * and must close this object, which closes the stream, to release it.
 */
package fi.valnotia.basics.spring.http;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpTimeoutException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.http.HttpStatus;

public class HttpStreamResponse implements Closeable {

    private final String statusCode;
    private final String statusMessage;
    private final InputStream inputStream;
    private final Map<String,List<String>> headers;
    private final boolean success;

    public HttpStreamResponse(String statusCode, String statusMessage, InputStream inputStream, Map<String,List<String>> headers, boolean success) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.inputStream = inputStream;
        this.headers = headers;
        this.success = success;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Returns the live response stream, or null for a failure result; reading it consumes the
     * body.
     */
    public InputStream getMessage() {
        return inputStream;
    }

    public Map<String,List<String>> getHeaders() {
        return headers;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public void close() throws IOException {
        // Results built from an exception have no stream, so closing them does nothing.
        if (inputStream != null) {
            inputStream.close();
        }
    }

    static HttpStreamResponse create(java.net.http.HttpResponse<InputStream> httpResponse, boolean success) {
        String statusCode = Integer.toString(httpResponse.statusCode());
        // A status code Spring does not know has no reason phrase, and the message stays empty.
        String statusMessage = Optional.ofNullable(HttpStatus.resolve(httpResponse.statusCode())).map(HttpStatus::getReasonPhrase).orElse("");
        return new HttpStreamResponse(statusCode, statusMessage, httpResponse.body(), httpResponse.headers().map(), success);
    }

    static HttpStreamResponse create(Throwable t) {
        String statusCode = "ERROR";
        // The last matching check wins; a connect timeout also maps to TIMEOUT as a subclass of
        // HttpTimeoutException.
        if (t instanceof HttpTimeoutException) {
            statusCode = "TIMEOUT";
        }
        if (t instanceof InterruptedException) {
            statusCode = "INTERRUPTED";
        }
        // No stream is attached, so close on this result does nothing.
        return new HttpStreamResponse(statusCode, t.toString(), null, Map.of(), false);
    }

}
