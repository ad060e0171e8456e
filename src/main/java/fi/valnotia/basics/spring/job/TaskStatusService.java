/*
 * Tracks a unit of work as a persisted TaskStatus bound to the current thread through a
 * ThreadLocal, and pairs it with a JobStatusService.Job that records per-job statistics. start
 * saves a new status through initialize and binds it through couple, which returns a Task handle.
 * updateMessage, addMetadata and assertRunning all act on the status bound to the calling thread.
 * Closing the Task runs finish, which unbinds the status and stores its final state, message and
 * CPU and allocation deltas, and then closes the Job.
 */
package fi.valnotia.basics.spring.job;

import fi.valnotia.basics.spring.job.entity.TaskStatus;
import fi.valnotia.basics.spring.job.entity.TaskStatus.TaskState;
import fi.valnotia.basics.spring.job.entity.TaskStatusMetadata;
import fi.valnotia.basics.spring.triggerable.TriggerableCancelledException;
import fi.valnotia.basics.spring.util.MessageChainUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TaskStatusService {

    private static final Logger LOG = LoggerFactory.getLogger(TaskStatusService.class);

    /**
     * A Task closed without setResultState finishes FAILED with this message.
     */
    private static final ResultState DEFAULT_STATE = new ResultState(TaskState.FAILED, "Result state not set");

    /**
     * Holds the status bound to each thread; couple sets it, and finish clears it through
     * decouple.
     */
    private static final ThreadLocal<TaskStatus> taskStatusHolder = new ThreadLocal<>();

    private final JobStatusService jobStatusService;
    private final TaskStatusRepository taskStatusRepository;
    private final TaskStatusMetadataRepository taskStatusMetadataRepository;

    @Value("${git.commit.id.describe:?}")
    private String gitDescription;

    @Autowired
    public TaskStatusService(final JobStatusService jobStatusService,
                             final TaskStatusRepository taskStatusRepository,
                             final TaskStatusMetadataRepository taskStatusMetadataRepository) {
        this.jobStatusService = jobStatusService;
        this.taskStatusRepository = taskStatusRepository;
        this.taskStatusMetadataRepository = taskStatusMetadataRepository;
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Task couple(final TaskStatus taskStatus) {
        // A status still bound here was never finished, so it is closed as FAILED before the new
        // one replaces it. Its closer has no Job, so no JobStatus run is recorded, and its metric
        // deltas start from the closer's creation.
        final TaskStatus oldTask = taskStatusHolder.get();
        if(oldTask != null) {
            final Task closer = new Task(oldTask, null);
            closer.setResultState(new ResultState(TaskState.FAILED, "Not closed correctly"));
            finish(closer);
        }
        // Binding comes before addMetadata, which writes to whichever status is bound, so the
        // chain id lands on the new task.
        taskStatusHolder.set(taskStatus);
        if(!taskStatus.getMetadata("MessageChainId").isPresent()) {
            addMetadata("MessageChainId", MessageChainUtils.getMessageChainId());
        }
        // The Job is named after the part of the group after its last dot; e.g. a group of
        // a.b.ReportJob gives the job name ReportJob.
        return new Task(taskStatus, jobStatusService.start(taskStatus.getGroup().replaceAll(".*\\.", "")));
    }

    public Optional<TaskStatus> getTaskStatus() {
        return Optional.ofNullable(taskStatusHolder.get());
    }

    /**
     * Static so it works without the bean; it returns the status that was bound, if any, and
     * leaves the thread unbound.
     */
    public static Optional<TaskStatus> decouple() {
        final Optional<TaskStatus> result = Optional.ofNullable(taskStatusHolder.get());
        if(result.isPresent()) {
            taskStatusHolder.remove();
        }
        return result;
    }

    public TaskStatus initialize(final Class<?> clazz, final String description, final Map<String, ?> metadata) {
        // Saved before coupling, so the row exists in the database while the task runs.
        final TaskStatus taskStatus = new TaskStatus(clazz.getCanonicalName(), description, "...", gitDescription, metadata);
        save(taskStatus);
        return taskStatus;
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Task start(final Class<?> clazz, final String description) {
        return start(clazz, description, Collections.emptyMap());
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Task start(final Class<?> clazz, final String description, final Map<String, ?> metadata) {
        return couple(initialize(clazz, description, metadata));
    }

    private void finish(final Task taskStatusCloser) {
        try {
            // Unbinds only when the thread's bound status equals the one being closed. A Task
            // closed on another thread, or one already replaced by couple, matches nothing.
            final Optional<TaskStatus> current = Optional.ofNullable(taskStatusHolder.get())
                    .filter(taskStatusCloser.taskStatus::equals)
                    .flatMap(t -> decouple());
            if(!current.isPresent()) {
                LOG.warn("The task {} of type {} is not associated with the current thread: finishing FAILED",
                        taskStatusCloser.taskStatus.getId(),
                        taskStatusCloser.taskStatus.getGroup());
                // Returns without writing that task's state, message or metrics.
                return;
            }
            final TaskStatus task = current.get();

            final ResultState resultState = taskStatusCloser.getResultState();
            task.setState(resultState.getState());
            task.setMessage(resultState.getMessage());

            // Metrics are deltas since the Task was built; e.g. 120 ms of thread CPU at start and
            // 450 ms now give CpuTimeMs 330. A missing start reading counts as 0, so the full
            // thread total is stored.
            getThreadCpuTimeMs()
                .map(t -> t - taskStatusCloser.startCpuTimeMs.orElse(0L))
                .ifPresent(t -> task.addMetadata("CpuTimeMs", t));

            getThreadAllocatedBytes()
                .map(b -> b - taskStatusCloser.startAllocatedBytes.orElse(0L))
                .ifPresent(b -> task.addMetadata("AllocatedBytes", b));

            save(task);
        } catch (final RuntimeException e) {
            LOG.warn("Failed finishing task status", e);
        }
    }

    public void addMetadata(final String key, final Object value) {
        // Null keys or values are dropped, and so is everything when no status is bound. The value
        // is stored as its toString and is persisted only by a later save.
        if(key != null && value != null){
            try {
                getTaskStatus().ifPresent(t -> t.addMetadata(key, value.toString()));
            } catch (final RuntimeException e) {
                LOG.warn("Failed adding metadata", e);
            }
        }
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void updateMessage(final String message, final Object ... args) {
        // Kept outside the try so the cancellation exception reaches the caller, while other
        // failures below are only logged.
        assertRunning();
        try {
            getTaskStatus().ifPresent(t -> {
                t.setMessage(format(message, args));
                save(t);
            });
        } catch (final RuntimeException e) {
            LOG.warn("Failed updating message", e);
        }
    }

    private void save(final TaskStatus taskStatus) {
        // The metadata list is copied before saveAndFlush and set back on the task afterwards.
        // Entries with id 0, not yet stored, are saved one by one and then flushed.
        final List<TaskStatusMetadata> metadata = new ArrayList<>(taskStatus.getMetadata());
        taskStatusRepository.saveAndFlush(taskStatus);
        metadata.stream()
            .filter(m -> m.getId() == 0L)
            .forEach(taskStatusMetadataRepository::save);
        taskStatusMetadataRepository.flush();
        taskStatus.setMetadata(metadata);
    }

    private static String format(String message, final Object ... args) {
        if(message == null) {
            LOG.warn("Got null message, defaulting to empty string");
            message = "";
        }

        // Without arguments the message is returned unchanged, so a literal % needs no escaping.
        // With arguments, a bad pattern falls back to the message and the listed arguments; e.g.
        // ("n=%d", "x") gives "n=%d: [x]".
        if(args != null && args.length != 0) {
            try {
                return String.format(message, args);
            } catch(final Exception e) {
                LOG.warn("Failed formatting log message", e);
                return message + ": " + Arrays.toString(args);
            }
        } else {
            return message;
        }
    }
    /**
     * Inner, non-static class, so close can call the enclosing service's finish.
     */
    public class Task implements AutoCloseable {

        private final TaskStatus taskStatus;
        private final JobStatusService.Job job;
        private ResultState resultState = DEFAULT_STATE;
        private final Optional<Long> startCpuTimeMs;
        private final Optional<Long> startAllocatedBytes;

        public Task(final TaskStatus taskStatus, final JobStatusService.Job job) {
            this.taskStatus = taskStatus;
            this.job = job;
            startCpuTimeMs = getThreadCpuTimeMs();
            startAllocatedBytes = getThreadAllocatedBytes();
        }

        public void setResultState(final TaskState state, final String message, final Object ... args) {
            setResultState(new ResultState(state, message, args));
        }

        public void setResultState(final ResultState resultState) {
            // Null and unfinished states are ignored. Accepted results are passed on to the Job,
            // so its statistics match the task's outcome.
            if(resultState != null && resultState.getState().isFinished()) {
                this.resultState = resultState;
                if(job != null) {
                    job.setResultState(resultState);
                }
            }
        }

        public void addMetadata(final String key,  final Object value) {
            taskStatus.addMetadata(key, value);
        }

        public ResultState getResultState() {
            return resultState;
        }

        @Override
        public void close() {
            // The status is finished first and the Job is closed after, so the Job's recorded
            // duration also covers the status save.
            TaskStatusService.this.finish(this);
            if(job != null) {
                job.close();
            }
        }
    }

    private static Optional<Long> getThreadCpuTimeMs() {
        // Empty when the bean is missing or thread CPU time is unsupported or disabled.
        // Nanoseconds are divided down to whole milliseconds, e.g. 2,500,000 ns becomes 2 ms.
        return Optional.ofNullable(ManagementFactory.getThreadMXBean())
                .filter(ThreadMXBean::isThreadCpuTimeSupported)
                .filter(ThreadMXBean::isThreadCpuTimeEnabled)
                .map(b -> b.getThreadCpuTime(Thread.currentThread().threadId()))
                .map(v -> v / 1_000_000);
    }

    // The allocated bytes counter is only available on some JVM implementations, hence the reflective lookup
    private static Optional<Long> getThreadAllocatedBytes() {
        // Looks the method up on the com.sun.management interface and invokes it on the platform
        // bean. Any failure, such as a missing class or a bean that does not implement it, is
        // logged and yields empty.
        final ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        if(bean == null) {
            return Optional.empty();
        }
        try {
            final Method method = Class.forName("com.sun.management.ThreadMXBean").getMethod("getThreadAllocatedBytes", long.class);
            method.setAccessible(true);
            return Optional.of((Long)method.invoke(bean, Thread.currentThread().threadId()));
        } catch (final Exception e) {
            LOG.warn("Could not get thread allocated bytes count", e);
            return Optional.empty();
        }
    }

    public void assertRunning() {
        // Id 0 stands for no bound status, or one without an id, and is treated as running.
        // Otherwise the stored state is read fresh, so a CANCELLING state set elsewhere is seen
        // here.
        final long taskStatusId = getTaskStatus().map(TaskStatus::getId).orElse(0L);
        if(taskStatusId == 0L) {
            return;
        }
        final TaskState state = taskStatusRepository.findStateById(taskStatusId);
        if(TaskState.CANCELLING == state) {
            throw new TriggerableCancelledException();
        }
    }
}
