/*
 * Maps the message_log_metadata table a second time, as key and value pairs of a MessageLogLite,
 * exposing only the key and value.
 */
package fi.valnotia.basics.spring.log.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/**
 * Read-only mapping of message_log_metadata for MessageLogLite.
 */
@Entity
@Table(name = "message_log_metadata")
public class MessageLogMetadataLite {

    /**
     * No generation strategy is set, so the id is only ever read from existing rows.
     */
    @Id
    private long id;

    /**
     * Lazy and without a getter, so the owner is not loaded when entries are read.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "message_log_id")
    private MessageLogLite messageLog;

    @Column(name = "key")
    private String key;

    @Column(name = "value")
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
