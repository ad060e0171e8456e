// Stand-in for the fi.valnotia.utils library, which no registry serves: only the members this project calls.
package fi.valnotia.utils;

import java.io.IOException;

/**
 * Failure to communicate with another system; the message is a String.format template.
 */
public class CommunicationException extends IOException {

    private static final long serialVersionUID = 1L;

    public CommunicationException(String format, Object... args) {
        super(String.format(format, args));
    }

    public CommunicationException(Throwable cause, String format, Object... args) {
        super(String.format(format, args), cause);
    }
}
