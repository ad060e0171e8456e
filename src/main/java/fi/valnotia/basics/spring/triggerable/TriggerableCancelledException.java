/*
 * Unchecked exception marking a cancelled triggerable, with a fixed message asking catchers to
 * rethrow it.
 */
package fi.valnotia.basics.spring.triggerable;

public class TriggerableCancelledException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TriggerableCancelledException() {
        super("Triggerable was cancelled, please rethrow");
    }

}
