/*
 * Unchecked exception for messaging failures, carrying a message and optionally its underlying
 * cause.
 */
package fi.valnotia.basics.spring.messaging;

public class MessagingException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public MessagingException(Throwable cause, String message) {
        super(message, cause);
    }

    public MessagingException(String message) {
        super(message);
    }
}
