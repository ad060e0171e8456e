package fi.valnotia.basics.spring.messaging.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/**
 * Read-only mapping of message_metadata for MessageLite: the rows of the message's data.
 */
@Entity
@Table(name = "message_metadata")
public class MessageMetadataLite {
	@Id
	private long		id;

	@Column(name = "key")
	private String		key;
	@Column(name = "data")
	private String		value;
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "message_data_id", referencedColumnName = "message_data_id", insertable = false, updatable = false)
	private MessageLite	message;

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
