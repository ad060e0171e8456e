/*
 * Serializable result of a java.net.http call with a String body, or of a call that failed before
 * a response arrived. One factory copies the status, reason phrase, body and header map from a
 * received response; the other turns an exception into a failed result with a symbolic status
 * code, the exception text as status message, no body and no headers. The success flag is supplied
 * by the caller rather than derived from the status.
 */
package fi.valnotia.basics.spring.http;

import java.io.Serializable;
import java.net.http.HttpTimeoutException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.http.HttpStatus;

public class HttpResponse implements Serializable {

    private static final long serialVersionUID = 2525818118134201357L;
    private final String statusCode;
    private final String statusMessage;
    private final String message;
    private final Map<String,List<String>> headers;
    private final boolean success;

    public HttpResponse(String statusCode, String statusMessage, String message, Map<String,List<String>> headers, boolean success) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.message = message;
        this.headers = headers;
        this.success = success;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public String getMessage() {
        return message;
    }

    public Map<String,List<String>> getHeaders() {
        return headers;
    }

    /**
     * Looks up the exact key in the header map and returns its first value, or null when the
     * header is absent or has no values.
     */
    public String getHeader(String headerName) {
        List<String> values = headers.get(headerName);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public boolean isSuccess() {
        return success;
    }

    static HttpResponse create(java.net.http.HttpResponse<String> httpResponse, boolean success) {
        String statusCode = Integer.toString(httpResponse.statusCode());
        // A status code Spring does not know has no reason phrase, and the message stays empty.
        String statusMessage = Optional.ofNullable(HttpStatus.resolve(httpResponse.statusCode())).map(HttpStatus::getReasonPhrase).orElse("");
        return new HttpResponse(statusCode, statusMessage, httpResponse.body(), httpResponse.headers().map(), success);
    }

    static HttpResponse create(Throwable t) {
        String statusCode = "ERROR";
        // The last matching check wins; HttpConnectTimeoutException also counts as TIMEOUT because
        // it extends HttpTimeoutException.
        if (t instanceof HttpTimeoutException) {
            statusCode = "TIMEOUT";
        }
        if (t instanceof InterruptedException) {
            statusCode = "INTERRUPTED";
        }
        // The body is null and the headers empty because no response was received.
        return new HttpResponse(statusCode, t.toString(), null, Map.of(), false);
    }

}
