package fi.valnotia.basics.spring.messaging.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;

import java.io.Serializable;

import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.Subselect;
import org.hibernate.annotations.Synchronize;

/**
 * Read-only mapping of message_metadata for MessageLite: the rows of the message's data, one per
 * message of that data, so messages that share their data each have their own rows.
 */
@Entity
@Immutable
@Subselect("select mm.id, mm.key, mm.data, m.id as message_id from message_metadata mm join message m on m.message_data_id = mm.message_data_id")
@Synchronize({ "message_metadata", "message" })
public class MessageMetadataLite implements Serializable {
	private static final long serialVersionUID = 1L;

	// A metadata row appears once per message that shares its data, so id alone repeats. Id and
	// message together form the key.
	@Id
	private long		id;

	@Column(name = "key")
	private String		key;
	// Reads the data column into value.
	@Column(name = "data")
	private String		value;
	// Part of the composite key, which is why the class is Serializable.
	@Id
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "message_id")
	private MessageLite	message;

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
