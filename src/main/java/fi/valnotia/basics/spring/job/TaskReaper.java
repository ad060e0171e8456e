/*
 * Triggerable cleanup that marks tasks stuck in RUNNING or CANCELLING as FAILED once their status
 * has gone unchanged for longer than a timeout. run queries the oldest stale statuses, at most
 * 1000 at a time, and rewrites their state and message in place. trigger wraps the inherited
 * trigger logic in a new transaction.
 */
package fi.valnotia.basics.spring.job;

import fi.valnotia.basics.spring.job.entity.TaskStatus;
import fi.valnotia.basics.spring.job.entity.TaskStatus.TaskState;
import fi.valnotia.basics.spring.triggerable.AbstractTriggerable;
import fi.valnotia.utils.arg.Arg;
import fi.valnotia.utils.arg.IntArg;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class TaskReaper extends AbstractTriggerable {

    /**
     * Timeout argument; its default is 5 × 60 × 1000 = 300000 ms, i.e. five minutes.
     */
    private static final IntArg ARG_TIMEOUT_MS = new IntArg("timeoutMs", 5 * 60 * 1000);

    private final TaskStatusRepository taskStatusRepository;

    @Autowired
    public TaskReaper(final TaskStatusRepository taskStatusRepository) {
        this.taskStatusRepository = taskStatusRepository;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public ResultState trigger(final Map<String, Object> args) {
        return super.trigger(args);
    }

    @Override
    protected ResultState run(final Map<String, Object> args) {
        final int timeoutMs = ARG_TIMEOUT_MS.get(args);
        final LocalDateTime now = LocalDateTime.now();
        // The cutoff is now minus the timeout: at 12:10 with the default, anything last updated
        // before 12:05 is selected. Only the first page of 1000, oldest first, is taken, and any
        // remainder waits for a later run.
        final List<TaskStatus> taskStatuses = taskStatusRepository.findByStatesAndLastUpdatedBefore(
                Set.of(TaskState.RUNNING, TaskState.CANCELLING),
                now.minus(timeoutMs, ChronoUnit.MILLIS),
                PageRequest.of(0, 1000));
        // No save is called here, so the new values reach the database only if these entities are
        // managed by an open transaction that flushes them on commit.
        for(final TaskStatus taskStatus : taskStatuses) {
            taskStatus.setState(TaskState.FAILED);
            taskStatus.setMessage("Never finished");
        }
        // Reports DONE when at least one task was reaped, and NOTHING_TO_DO when none were.
        return ResultState.ok(!taskStatuses.isEmpty(), "Reaped %s tasks", taskStatuses.size());
    }

    @Override
    public List<Arg<?>> getArgs() {
        return Collections.singletonList(ARG_TIMEOUT_MS);
    }
}
