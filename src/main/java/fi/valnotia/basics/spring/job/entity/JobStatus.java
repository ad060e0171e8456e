/*
 * Persistent per-job summary row in the job_status table. It holds the start times and durations
 * of the last success and the last failure, the latest success and error messages, two accumulated
 * duration figures and a success rate. The setters normalise what they store, so callers can pass
 * raw values. Doubles below 1e-110, negatives included, become zero, the rate is also capped at
 * 1.0, and both messages are cut to 512 characters.
 */
package fi.valnotia.basics.spring.job.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

@Entity
@Table(name = "job_status")
public class JobStatus implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Filled by the database identity column on insert, and 0 until the row is saved.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	@Column(name = "failure_duration_ht")
	private double failureDurationHt;

	@Column(name = "last_actual_activity")
	private LocalDateTime lastActualActivity;

	/**
	 * Boxed, so it stays null until a failure duration is set, whereas the primitive doubles
	 * default to 0.0.
	 */
	@Column(name = "last_failure_duration_ms")
	private Long lastFailureDurationMs;

	@Column(name = "last_failure_start")
	private LocalDateTime lastFailureStart;

	@Column(name = "last_success_duration_ms")
	private Long lastSuccessDurationMs;

	@Column(name = "last_success_start")
	private LocalDateTime lastSuccessStart;

	@Column(name = "success_message")
	private String successMessage;

	@Column(name = "error_message")
	private String errorMessage;

	@Column(name = "name")
	private String name;

	@Column(name = "success_duration_ht")
	private double successDurationHt;

	@Column(name = "success_rate")
	private double successRate;

	/**
	 * This no-argument form leaves successRate at 0.0, while the name constructor starts it at
	 * 1.0.
	 */
	public JobStatus() {
	}

	public JobStatus(final String name) {
		this.name = name;
		this.successRate = 1.;
	}

	public long getId() {
		return this.id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	public double getFailureDurationHt() {
		return this.failureDurationHt;
	}

	public void setFailureDurationHt( double failureDurationHt ) {
		// Negligibly small values are stored as zero
		if (failureDurationHt < 1e-110) {
			// Negative input also lands here, so -3.5 is stored as 0.0.
			failureDurationHt = 0.0;
		}
		this.failureDurationHt = failureDurationHt;
	}

	public LocalDateTime getLastActualActivity() {
		return this.lastActualActivity;
	}

	public void setLastActualActivity(final LocalDateTime lastActualActivity) {
		this.lastActualActivity = lastActualActivity;
	}

	public Long getLastFailureDurationMs() {
		return this.lastFailureDurationMs;
	}

	public void setLastFailureDurationMs( Long lastFailureDurationMs ) {
		this.lastFailureDurationMs = lastFailureDurationMs;
	}

	public LocalDateTime getLastFailureStart() {
		return this.lastFailureStart;
	}

	public void setLastFailureStart(final LocalDateTime lastFailureStart) {
		this.lastFailureStart = lastFailureStart;
	}

	public Long getLastSuccessDurationMs() {
		return this.lastSuccessDurationMs;
	}

	public void setLastSuccessDurationMs( Long lastSuccessDurationMs ) {
		this.lastSuccessDurationMs = lastSuccessDurationMs;
	}

	public LocalDateTime getLastSuccessStart() {
		return this.lastSuccessStart;
	}

	public void setLastSuccessStart(final LocalDateTime lastSuccessStart) {
		this.lastSuccessStart = lastSuccessStart;
	}

	public String getSuccessMessage() {
		return this.successMessage;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

	public void setSuccessMessage(String message) {
		// Anything longer than 512 characters keeps its first 509 plus "...", so a 600-character
		// message is stored as exactly 512 characters; null passes through unchanged.
		if (message != null && message.length() > 512)
			message = message.substring(0, 509) + "...";
		this.successMessage = message;
	}

	public void setErrorMessage(String message) {
		// Same 512-character cap as the success message.
		if (message != null && message.length() > 512)
			message = message.substring(0, 509) + "...";
		this.errorMessage = message;
	}

	public String getName() {
		return this.name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public double getSuccessDurationHt() {
		return this.successDurationHt;
	}

	public void setSuccessDurationHt( double successDurationHt ) {
		// Negligibly small values are stored as zero
		if (successDurationHt < 1e-110) {
			successDurationHt = 0.0;
		}
		this.successDurationHt = successDurationHt;
	}

	public double getSuccessRate() {
		return this.successRate;
	}

	public void setSuccessRate( double successRate ) {
		// Clamp to [0, 1], treating negligibly small values as zero
		if (successRate < 1e-110) {
			successRate = 0.0;
		} else if (successRate > 1.0) {
			// A rate of 1.7 is stored as 1.0, while 0.4 passes through unchanged.
			successRate = 1.0;
		}
		this.successRate = successRate;
	}
}
