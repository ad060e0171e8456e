/*
 * Base for triggerables. trigger runs the subclass's run inside a timing scope and a log specifier
 * named after the concrete class, and try-with-resources closes both. A
 * TriggerableCancelledException becomes a CANCELLED result instead of propagating. getArgs
 * declares no arguments unless overridden.
 */
package fi.valnotia.basics.spring.triggerable;

import fi.valnotia.basics.spring.job.ResultState;
import fi.valnotia.basics.spring.job.entity.TaskStatus;
import fi.valnotia.basics.spring.log.LogUtils;
import fi.valnotia.utils.arg.Arg;
import fi.valnotia.utils.timing.TimingUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public abstract class AbstractTriggerable implements Triggerable {

   protected final Logger LOG = LoggerFactory.getLogger(getClass());

   @Override
   @Transactional(propagation = Propagation.NOT_SUPPORTED)
   public ResultState trigger(Map<String, Object> args) {
      try(TimingUtils.AutoCloser t = TimingUtils.begin("Trigger");
            LogUtils.Specifier s = LogUtils.startSpecifier(getClass().getSimpleName())) {
         return run(args);
      }
      catch(TriggerableCancelledException e) {
         // Both resources are already closed when this runs.
         LOG.info("Cancelled triggerable: {}", getClass().getSimpleName());
         return new ResultState(TaskStatus.TaskState.CANCELLED, "Cancelled");
      }
      catch(RuntimeException e) {
         throw e;
      }
   }

   protected abstract ResultState run(Map<String, Object> args) throws TriggerableException;

   @Override
   public List<Arg<?>> getArgs() {
      return Collections.emptyList();
   }
}
