/*
 * Maps one task_status_metadata row, a key and value linked to a TaskStatus through the
 * task_status_id column.
 */
package fi.valnotia.basics.spring.job.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/**
 * A key and value stored with a task run.
 */
@Entity
@Table(name = "task_status_metadata")
public class TaskStatusMetadata {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	@ManyToOne
	@JoinColumn(name = "task_status_id")
	private TaskStatus taskStatus;

	@Column(name = "key")
	private String key;

	@Column(name = "value")
	private String value;

	public TaskStatusMetadata() {
		// For JPA
	}

	/**
	 * The run is not set here, so task_status_id stays null until setTaskStatus is called.
	 */
	public TaskStatusMetadata( String key, String value ) {
		this.key = key;
		this.value = value;
	}

	public long getId() {
		return id;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Package-private, so only code in this entity package can attach the entry to a run.
	 */
	void setTaskStatus( TaskStatus taskStatus ) {
		this.taskStatus = taskStatus;
	}
}
