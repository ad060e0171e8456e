/*
 * Runtime exception that Spring maps to an HTTP 400 response through @ResponseStatus. Its message
 * is built by FormatUtils.format from a pattern and arguments, and defaults to "Bad request";
 * toString returns only that message.
 */
package fi.valnotia.basics.spring.http.exception;

import fi.valnotia.utils.format.FormatUtils;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(code = HttpStatus.BAD_REQUEST)
public class HttpBadRequestException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public HttpBadRequestException(final String message, final Object ... args) {
        super(FormatUtils.format(message, args));
    }

    public HttpBadRequestException() {
        this("Bad request");
    }

    @Override
    public String toString() {
        return getMessage();
    }
}
