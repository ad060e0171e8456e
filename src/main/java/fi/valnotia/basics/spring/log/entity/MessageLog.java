package fi.valnotia.basics.spring.log.entity;

import fi.valnotia.basics.spring.util.MessageChainUtils;
import fi.valnotia.utils.ServerUtils;
import fi.valnotia.utils.format.FormatUtils;

import jakarta.persistence.CascadeType;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * Entity representing a log entry of a message transferred to or from an outside system.
 */
@Entity
@Table(name = "message_log")
public class MessageLog {

    /** The direction of the logged message */
    public enum Direction {
        /** A message sent by the local system to an external system (i.e. an outgoing message) */
        OUTBOUND,
        /** A message received by the local system from an external system (i.e. an incoming message) */
        INBOUND
    }

    /**
     * The database assigns the id on insert. Until the entity is persisted it keeps the primitive
     * default 0.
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
     * The enum constant name is stored as a string, so renaming OUTBOUND or INBOUND would leave
     * existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "data_direction")
    private Direction dataDirection;

    @Column(name = "message_type")
    private String messageType; // const 64

    @Column(name = "protocol")
    private String protocol; // const 32

    @Column(name = "request_headers")
    private String requestHeaders; // const 2000

    @Column(name = "request_message")
    private byte[] requestMessage;

    @Column(name = "request_size")
    private Integer requestSize;

    @Column(name = "response_headers")
    private String responseHeaders; // const 2000

    @Column(name = "response_message")
    private byte[] responseMessage;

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
     * All changes, including removals from this list, cascade to the metadata rows. A row dropped
     * from the list is deleted. EAGER with SUBSELECT loads the metadata of every log fetched by
     * one query in a single extra query. Ordering by id keeps the rows in insertion order.
     */
    @OneToMany(
        mappedBy = "messageLog",
        cascade = CascadeType.ALL,
        orphanRemoval = true,
        fetch = FetchType.EAGER)
    @OrderBy("id")
    @Fetch(FetchMode.SUBSELECT)
    private List<MessageLogMetadata> metadata;

    /** Constructor expected by JPA */
    public MessageLog() {
        // Only for JPA
    }

    /**
     * Constructor initializing the message log.
     *
     * @param startTime       The time when the message was first received or sent
     * @param appVersion      The version of the application (e.g. “1.2.4”)
     * @param messageType     The type of the logged message (e.g. “MyRequest” or “MyMessageV1”)
     * @param protocol        Request protocol (HTTP, WS, AMQ etc.)
     * @param address         Request address (URL, queue name etc.)
     * @param requestingSystem The system that initialized the request (e.g. “my-service”)
     * @param respondingSystem The system that handled the response (e.g. “my-second-service”)
     * @param direction       The direction of the logged message
     * @param requestSize     Request message size in bytes
     * @param requestMessage  Request message as raw bytes
     * @param requestHeaders  Request headers
     * @param responseSize    Response message size in bytes
     * @param responseMessage Response message as raw bytes
     * @param responseHeaders Response headers
     * @param metadata        Additional metadata associated with the message
     */
    public MessageLog(
        LocalDateTime startTime,
        String appVersion,
        String messageType,
        String protocol,
        String address,
        String requestingSystem,
        String respondingSystem,
        Direction direction,
        int requestSize,
        byte[] requestMessage,
        String requestHeaders,
        int responseSize,
        byte[] responseMessage,
        String responseHeaders,
        List<MessageLogMetadata> metadata) {

        // Length limits applied below match the column sizes noted on the fields. If a column size
        // changes, change the limit here and in setEndState too.
        this.startTime = startTime;
        // The server name comes from the local host, not from a parameter, so every log records
        // the instance that created it.
        this.appServer = FormatUtils.truncatePretty(ServerUtils.LOCAL_HOST_NAME, 256);

        this.appVersion = FormatUtils.truncatePretty(appVersion, 64);
        this.messageType = FormatUtils.truncatePretty(messageType, 64);
        this.protocol = FormatUtils.truncatePretty(protocol, 32);

        this.requestingSystem = FormatUtils.truncatePretty(requestingSystem, 64);
        this.respondingSystem = FormatUtils.truncatePretty(respondingSystem, 64);

        this.address = FormatUtils.truncatePretty(address, 512);
        this.dataDirection = direction;

        // The chain id is read when the constructor runs, so the log joins whichever message chain
        // is current at that moment.
        this.messageChainId = MessageChainUtils.getMessageChainId();

        // The sizes are stored as given, not computed from the byte arrays, so they can differ
        // from the array lengths.
        this.requestSize = requestSize;
        // The message bytes are kept without truncation, unlike the header strings.
        this.requestMessage = requestMessage;
        this.requestHeaders = FormatUtils.truncatePretty(requestHeaders, 2000);

        this.responseSize = responseSize;
        this.responseMessage = responseMessage;
        this.responseHeaders = FormatUtils.truncatePretty(responseHeaders, 2000);

        // The metadata list must not be null; an empty list is fine. Each entry is linked back to
        // this log.
        addMetadata(metadata);
    }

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
    public List<MessageLogMetadata> getMetadata() {
        // The view is read-only, so additions go through addMetadata, which sets the
        // back-reference. If the entity was built with the no-arg constructor and has never been
        // loaded or had addMetadata called, the list is still null and this throws
        // NullPointerException.
        return Collections.unmodifiableList(metadata);
    }

    /**
     * Add metadata to the metadata of the logged message.
     *
     * @param metadata Metadata to add to the logged message.
     */
    public void addMetadata(List<MessageLogMetadata> metadata) {
        // The list is created lazily because the no-arg constructor leaves it null.
        if (this.metadata == null) {
            this.metadata = new ArrayList<>();
        }

        for (MessageLogMetadata metaDatum : metadata) {
            // The metadata side owns the relation (mappedBy), so without this back-reference the
            // row would be saved with no link to this log.
            metaDatum.setMessageLog(this);
            this.metadata.add(metaDatum);
        }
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
     * Get the logged request message as a byte array.
     *
     * @return Request as a byte array
     */
    public byte[] getRequestMessage() {
        return requestMessage;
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
     * Get the logged response message as a byte array.
     *
     * @return The logged response message as a byte array
     */
    public byte[] getResponseMessage() {
        return responseMessage;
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
    public Direction getDataDirection() {
        return dataDirection;
    }

    /**
     * Finalize logging a request by adding end state to the Message Log. This method must be used once the
     * request has been handled.
     *
     * @param durationMs The duration of the request in milliseconds
     * @param statusCode The status code of the request (e.g. Fx.y.z for Finvoice exceptions and 200 for HTTP)
     * @param statusMessage The status message of the request (eg. Error message or OK)
     * @return Updated log entity
     */
    public MessageLog setEndState(int durationMs, String statusCode, String statusMessage) {
        // The duration and status stay null until this is called. It returns this so it can be
        // chained after construction.
        this.durationMs = durationMs;
        this.statusCode = FormatUtils.truncatePretty(statusCode, 64);
        this.statusMessage = FormatUtils.truncatePretty(statusMessage, 128);

        return this;
    }

    @Override
    public String toString() {
        // Produces, for example, "MyRequest: a-service => b-service" for OUTBOUND and "MyRequest:
        // a-service <= b-service" for INBOUND. A null direction gives a bare "=".
        StringBuilder builder = new StringBuilder();

        builder.append(getMessageType()).append(": ");
        builder.append(getRequestingSystem()).append(' ');

        if (getDataDirection() == Direction.INBOUND) {
            builder.append('<');
        }
        builder.append('=');
        if (getDataDirection() == Direction.OUTBOUND) {
            builder.append('>');
        }

        builder.append(' ');
        builder.append(getRespondingSystem());

        return builder.toString();
    }
}
