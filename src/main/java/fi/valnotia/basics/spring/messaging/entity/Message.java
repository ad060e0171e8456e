/*
 * Maps one outbound delivery row of the "message" table, linking a target config to a payload that
 * several rows may share. The main constructor starts a message as DELAYED or PENDING, stamps its
 * creation and update times, and resets the fail count. Later, setState and failure move it
 * through MessageState, and both refresh lastUpdatedTime. The payload is read by gunzipping
 * MessageData's bytes through stacked streams. Metadata comes from the payload and is flattened
 * into an ordered map.
 */
package fi.valnotia.basics.spring.messaging.entity;

import fi.valnotia.basics.spring.util.MessageChainUtils;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

@Entity
@Table(name = "message")
public class Message {
	/**
	 * Stored by constant name, so renaming a constant breaks stored rows and the MessageData
	 * deletion query, which matches 'SENT', 'FAILED' and 'DISABLED' as strings.
	 */
	public enum MessageState {
		DELAYED,
		PENDING,
		SENDING,
		SENT,
		FAILED,
		DISABLED;
	}

	/**
	 * Generated by a database identity column, so it stays 0 until the entity is persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long					id;

	@Column(name = "state")
	@Enumerated(EnumType.STRING)
	private MessageState			state;
	@Column(name = "message_chain_id")
	private Long					messageChainId;
	@Column(name = "creation_time")
	private Long					creationTime;
	@Column(name = "last_updated_time")
	private Long					lastUpdatedTime;
	@Column(name = "fail_count")
	private Integer					failCount;
	@Column(name = "message_group_id")
	private String					messageGroupId;
	@Column(name = "priority")
	private Long					priority;

	@ManyToOne
	@JoinColumn(name = "message_target_config_id")
	private MessageTargetConfig		messageTargetConfig;
	/**
	 * PERSIST cascade saves a new MessageData together with the first Message that references it;
	 * further messages can point at the same data row.
	 */
	@ManyToOne(cascade = CascadeType.PERSIST)
	@JoinColumn(name = "message_data_id")
	private MessageData				messageData;

	Message() {
		//For Hibernate
	}

	/** Generates new Message to be sent */
	public Message(MessageTargetConfig target, MessageData messageData, String messageGroupId, Long priority) {
		// Any non-null throttling value starts the message as DELAYED; without one it is PENDING
		// straight away.
		this.state = target.getThrottling() != null? MessageState.DELAYED: MessageState.PENDING;
		this.messageChainId = MessageChainUtils.getMessageChainId();
		this.creationTime = Instant.now().toEpochMilli();
		// Starts equal to the creation time, so a new message is never earlier than its own last
		// update.
		this.lastUpdatedTime = this.creationTime;
		this.failCount = 0;
		this.messageTargetConfig = target;
		this.messageData = messageData;
		this.messageGroupId = messageGroupId;
		this.priority = priority;
	}

	/** Wraps the given messageData-object */
	public Message(MessageData messageData) {
		// Only messageData is set, so calls that unbox or dereference other fields, such as
		// getCreationTime or getTargetUri, throw NullPointerException on such an instance.
		this.messageData = messageData;
	}

	public long getId() {
		return id;
	}

	public byte[] getCompressedData() {
		return messageData.getCompressedData();
	}

	public InputStream getCompressedStream() {
		return new ByteArrayInputStream(getCompressedData());
	}

	/**
	 * Each call builds a fresh stream over the same bytes. The GZIPInputStream constructor reads
	 * the gzip header at once and throws IOException if the bytes are not gzip.
	 */
	public InputStream getDataStream() throws IOException {
		return new GZIPInputStream(getCompressedStream());
	}

	public Instant getCreationTime() {
		return Instant.ofEpochMilli(this.creationTime);
	}

	public Integer getFailCount() {
		return this.failCount;
	}

	public Instant getLastUpdatedTime() {
		return Instant.ofEpochMilli(this.lastUpdatedTime);
	}

	public Long getMessageChainId() {
		return this.messageChainId;
	}

	public String getMessageGroupId() {
		return this.messageGroupId;
	}

	public MessageTargetConfig getMessageTargetConfig() {
		return messageTargetConfig;
	}

	public Long getPriority() {
		return priority;
	}

	public MessageState getState() {
		return this.state;
	}

	public void failure() {
		// Raises the count first and then compares it to the limit. With a limit of 3, failures 1
		// to 3 return to PENDING and the 4th gives FAILED; a null limit always retries.
		failCount++;
		// Goes through setState so that lastUpdatedTime is refreshed along with the state.
		setState(Optional.ofNullable(this.messageTargetConfig.getRetryLimit())
			.map((limit) -> (failCount > limit? MessageState.FAILED: MessageState.PENDING))
			.orElse(MessageState.PENDING));
	}

	public void setState(MessageState state) {
		this.state = state;
		this.lastUpdatedTime = Instant.now().toEpochMilli();
	}

	public String getTargetUri() {
		return this.messageTargetConfig.getUri();
	}

	public Map<String, String> getMetadata() {
		// Keeps the payload's list order through LinkedHashMap. A repeated key throws
		// IllegalStateException, and a null value throws NullPointerException inside
		// Collectors.toMap.
		return this.messageData.getMetadata().stream()
			.collect(Collectors.toMap(
				MessageMetadata::getKey,
				MessageMetadata::getValue,
				(u, v) -> {throw new IllegalStateException(String.format("Duplicate key %s", u));},
				LinkedHashMap::new));
	}

	public String getMessageType() {
		return this.messageTargetConfig.getMessageType();
	}

	public String getTargetSystem() {
		return this.messageTargetConfig.getTargetSystem();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(String.format("%s: %s (%s)", this.id, this.messageTargetConfig, this.state));
		// Relies on getMetadata, so a duplicate metadata key also makes toString throw.
		getMetadata().entrySet().stream().map((e) -> String.format("\n  %s=%s", e.getKey(), e.getValue())).forEach(builder::append);
		return builder.toString();
	}
}
