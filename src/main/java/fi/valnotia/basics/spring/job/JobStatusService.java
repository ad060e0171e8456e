/*
 * Keeps running statistics per job name in JobStatus rows: weighted durations, a weighted success
 * rate, the last run times and the last messages. A caller gets a Job from start, sets its
 * ResultState and closes it. close hands the Job back to recordRun, which loads or creates the row
 * by name and folds the run into it. Averages are exponentially weighted with TOTAL_WEIGHT, so
 * each new run carries one tenth of the weight. Failures while recording are logged and swallowed,
 * so they never reach the code that closed the Job.
 */
package fi.valnotia.basics.spring.job;

import fi.valnotia.basics.spring.job.entity.JobStatus;
import fi.valnotia.basics.spring.job.entity.TaskStatus.TaskState;

import java.time.Instant;
import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class JobStatusService {

    private static final Logger LOG = LoggerFactory.getLogger(JobStatusService.class);

    /**
     * Divisor for calculateWeightedAverage: the old value keeps 9/10 of its weight and the new
     * sample gets 1/10.
     */
    private static final int TOTAL_WEIGHT = 10;
    private final JobStatusRepository jobStatusRepository;

    @Autowired
    public JobStatusService(final JobStatusRepository jobStatusRepository) {
        this.jobStatusRepository = jobStatusRepository;
    }

    public Job start(final Class<?> clazz) {
        return start(clazz.getSimpleName());
    }

    public Job start(final String jobName) {
        return new Job(this, jobName);
    }

    public void recordRun(final Job job) {
        // Job names are interned, so every Job with the same name locks the same String object.
        // Within this JVM, concurrent runs of one job therefore cannot interleave their read,
        // update and save of the shared row.
        synchronized (job.getName()) {
            try {
                final LocalDateTime now = LocalDateTime.now();
                final JobStatus status = getStatus(job.getName());

                final ResultState state = job.getResultState();
                final long durationMs = job.getDurationMs();

                if(state.getState().isSuccess()) {

                    status.setLastSuccessStart(now);
                    status.setLastSuccessDurationMs(durationMs);

                    // A zero average is treated as no history, so the first run seeds the average
                    // with its own duration instead of a tenth of it; e.g. a first run of 400 ms
                    // gives 400, not 40.
                    if(status.getSuccessDurationHt() == 0) {
                        status.setSuccessDurationHt(durationMs);
                    } else {
                        status.setSuccessDurationHt(calculateWeightedAverage(status.getSuccessDurationHt(), durationMs));
                    }
                } else {
                    status.setLastFailureStart(now);
                    status.setLastFailureDurationMs(durationMs);

                    if(status.getFailureDurationHt() == 0) {
                        status.setFailureDurationHt(durationMs);
                    } else {
                        status.setFailureDurationHt(calculateWeightedAverage(status.getFailureDurationHt(), durationMs));
                    }
                }

                // The rate moves toward 1 on success and toward 0 on failure; e.g. a rate of 0.5
                // followed by a success becomes (9 × 0.5 + 1) / 10 = 0.55.
                status.setSuccessRate(calculateWeightedAverage(status.getSuccessRate(), (state.getState().isSuccess() ? 1 : 0)));

                // Only DONE counts as actual activity; other successful states update the success
                // fields but not this timestamp.
                if(state.getState() == TaskState.DONE) {
                    status.setLastActualActivity(now);
                }

                if(state.getState().isSuccess()) {
                    status.setSuccessMessage(state.getMessage());
                } else {
                    status.setErrorMessage(state.getMessage());
                }
                jobStatusRepository.save(status);
            } catch(final RuntimeException e) {
                LOG.error("JOB STATUS update FAILED", e);
            }
        }
    }

    /**
     * Returns (9 × old + new) / 10; e.g. an old value of 100 ms and a new one of 200 ms give 110
     * ms.
     */
    private static double calculateWeightedAverage(final double oldValue, final double newValue) {
        return ((TOTAL_WEIGHT - 1.0d) * oldValue + newValue) / TOTAL_WEIGHT;
    }

    /**
     * Saves in its own new transaction, so the write commits independently of any transaction the
     * caller has open.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void updateStatus(final JobStatus jobStatus) {
        jobStatusRepository.save(jobStatus);
    }

    /**
     * On the first run of a name, a fresh JobStatus is created and saved, so recordRun always has
     * a row to update.
     */
    private JobStatus getStatus(final String jobName) {
        JobStatus status = jobStatusRepository.findByName(jobName);
        if (status == null) {
            status = new JobStatus(jobName);
            jobStatusRepository.save(status);
        }
        return status;
    }

    public static class Job implements AutoCloseable {

        /**
         * A Job closed without a finished result is recorded as a failure with this message.
         */
        private static final ResultState DEFAULT_STATE = new ResultState(TaskState.FAILED, "Result state not set");
        private final JobStatusService jobStatusService;
        private final String name;
        private final Instant startTime;
        private ResultState resultState = DEFAULT_STATE;

        public Job(final JobStatusService jobStatusUpdater, final String jobName) {
            this.jobStatusService = jobStatusUpdater;
            // Interning makes equal names the same object, which the lock in recordRun relies on.
            this.name = jobName.intern();
            this.startTime = Instant.now();
        }

        public String getName() {
            return name;
        }

        public int getDurationMs() {
            // Wall-clock milliseconds elapsed since construction, measured at the moment of the
            // call; recordRun reads it when the Job is closed.
            return (int) (Instant.now().toEpochMilli() - startTime.toEpochMilli());
        }

        public void setResultState(final ResultState resultState) {
            // Null results and states whose isFinished is false are ignored, and the previous
            // result is kept.
            if(resultState != null && resultState.getState().isFinished()) {
                this.resultState = resultState;
            }
        }

        public ResultState getResultState() {
            return resultState;
        }

        @Override
        public void close() {
            this.jobStatusService.recordRun(this);
        }
    }
}
