/*
 * Maps one message_target_config_property_history row, the name and value of a property linked to
 * its MessageTargetConfigHistory row through the message_target_config_history_id column.
 */
package fi.valnotia.basics.spring.messaging.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/**
 * A property as it was in one history row of a message target config.
 */
@Entity
@Table(name = "message_target_config_property_history")
public class MessageTargetConfigPropertyHistory {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long						id;

	@Column(name = "name")
	private String						name;
	@Column(name = "value")
	private String						value;
	@ManyToOne
	@JoinColumn(name = "message_target_config_history_id")
	private MessageTargetConfigHistory	messageTargetConfigHistory;

	/**
	 * Package-private, so outside this package instances are made only with a name and value.
	 */
	MessageTargetConfigPropertyHistory() {
		//For Hibernate
	}

	/**
	 * The history link stays null until setMessageTargetConfigHistory is called.
	 */
	public MessageTargetConfigPropertyHistory(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Package-private, so only code in this entity package links a property to its history row.
	 */
	void setMessageTargetConfigHistory(MessageTargetConfigHistory messageTargetConfigHistory) {
		this.messageTargetConfigHistory = messageTargetConfigHistory;
	}
}
