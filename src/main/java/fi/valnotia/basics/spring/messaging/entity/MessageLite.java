/*
 * Maps the same "message" table as Message, but holds the payload reference only as a raw id
 * column, so loading it never fetches compressed bytes. Metadata is read through
 * MessageMetadataLite, eagerly joined and ordered by key then id, and flattened into a map keeping
 * the first value per key. Only Hibernate creates instances, since no constructor is declared;
 * setState changes the state and stamps the update time as Message does.
 */
package fi.valnotia.basics.spring.messaging.entity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/** Message entity that excludes message data */
@Entity
@Table(name = "message")
public class MessageLite implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long					id;

	@Column(name = "state")
	@Enumerated(EnumType.STRING)
	private Message.MessageState	state;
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
	/**
	 * Plain column rather than a relation, so loading never pulls the payload and its bytes.
	 */
	@Column(name = "message_data_id")
	private Long					messageDataId;

	@ManyToOne
	@JoinColumn(name = "message_target_config_id")
	private MessageTargetConfig		messageTargetConfig;
	/**
	 * JOIN fetch loads metadata in the same select as the message. Ordering by key, id makes
	 * duplicate keys arrive lowest id first, which getMetadata relies on.
	 */
	@OrderBy("key, id")
	@BatchSize(size = 100)
	@Fetch(FetchMode.JOIN)
	@OneToMany(mappedBy = "message", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	private List<MessageMetadataLite>	metadata;

	public long getId() {
		return id;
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

	public Message.MessageState getState() {
		return this.state;
	}

	/**
	 * Refreshing lastUpdatedTime here also moves the cutoff that the MessageData deletion query
	 * compares against.
	 */
	public void setState(Message.MessageState state) {
		this.state = state;
		this.lastUpdatedTime = Instant.now().toEpochMilli();
	}

	public String getTargetUri() {
		return this.messageTargetConfig.getUri();
	}

	public Map<String, String> getMetadata() {
		// Duplicate keys keep the first value seen. Given the key, id ordering, key "a" with rows
		// 5 and 9 yields row 5's value; unlike Message, nothing throws on duplicates. A null value
		// still throws NullPointerException in Collectors.toMap.
		return this.metadata.stream()
			.collect(Collectors.toMap(
				MessageMetadataLite::getKey,
				MessageMetadataLite::getValue,
				(u, v) -> {return u;},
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
		// Each metadata entry is written on its own indented line after the header.
		getMetadata().entrySet().stream().map((e) -> String.format("\n  %s=%s", e.getKey(), e.getValue())).forEach(builder::append);
		return builder.toString();
	}
}
