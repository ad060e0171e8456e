package fi.valnotia.basics.spring.triggerable;

import fi.valnotia.basics.spring.job.ResultState;
import fi.valnotia.utils.arg.Arg;

import java.util.List;
import java.util.Map;

/**
 * Interface for tasks that can be triggered by name through TriggerService.
 * <p>
 * Triggerable should define the arguments used by the trigger.
 */
public interface Triggerable {
    /**
     * "Fires" a trigger, performing the actual work.
     *
     * @param arguments trigger arguments
     * @return result state
     */
    ResultState trigger(Map<String, Object> arguments);

    /**
     * Defines (types of) the arguments used by the trigger.
     *
     * @return list of arguments
     */
    List<Arg<?>> getArgs();
}
