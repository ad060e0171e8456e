package fi.valnotia.basics.spring.job;

/**
 * Thrown by assertRunning when the bound task has been marked CANCELLING.
 */
public class TriggerableCancelledException extends RuntimeException {

    private static final long serialVersionUID = 1L;

}
