/*
 * Records a snapshot of a target config as submitted in a request model, together with the
 * modifying user, a comment and a local timestamp. The config is referenced only by its id. Every
 * model property becomes a new child history row, with no merging, linked back through the owning
 * reference. The surrogate id and config id getters are hidden from JSON, so serialized history
 * shows only the settings and audit fields.
 */
package fi.valnotia.basics.spring.messaging.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import fi.valnotia.basics.spring.messaging.model.MessageTargetConfigRequestModel;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

@Entity
@Table(name = "message_target_config_history")
public class MessageTargetConfigHistory {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long											id;

	/**
	 * Plain column rather than a mapped relation, so loading history never loads the config
	 * itself.
	 */
	@Column(name = "message_target_config_id")
	private long											messageTargetConfigId;

	@Enumerated(EnumType.STRING)
	@Column(name = "state")
	private MessageTargetConfig.TargetState					state;
	@Column(name = "filters")
	private String											filters;
	@Column(name = "message_type")
	private String											messageType;
	@Column(name = "target_system")
	private String											targetSystem;
	@Column(name = "throttling")
	private String											throttling;
	@Column(name = "uri")
	private String											uri;
	@Column(name = "retry_limit")
	private Integer											retryLimit;
	@Column(name = "retry_delay_ms")
	private Long											retryDelayMs;
	@Column(name = "max_concurrency")
	private Integer											maxConcurrency;
	@Column(name = "mod_user")
	private String											modUser;
	/**
	 * LocalDateTime carries no zone; the value is the server's local wall-clock time.
	 */
	@Column(name = "mod_timestamp")
	private LocalDateTime									modTimestamp;
	@Column(name = "mod_comment")
	private String											modComment;

	/**
	 * Property history rows are saved with their snapshot, loaded eagerly, and deleted when
	 * dropped from the list.
	 */
	@OrderBy("name")
	@Fetch(FetchMode.SUBSELECT)
	@OneToMany(
		targetEntity = MessageTargetConfigPropertyHistory.class,
		mappedBy = "messageTargetConfigHistory", cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
	private List<MessageTargetConfigPropertyHistory>	properties;

	public MessageTargetConfigHistory() {
		//for Hibernate
	}

	/**
	 * The config id is passed separately; a new MessageTargetConfig reads 0 from getId until it is
	 * persisted.
	 */
	public MessageTargetConfigHistory(MessageTargetConfigRequestModel model, long messageTargetConfigId) {
		this.messageTargetConfigId = messageTargetConfigId;
		this.state = model.getState();
		this.filters = model.getFilters();
		this.messageType = model.getMessageType();
		this.targetSystem = model.getTargetSystem();
		this.throttling = model.getThrottling();
		this.uri = model.getUri();
		this.retryLimit = model.getRetryLimit();
		this.retryDelayMs = model.getRetryDelayMs();
		this.maxConcurrency = model.getMaxConcurrency();
		this.modUser = model.getModUser();
		this.modComment = model.getModComment();
		// Stamped when the object is built, not when it is persisted.
		this.modTimestamp = LocalDateTime.now();

		this.properties = new ArrayList<>();
		// The model map's keys are unique, so the rows built here have distinct names and
		// getProperties cannot hit a duplicate for them.
		model.getProperties().forEach((k, v) -> {
			MessageTargetConfigPropertyHistory p = new MessageTargetConfigPropertyHistory(k, v);
			properties.add(p);
			// Sets the owning back-reference so each row's join column points at this snapshot.
			p.setMessageTargetConfigHistory(this);
		});
	}

	@JsonIgnore
	public long getId() {
		return id;
	}

	@JsonIgnore
	public long getMessageTargetConfigId() {
		return messageTargetConfigId;
	}

	public MessageTargetConfig.TargetState getState() {
		return state;
	}

	public String getFilters() {
		return filters;
	}

	public String getMessageType() {
		return messageType;
	}

	public Long getRetryDelayMs() {
		return retryDelayMs;
	}

	public Integer getRetryLimit() {
		return retryLimit;
	}

	public String getTargetSystem() {
		return targetSystem;
	}

	public String getThrottling() {
		return throttling;
	}

	public String getUri() {
		return uri;
	}

	public String getModComment() {
		return modComment;
	}

	public LocalDateTime getModTimestamp() {
		return modTimestamp;
	}

	public String getModUser() {
		return modUser;
	}

	public Map<String, String> getProperties() {
		// A repeated name throws IllegalStateException and a null value throws
		// NullPointerException, as in MessageTargetConfig.getProperties.
		return properties.stream().collect(Collectors.toMap(MessageTargetConfigPropertyHistory::getName, MessageTargetConfigPropertyHistory::getValue));
	}

	@Override
	public String toString() {
		// Uses the same "type => system" form as MessageTargetConfig.toString.
		return String.format("%s => %s", messageType, targetSystem);
	}
}
