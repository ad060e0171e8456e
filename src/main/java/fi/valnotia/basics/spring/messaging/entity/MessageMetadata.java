/*
 * Represents one key/value pair attached to a MessageData; this side owns the message_data_id join
 * column. The public constructor leaves the owner unset, and MessageData's constructor fills it
 * through the package-private setter.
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

@Entity
@Table(name = "message_metadata")
public class MessageMetadata {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long		id;

	@Column(name = "key")
	private String		key;
	@Column(name = "data")
	private String		value;
	@ManyToOne
	@JoinColumn(name = "message_data_id")
	private MessageData	messageData;

	MessageMetadata() {
		//For Hibernate
	}

	public MessageMetadata(String key, String value) {
		this.key = key;
		this.value = value;
	}

	/**
	 * Package-private, so only classes in this package can relink a row to a payload.
	 */
	void setMessageData(MessageData messageData) {
		this.messageData = messageData;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
