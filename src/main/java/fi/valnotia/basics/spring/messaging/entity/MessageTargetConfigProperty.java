/*
 * Maps one message_target_config_property row, a name and value linked to its MessageTargetConfig
 * through the message_target_config_id column.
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
 * A named property of a message target config, read by the senders.
 */
@Entity
@Table(name = "message_target_config_property")
public class MessageTargetConfigProperty {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long					id;

	@Column(name = "name")
	private String					name;
	@Column(name = "value")
	private String					value;
	@ManyToOne
	@JoinColumn(name = "message_target_config_id")
	private MessageTargetConfig		messageTargetConfig;

	/**
	 * Package-private, so outside this package instances are made only with a name and value.
	 */
	MessageTargetConfigProperty() {
		//For Hibernate
	}

	/**
	 * The config link stays null until setMessageTargetConfig is called.
	 */
	public MessageTargetConfigProperty(String name, String value) {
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
	 * Package-private, so only code in this entity package attaches a property to its config.
	 */
	void setMessageTargetConfig(MessageTargetConfig messageTargetConfig) {
		this.messageTargetConfig = messageTargetConfig;
	}
}
