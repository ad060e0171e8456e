/*
 * Holds a compressed payload and its key/value metadata rows, shared by one or more Message rows.
 * The named query returns ids of payloads whose messages are all finished and none updated since a
 * cutoff, oldest first.
 */
package fi.valnotia.basics.spring.messaging.entity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.List;

@Entity
@Table(name = "message_data")
@NamedQuery(
	name = "MessageData.findReadyForDeletion",
	query = "SELECT m.messageData.id FROM Message m\n"
	+ "	GROUP BY m.messageData.id\n"
	+ "	HAVING COUNT(CASE WHEN m.state NOT IN ('SENT', 'FAILED', 'DISABLED') THEN 1 ELSE NULL END) = 0\n"
	+ "	AND MAX(m.lastUpdatedTime) < :maxUpdateTime\n"
	+ "	ORDER BY MAX(m.lastUpdatedTime)"
)
public class MessageData {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long					id;

	@Column(name = "compressed_data")
	private byte[]					compressedData;
	/**
	 * Metadata rows are saved and removed with their payload and loaded eagerly; MessageMetadata
	 * owns the join column.
	 */
	@OneToMany(mappedBy = "messageData", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	private List<MessageMetadata>	metadata;

	MessageData() {
		//For Hibernate
	}

	public MessageData(byte[] compressedData, List<MessageMetadata> metadata) {
		this.compressedData = compressedData;
		this.metadata = metadata;
		// Sets each metadata row's back-reference, since the owning side writes message_data_id;
		// without it the rows would be stored unlinked. A null list throws here.
		metadata.stream().forEach((m) -> m.setMessageData(this));
	}

	public long getId() {
		return id;
	}

	public byte[] getCompressedData() {
		return compressedData;
	}

	public List<MessageMetadata> getMetadata() {
		return metadata;
	}
}
