/*
 * Runs a triggerable on Spring's async executor. It restores the caller's context, couples the
 * given TaskStatus so the outcome is recorded on it, and times the run. A returned result or a
 * runtime failure becomes the task's ResultState, which the optional callback then receives.
 */
package fi.valnotia.basics.spring.triggerable;

import fi.valnotia.basics.spring.job.ResultState;
import fi.valnotia.basics.spring.job.TaskStatusService;
import fi.valnotia.basics.spring.job.entity.TaskStatus;
import fi.valnotia.utils.ContextUtils;
import fi.valnotia.utils.timing.TimingUtils;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class AsyncTriggerService {

   private static final Logger LOG = LoggerFactory.getLogger(AsyncTriggerService.class);

   private final TaskStatusService taskStatusService;

   @Autowired
   public AsyncTriggerService(TaskStatusService taskStatusService) {
      this.taskStatusService = taskStatusService;
   }

   @Async
   public void runAsync(Triggerable triggerable, String triggerName, Map<String, Object> arguments, TaskStatus taskStatus, ContextUtils.Context context, Optional<AsyncTriggerCallback> callBack) {
      try(ContextUtils.ContextCloser cc = ContextUtils.ensureContext(context);
            TaskStatusService.Task task = taskStatusService.couple(taskStatus);
            TimingUtils.AutoCloser t = TimingUtils.createTimer()) {
         try {
            ResultState state = triggerable.trigger(arguments);
            task.setResultState(state);
            LOG.info("{} - {}", triggerName, state.getMessage());
         }
         catch(RuntimeException e) {
            // A runtime failure becomes a FAILED state carrying the exception message, so the task
            // always ends with a state in this case.
            task.setResultState(new ResultState(TaskStatus.TaskState.FAILED, "Failed: %s", e.getMessage()));
            LOG.error("Triggering {} failed", triggerName, e);
         }
         finally {
            LOG.debug("{} - Time breakdown:\n{}", triggerName, TimingUtils.destroyTimer());
            callBack.ifPresent(c -> c.done(task.getResultState()));
         }
      }
   }

   /**
    * Called once per run on the executor thread, with the task's final state.
    */
   public interface AsyncTriggerCallback {

      public void done(ResultState state);

   }

}
