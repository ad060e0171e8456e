/*
 * Runtime exception that Spring maps to an HTTP 500 response through @ResponseStatus. Its message
 * is built by FormatUtils.format, and toString returns only that message.
 */
package fi.valnotia.basics.spring.http.exception;

import fi.valnotia.utils.format.FormatUtils;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(code = HttpStatus.INTERNAL_SERVER_ERROR)
public class HttpInternalServerErrorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public HttpInternalServerErrorException(final String message, final Object ... args) {
        super(FormatUtils.format(message, args));
    }

    public HttpInternalServerErrorException(final Throwable t, final String message, final Object ... args) {
        // Formats the caller's message first, then passes it and the throwable as the two
        // arguments of a "%s: %s" pattern, so the throwable contributes only to the message text.
        this("%s: %s", FormatUtils.format(message, args), t);
    }

    public HttpInternalServerErrorException(final Throwable t) {
        this(t, "Internal server error");
    }

    @Override
    public String toString() {
        return getMessage();
    }
}
