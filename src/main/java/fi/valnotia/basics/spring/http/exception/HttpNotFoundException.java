/*
 * Runtime exception that Spring maps to an HTTP 404 response through @ResponseStatus. Its message
 * is built by FormatUtils.format from a pattern and arguments, and defaults to "Not found";
 * toString returns only that message.
 */
package fi.valnotia.basics.spring.http.exception;

import fi.valnotia.utils.format.FormatUtils;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(code = HttpStatus.NOT_FOUND)
public class HttpNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public HttpNotFoundException(final String message, final Object ... args) {
        super(FormatUtils.format(message, args));
    }

    public HttpNotFoundException() {
        this("Not found");
    }

    @Override
    public String toString() {
        return getMessage();
    }
}
