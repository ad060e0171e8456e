package fi.valnotia.basics.spring.job;

/**
 * Another version of triggerable.TriggerableCancelledException, which assertRunning throws when
 * the bound task has been marked CANCELLING.
 */
public class TriggerableCancelledException extends RuntimeException {

    private static final long serialVersionUID = 1L;

}
