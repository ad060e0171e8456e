package fi.valnotia.basics.spring.log.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/**
 * A key and value stored with a message log entry.
 */
@Entity
@Table(name = "message_log_metadata")
public class MessageLogMetadata {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    /**
     * The message_log_id column is written from this field, so it must be set before the entry is
     * saved.
     */
    @ManyToOne
    @JoinColumn(name = "message_log_id")
    private MessageLog messageLog;

    @Column(name = "key")
    private String key;

    @Column(name = "value")
    private String value;

    /** Constructor expected by JPA */
    public MessageLogMetadata() {
        // Only for JPA
    }

    /**
     * The message log stays unset until the entry is added to one.
     */
    public MessageLogMetadata(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /** Set by MessageLog when the entry is added to it. */
    void setMessageLog(MessageLog messageLog) {
        this.messageLog = messageLog;
    }
}
