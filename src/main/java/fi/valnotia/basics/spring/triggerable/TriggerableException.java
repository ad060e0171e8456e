/*
 * Unchecked exception for trigger failures whose message is built by FormatUtils.format from a
 * pattern and arguments, as in "Triggering %s failed", optionally keeping a cause.
 */
package fi.valnotia.basics.spring.triggerable;

import fi.valnotia.utils.format.FormatUtils;

public class TriggerableException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TriggerableException(final Throwable cause, final String message, final Object... args) {
        super(FormatUtils.format(message, args), cause);
    }

    public TriggerableException(final String message, final Object... args) {
        super(FormatUtils.format(message, args));
    }

}
