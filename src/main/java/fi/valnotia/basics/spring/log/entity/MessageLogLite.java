package fi.valnotia.basics.spring.log.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * Entity representing a log entry of a message transferred to or from an outside system.
 */
@Entity
@Table(name = "message_log")
public class MessageLogLite {

    /**
     * This is a second mapping of the message_log table without the request and response bodies,
     * so reading it never loads the byte arrays. It has no constructor or setters apart from the
     * implicit default one, and it is only read.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    @Column(name = "address")
    private String address; // const 512

    @Column(name = "app_server")
    private String appServer; // const 256

    @Column(name = "app_version")
    private String appVersion; // const 64

    @Column(name = "duration_ms")
    private Integer durationMs;

    @Column(name = "message_chain_id")
    private long messageChainId;

    /**
     * This shares the enum with MessageLog and is stored by constant name, so both mappings must
     * agree on the names.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "data_direction")
    private MessageLog.Direction dataDirection;

    @Column(name = "message_type")
    private String messageType; // const 64

    @Column(name = "protocol")
    private String protocol; // const 32

    @Column(name = "request_headers")
    private String requestHeaders; // const 2000

    @Column(name = "request_size")
    private Integer requestSize;

    @Column(name = "response_headers")
    private String responseHeaders; // const 2000

    @Column(name = "response_size")
    private Integer responseSize;

    @Column(name = "requesting_system")
    private String requestingSystem; // const 64

    @Column(name = "start_time")
    private LocalDateTime startTime;

    @Column(name = "status_code")
    private String statusCode; // const 64

    @Column(name = "status_message")
    private String statusMessage; // const 128

    @Column(name = "responding_system")
    private String respondingSystem; // const 64

    /**
     * There is no cascade, so this side never writes metadata. Ordering by key and then id puts
     * the lowest-id row first within each key, which is the one getMetadata keeps. JOIN fetches
     * the metadata in the same query as the log.
     */
    @OrderBy("key, id")
    @BatchSize(size = 100)
    @Fetch(FetchMode.JOIN)
    @OneToMany(mappedBy = "messageLog", fetch = FetchType.EAGER)
    private List<MessageLogMetadataLite> metadata;

    /**
     * Get id of the log
     *
     * @return Database id of the log entity
     */
    public long getId() {
        return id;
    }

    /**
     * Get the address of the logged message.
     *
     * @return Request address (URL, queue name etc.)
     */
    public String getAddress() {
        return address;
    }

    /**
     * Get the name of the server instance.
     *
     * @return The name of the server instance that processed the message
     */
    public String getAppServer() {
        return appServer;
    }

    /**
     * Get the version of the application.
     *
     * @return The application (usually system) version (e.g. “1.2.4”)
     */
    public String getAppVersion() {
        return appVersion;
    }

    /**
     * Get the duration of the request in milliseconds.
     *
     * @return Request duration in milliseconds
     */
    public Integer getDurationMs() {
        return durationMs;
    }

    /**
     * Get the message chain id of the log entity.
     *
     * @return The message chain id
     */
    public long getMessageChainId() {
        return messageChainId;
    }

    /**
     * Get the type of the logged message.
     *
     * @return The type of the logged message (value given, class name, endpoint or other)
     */
    public String getMessageType() {
        return messageType;
    }

    /**
     * Get the metadata associated with the logged message.
     *
     * @return Metadata associated with the logged message
     */
    public Map<String, String> getMetadata() {
        // Duplicate keys keep the first value seen, and LinkedHashMap keeps key order. For
        // example, rows (a, id 1, "x"), (a, id 2, "y") and (b, id 3, "z") give {a=x, b=z}.
        // Collectors.toMap throws NullPointerException when a metadata value is null. A fresh map
        // is built on every call, so changing it does not affect the entity.
        return metadata.stream()
            .collect(Collectors.toMap(
                MessageLogMetadataLite::getKey,
                MessageLogMetadataLite::getValue,
                (u, v) -> u,
                LinkedHashMap::new));
    }

    /**
     * Get the protocol applicable to the transferred message.
     *
     * @return The protocol applicable to the request (HTTP, WS, AMQ etc.)
     */
    public String getProtocol() {
        return protocol;
    }

    /**
     * Get the headers associated with the logged request.
     *
     * @return Headers associated with the request
     */
    public String getRequestHeaders() {
        return requestHeaders;
    }

    /**
     * Get request size in bytes.
     *
     * @return Request size in byte
     */
    public Integer getRequestSize() {
        return requestSize;
    }

    /**
     * Get the headers associated with the logged response.
     *
     * @return Headers associated with the response
     */
    public String getResponseHeaders() {
        return responseHeaders;
    }

    /**
     * Get response size in bytes.
     *
     * @return Response size in byte
     */
    public Integer getResponseSize() {
        return responseSize;
    }

    /**
     * Get the system that initialized the request
     *
     * @return The system that initialized the request (e.g. “a-service”)
     */
    public String getRequestingSystem() {
        return requestingSystem;
    }

    /**
     * Get the start time of the request
     *
     * @return The start time of the request
     */
    public LocalDateTime getStartTime() {
        return startTime;
    }

    /**
     * Get the status code of the request (e.g. Fx.y.z for Finvoice exceptions and 200 for HTTP).
     *
     * @return Status code of the request
     */
    public String getStatusCode() {
        return statusCode;
    }

    /**
     * Get the status message of the request (eg. Error message or OK).
     *
     * @return Status message of the request
     */
    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Get the system that handled the response
     *
     * @return The system that handled the response (e.g. “a-service”)
     */
    public String getRespondingSystem() {
        return respondingSystem;
    }

    /**
     * Get the direction of the logged message.
     * @return INBOUND for messages received and OUTBOUND for messages sent by the application.
     */
    public MessageLog.Direction getDataDirection() {
        return dataDirection;
    }

    @Override
    public String toString() {
        // The output has the same format as MessageLog.toString, for example "MyRequest: a-service
        // => b-service".
        StringBuilder builder = new StringBuilder();

        builder.append(getMessageType()).append(": ");
        builder.append(getRequestingSystem()).append(' ');

        if (getDataDirection() == MessageLog.Direction.INBOUND) {
            builder.append('<');
        }
        builder.append('=');
        if (getDataDirection() == MessageLog.Direction.OUTBOUND) {
            builder.append('>');
        }

        builder.append(' ');
        builder.append(getRespondingSystem());

        return builder.toString();
    }
}
