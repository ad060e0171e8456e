package fi.valnotia.basics.spring.log.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.regex.Pattern;

/**
 * Entity holding running statistics of logged messages per message type and system pair.
 */
@Entity
@Table(name = "message_log_statistic")
public class MessageLogStatistic {

    /**
     * The whole status code must match. "200" and "OK" count as success, while "2000", "ok" and
     * "404" do not. A null status code makes matcher throw NullPointerException, so setEndState
     * must have run first.
     */
    private static final Pattern REGEX_SUCCESS = Pattern.compile("2\\d\\d|OK");
    /**
     * Each new sample gets weight 1/10 and the previous average 9/10.
     */
    private static final double TOTAL_WEIGHT = 10.0;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    @Column(name = "message_type")
    private String messageType; // const 64

    @Column(name = "source_system")
    private String sourceSystem; // const 64

    @Column(name = "target_system")
    private String targetSystem; // const 64

    @Column(name = "success_rate")
    private double successRate;

    @Column(name = "last_failure_duration_ms")
    private Integer lastFailureDurationMs;

    @Column(name = "last_failure_start")
    private LocalDateTime lastFailureStart;

    @Column(name = "failure_duration_ht")
    private double failureDurationHt;

    @Column(name = "last_success_duration_ms")
    private Integer lastSuccessDurationMs;

    @Column(name = "last_success_start")
    private LocalDateTime lastSuccessStart;

    @Column(name = "success_duration_ht")
    private double successDurationHt;

    /** Constructor expected by JPA */
    public MessageLogStatistic() {
        // Only for JPA
    }

    /**
     * Constructor initializing the statistic.
     *
     * @param messageLog              Message log to use as basis for the statistic
     */
    public MessageLogStatistic(
        MessageLog messageLog) {

        this.messageType = messageLog.getMessageType();
        this.sourceSystem = messageLog.getRequestingSystem();
        this.targetSystem = messageLog.getRespondingSystem();

        // The rate starts at 1 for a successful first log and otherwise stays at the default 0.
        // Durations and start times are filled only by update.
        if (REGEX_SUCCESS.matcher(messageLog.getStatusCode()).matches()) {
            this.successRate = 1D;
        }
    }

    /**
     * Get the message type.
     *
     * @return Message type
     */
    public String getMessageType() {
        return messageType;
    }

    /**
     * Get the source system.
     *
     * @return Source system
     */
    public String getSourceSystem() {
        return sourceSystem;
    }

    /**
     * Get the target system.
     *
     * @return Target system
     */
    public String getTargetSystem() {
        return targetSystem;
    }

    /**
     * Get the success rate.
     *
     * @return Success rate
     */
    public double getSuccessRate() {
        return successRate;
    }

    /**
     * Get the time when the last successful request was started.
     *
     * @return Start time of the last successful request
     */
    public LocalDateTime getLastSuccessStart() {
        return lastSuccessStart;
    }

    /**
     * Get the time when the last unsuccessful request was started.
     *
     * @return Start time of the last unsuccessful request
     */
    public LocalDateTime getLastFailureStart() {
        return lastFailureStart;
    }

    /**
     * Get the weighted average duration of successful requests.
     *
     * @return Weighted average duration of successful requests in milliseconds
     */
    public double getSuccessDurationHt() {
        return successDurationHt;
    }

    /**
     * Get the weighted average duration of failed requests.
     *
     * @return Weighted average duration of failed requests in milliseconds
     */
    public double getFailureDurationHt() {
        return failureDurationHt;
    }

    /**
     * Update the statistic with new message log data.
     *
     * @param messageLog New message log data to include in the statistic
     */
    public void update(MessageLog messageLog) {
        boolean success = REGEX_SUCCESS.matcher(messageLog.getStatusCode()).matches();
        // For example, a rate of 1.0 followed by a failure gives 0.9, and a success after that
        // gives 0.91.
        this.successRate = calculateWeightedAverage(this.successRate, success ? 1D : 0D);

        if (success) {
            this.lastSuccessDurationMs = messageLog.getDurationMs();

            // The first success seeds the average with its raw duration instead of averaging
            // against 0. The null check must run before lastSuccessStart is assigned below. A null
            // duration throws NullPointerException when unboxed.
            this.successDurationHt = this.lastSuccessStart == null ?
                this.lastSuccessDurationMs :
                calculateWeightedAverage(this.successDurationHt, this.lastSuccessDurationMs);

            this.lastSuccessStart = messageLog.getStartTime();
        } else {
            this.lastFailureDurationMs = messageLog.getDurationMs();

            // Failures follow the same seeding rule as successes. A null start time on the log
            // causes the next failure to reseed the average.
            this.failureDurationHt = this.lastFailureStart == null ?
                this.lastFailureDurationMs :
                calculateWeightedAverage(this.failureDurationHt, this.lastFailureDurationMs);

            this.lastFailureStart = messageLog.getStartTime();
        }
    }

    /**
     * This is an exponential moving average. For example, old 100 and new 200 give (100 * 9 + 200)
     * / 10 = 110.
     */
    private static double calculateWeightedAverage(double oldValue, double newValue) {
        return (oldValue * (TOTAL_WEIGHT - 1D) + newValue) / TOTAL_WEIGHT;
    }
}
