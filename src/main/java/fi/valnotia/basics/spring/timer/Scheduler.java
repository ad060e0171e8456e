/*
 * Runs the polling loop that fires scheduled tasks. Five seconds after each pass finishes, it
 * resets timed-out RUNNING tasks and gives unscheduled tasks a first fire time. It then handles
 * each due WAITING task: it either skips missed runs or claims the task and starts its triggerable
 * asynchronously. When the triggerable completes, TaskFinisher records the finish time and writes
 * the next fire time computed at claim time, or pauses the task if there is none.
 * lastTaskCheckTime is the only state kept between cycles; coordination otherwise rests on the
 * repository's conditional updates.
 */
package fi.valnotia.basics.spring.timer;

import fi.valnotia.basics.spring.job.ResultState;
import fi.valnotia.basics.spring.timer.entity.ScheduledTask;
import fi.valnotia.basics.spring.triggerable.AsyncTriggerService;
import fi.valnotia.basics.spring.triggerable.TriggerService;
import fi.valnotia.basics.spring.util.MessageChainUtils;
import fi.valnotia.utils.arg.Arg;
import fi.valnotia.utils.arg.InstantArg;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional(propagation = Propagation.NOT_SUPPORTED)
public class Scheduler {
  private static final Logger LOG = LoggerFactory.getLogger(Scheduler.class);

  /**
   * The argument names under which runTask passes the previous and current fire times to the
   * triggerable.
   */
  public static final InstantArg ARG_PREVIOUS_ACTUAL_TIME = new InstantArg("PreviousActualTime", null);
  public static final InstantArg ARG_PREVIOUS_SCHEDULED_TIME = new InstantArg("PreviousScheduledTime", null);
  public static final InstantArg ARG_SCHEDULED_TIME = new InstantArg("ScheduledTime", null);

  private final ScheduledTaskRepository scheduledTaskRepository;

  private final TriggerService triggerService;
  /**
   * Start of the last completed cycle. Before the first cycle it is Instant.MAX, so on that cycle
   * every due SKIP_ALL task counts as missed.
   */
  private volatile Instant lastTaskCheckTime = Instant.MAX;

  @Autowired
  public Scheduler(ScheduledTaskRepository scheduledTaskRepository, TriggerService triggerService) {
    this.scheduledTaskRepository = scheduledTaskRepository;
    this.triggerService = triggerService;
  }

  /**
   * Makes a WAITING task due now through the guarded update. Returns false for an unknown id, for
   * a task not in WAITING, or when the row changed after it was read.
   */
  public boolean triggerNow(long taskId) {
    Optional<ScheduledTask> task = scheduledTaskRepository.findById(taskId);

    if (task.isEmpty()) {
      LOG.warn("Could not find task with id {}", taskId);
      return false;
    }

    if (task.get().getState() != ScheduledTask.State.WAITING) {
      LOG.warn("Task {} is not currently in WAITING state, not triggering", taskId);
      return false;
    }

    return scheduledTaskRepository.scheduleTask(task.get(), Instant.now());
  }

  @Scheduled(fixedDelay = 5000L)
  public void schedule() {
    try {
      Instant now = Instant.now();
      // Resetting first lets timed-out tasks that are already due run as WAITING in this same
      // cycle.
      resetTimedOutTasks(now);
      scheduleUnscheduledTasks(now); // Calculate a next fire time for tasks that have none

      List<ScheduledTask> tasksReadyToRun = scheduledTaskRepository.findAllByStateAndNextFireTimeLessThanEqual(
        ScheduledTask.State.WAITING, now.toEpochMilli());

      for (ScheduledTask task : tasksReadyToRun) {
        try {
          // Computed from now before the run, so the next fire time is fixed at claim time and
          // handed to TaskFinisher.
          Optional<Instant> newFireTime = task.calculateNextFireTime(now);

          // A fire time before the previous check was already due during that check. For example,
          // with lastTaskCheckTime 10000, a task due at 9000 is rescheduled instead of run, while
          // one due at 12000 with now 15000 runs.
          if (task.getMissPolicy() == ScheduledTask.MissPolicy.SKIP_ALL && task.getNextFireTimeInstant().isBefore(lastTaskCheckTime)) {
            LOG.info(
              "Task {} ({}) missed runs between {} and {}: rescheduling to {}",
              task.getName(), task.getId(), task.getNextFireTimeInstant(), now, newFireTime);
            scheduleTask(task, newFireTime);
            continue;
          }

          // Read before prepareTask, which sets the last fired time to now.
          Long previousFiredTime = task.getLastFiredTime();
          // False means the row changed after it was read, for example because another server
          // claimed it.
          if (!scheduledTaskRepository.prepareTask(task, now)) {
            continue;
          }

          runTask(task, newFireTime, previousFiredTime);
        } catch (RuntimeException e) {
          LOG.error("Failed to run task {} ({})", task.getName(), task.getId(), e);
        }
      }

      // Updated only when the loop completes; a failure earlier in the cycle leaves the previous
      // value in place.
      lastTaskCheckTime = now;
    } catch (RuntimeException e) {
      e.printStackTrace();
      LOG.error("Failed to run scheduled tasks", e);
    }

  }

  /**
   * An empty fire time pauses the task. When the guarded update matches no row, an error is logged
   * only for a task that is RUNNING in memory.
   */
  private void scheduleTask(ScheduledTask task, Optional<Instant> newFireTime) {
    if (newFireTime.isEmpty()) {
      if (scheduledTaskRepository.pauseTask(task.getId(), task.getState(), task.getLastFiredTime()) > 0) {
        LOG.warn("Paused task {} ({}) as the next fire time could not be inferred", task.getName(), task.getId(), newFireTime);
      }
    } else if (!scheduledTaskRepository.scheduleTask(task, newFireTime.get())) {
      if (task.getState() == ScheduledTask.State.RUNNING) {
        LOG.error("Failed to schedule task {} ({}) to run at {}", task.getName(), task.getId(), newFireTime);
      }
    }
  }

  private void runTask(ScheduledTask task, Optional<Instant> newFireTime, Long previousFiredTime) {
    try (MessageChainUtils.MessageChain mc = MessageChainUtils.startMessageChain()) {
      // Copies the stored args, so adding the time arguments leaves the task's own map unchanged.
      Map<String, String> args = new LinkedHashMap<>(task.getArgs());

      if (previousFiredTime != null) {
        // Both previous-time arguments carry the last fired time. For a task that has only been
        // scheduled, this is 0, the epoch.
        args.put(ARG_PREVIOUS_ACTUAL_TIME.getName(), Instant.ofEpochMilli(previousFiredTime).toString());
        args.put(ARG_PREVIOUS_SCHEDULED_TIME.getName(), Instant.ofEpochMilli(previousFiredTime).toString());
      }

      // The scheduled time is the fire time the task was due at, so it can be earlier than the
      // actual start.
      args.put(ARG_SCHEDULED_TIME.getName(), task.getNextFireTimeInstant().toString());

      // String values are parsed into typed parameters according to the arguments the triggerable
      // declares.
      Map<String, Object> parameters = Arg.parseStringValues(triggerService.getArgs(task.getTriggerable()), args);

      // Returns without waiting for the run. The task stays RUNNING until TaskFinisher reschedules
      // it or resetTimedOutTasks returns it to WAITING.
      triggerService.triggerAsync(
        task.getTriggerable(),
        parameters,
        new TaskFinisher(task, newFireTime));
    }
  }

  private void resetTimedOutTasks(Instant now) {
    int count = scheduledTaskRepository.resetTimedOutTasks(now.toEpochMilli());

    if (count > 0) {
      LOG.warn("Reset {} timed out tasks", count);
    }
  }

  /**
   * Rows with no next fire time get one computed from now, or are paused when none can be
   * computed.
   */
  private void scheduleUnscheduledTasks(Instant now) {
    List<ScheduledTask> unscheduledTasks = scheduledTaskRepository.findAllByNextFireTimeIsNull();

    for (ScheduledTask unscheduledTask : unscheduledTasks) {
      Optional<Instant> nextFireTime = unscheduledTask.calculateNextFireTime(now);
      scheduleTask(unscheduledTask, nextFireTime);
    }
  }

  /**
   * Callback that holds the in-memory task claimed for this run and the fire time computed when it
   * was claimed.
   */
  private class TaskFinisher implements AsyncTriggerService.AsyncTriggerCallback {
    private final ScheduledTask task;
    private final Optional<Instant> newFireTime;

    public TaskFinisher(ScheduledTask task, Optional<Instant> newFireTime) {
      this.task = task;
      this.newFireTime = newFireTime;
    }

    @Override
    public void done(ResultState resultState) {
      // The finish time is set before rescheduling because the guarded update writes the task's
      // lastFinishedTime. resultState is not read, so every outcome reschedules the same way.
      task.updateLastFinishedTime();
      scheduleTask(task, newFireTime);
    }
  }
}
