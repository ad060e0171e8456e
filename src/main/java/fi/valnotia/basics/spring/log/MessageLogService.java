/*
 * Turns request/response exchanges into message log entries and buffers them in memory so they can
 * be written to the database later in batches. Text bodies are gzip-compressed, header maps are
 * flattened into key=value lines with sensitive values masked, and default metadata, custom
 * metadata and body digests are merged. logMessage(entry, ...) stamps the duration and status,
 * then offers the entry to a bounded queue. A separate, repeated call to persistMessageLog drains
 * a batch in its own transaction, persists each entry and updates per-type statistics. The queue
 * is static, so every instance in the JVM shares it.
 */
package fi.valnotia.basics.spring.log;

import fi.valnotia.basics.spring.job.JobStatusService;
import fi.valnotia.basics.spring.job.ResultState;
import fi.valnotia.basics.spring.job.entity.TaskStatus.TaskState;
import fi.valnotia.basics.spring.log.entity.MessageLog;
import fi.valnotia.basics.spring.log.entity.MessageLog.Direction;
import fi.valnotia.basics.spring.log.entity.MessageLogMetadata;
import fi.valnotia.utils.GzipUtils;
import fi.valnotia.utils.format.FormatUtils;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MessageLogService {

    private static final Logger LOG = LoggerFactory.getLogger(MessageLogService.class);

    /**
     * Caps how many entries one persistMessageLog call takes; anything beyond it stays queued for
     * the next call.
     */
    private static final int PERSIST_BATCH_SIZE = 500;

    /**
     * Capacity 50000; entries are added with offer, which does not block, so once the queue is
     * full new entries are dropped and only an error is logged.
     */
    private static final LinkedBlockingQueue<MessageLog> messageLogQueue = new LinkedBlockingQueue<>(50000);

    private final JobStatusService jobStatusService;
    private final MessageLogStatisticsService messageLogStatisticsService;

    @PersistenceContext
    private EntityManager em;

    /**
     * Stored on each entry; "?" when the property is not set.
     */
    @Value("${git.commit.id.describe:?}")
    private String gitDescription;

    @Value("${application.name.pretty:?}")
    private String applicationName;

    /**
     * Set through the setter below, not the constructor, and used by prepareHeaders on every
     * header key.
     */
    private Pattern redactedHeadersRegex;

    @Autowired
    public MessageLogService(
        JobStatusService jobStatusService,
        MessageLogStatisticsService messageLogStatisticsService
    ) {
        this.jobStatusService = jobStatusService;
        this.messageLogStatisticsService = messageLogStatisticsService;
    }

    @Value("${message.log.redactedHeadersRegex:Authorization|.*Api\\W*(Key|Token).*|.*Secret.*}")
    public void setRedactedHeadersRegex(String regex) {
        // Case-insensitive and applied with matches(), so the whole key must match: "X-Api-Key"
        // matches the default via .*Api\W*(Key|Token).*, while "Authorization-Extra" matches none
        // of the alternatives and is left visible.
        this.redactedHeadersRegex = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
    }

    public void logMessage(LocalDateTime startTime, String messageType, String protocol, String address,
                           String requestingSystem, String respondingSystem, Direction direction,
                           String requestMessage, Map<String, ?> requestHeaders,
                           String responseMessage, Map<String, ?> responseHeaders,
                           String statusCode, String statusMessage,
                           MessageLogMetadata... metadata
    ) {
        // Varargs convenience; with no metadata arguments this passes an empty list.
        logMessage(startTime, messageType, protocol, address,
            requestingSystem, respondingSystem, direction,
            requestMessage, requestHeaders,
            responseMessage, responseHeaders,
            statusCode, statusMessage,
            Arrays.asList(metadata)
        );
    }

    public void logMessage(LocalDateTime startTime, String messageType, String protocol, String address,
        String requestingSystem, String respondingSystem, Direction direction,
        String requestMessage, Map<String, ?> requestHeaders,
        String responseMessage, Map<String, ?> responseHeaders,
        String statusCode, String statusMessage,
        List<MessageLogMetadata> metadata
    ) {
        // The entry is built first and only timed in logMessage(entry, ...), so the recorded
        // duration runs from startTime to the moment of queueing.
        MessageLog entry = createLogMessage(startTime, messageType, protocol, address,
            requestingSystem, respondingSystem, direction,
            requestMessage, requestHeaders,
            responseMessage, responseHeaders,
            metadata
        );
        logMessage(entry, statusCode, statusMessage);
    }

    /**
     * For callers that already hold gzip bytes; sizes are passed separately because the
     * uncompressed length cannot be read from the compressed data.
     */
    public void logZippedMessage(LocalDateTime startTime, String messageType, String protocol, String address,
        String requestingSystem, String respondingSystem, Direction direction,
        int requestSize, byte[] requestMessage, Map<String, ?> requestHeaders,
        int responseSize, byte[] responseMessage, Map<String, ?> responseHeaders,
        String statusCode, String statusMessage,
        MessageLogMetadata... metadata
    ) {
        logZippedMessage(startTime, messageType, protocol, address,
            requestingSystem, respondingSystem, direction,
            requestSize, requestMessage, requestHeaders,
            responseSize, responseMessage, responseHeaders,
            statusCode, statusMessage,
            Arrays.asList(metadata)
        );
    }

    public void logZippedMessage(LocalDateTime startTime, String messageType, String protocol, String address,
        String requestingSystem, String respondingSystem, Direction direction,
        int requestSize, byte[] requestMessage, Map<String, ?> requestHeaders,
        int responseSize, byte[] responseMessage, Map<String, ?> responseHeaders,
        String statusCode, String statusMessage,
        List<MessageLogMetadata> metadata)
    {
        MessageLog entry = createLogMessageFromZippedData(startTime, messageType, protocol, address,
            requestingSystem, respondingSystem, direction,
            requestSize, requestMessage, requestHeaders,
            responseSize, responseMessage, responseHeaders,
            metadata
        );
        logMessage(entry, statusCode, statusMessage);
    }

    public MessageLog createLogMessage(LocalDateTime startTime, String messageType, String protocol, String address,
        String requestingSystem, String respondingSystem, Direction direction,
        String requestMessage, Map<String, ?> requestHeaders,
        String responseMessage, Map<String, ?> responseHeaders,
        List<MessageLogMetadata> metadata
    ) {
        // Sizes are String.length(), a count of UTF-16 chars rather than bytes; a null message
        // gives size 0.
        return createLogMessageFromZippedData(startTime, messageType, protocol, address,
            requestingSystem, respondingSystem, direction,
            requestMessage == null ? 0 : requestMessage.length(),
            createBlobData(requestMessage), requestHeaders,
            responseMessage == null ? 0 : responseMessage.length(),
            createBlobData(responseMessage), responseHeaders,
            metadata
        );
    }

    public MessageLog createLogMessageFromZippedData(LocalDateTime startTime, String messageType, String protocol, String address,
        String requestingSystem, String respondingSystem, Direction direction,
        int requestSize, byte[] requestMessage, Map<String, ?> requestHeaders,
        int responseSize, byte[] responseMessage, Map<String, ?> responseHeaders,
        MessageLogMetadata... metadata
    ) {
        return createLogMessageFromZippedData(startTime, messageType, protocol, address,
            requestingSystem, respondingSystem, direction,
            requestSize, requestMessage, requestHeaders,
            responseSize, responseMessage, responseHeaders,
            Arrays.asList(metadata)
        );
    }

    public MessageLog createLogMessageFromZippedData(LocalDateTime startTime, String messageType, String protocol, String address,
        String requestingSystem, String respondingSystem, Direction direction,
        int requestSize, byte[] requestMessage, Map<String, ?> requestHeaders,
        int responseSize, byte[] responseMessage, Map<String, ?> responseHeaders,
        List<MessageLogMetadata> metadata
    ) {
        // Digests are computed from the byte arrays as given, which are the compressed bodies, not
        // the original text.
        List<MessageLogMetadata> meta = prepareFullMetadata(requestMessage, responseMessage, metadata);
        return new MessageLog(startTime, gitDescription, messageType, protocol, address,
            requestingSystem, respondingSystem, direction,
            requestSize, requestMessage, prepareHeaders(requestHeaders),
            responseSize, responseMessage, prepareHeaders(responseHeaders),
            meta
        );
    }

    private static byte[] createBlobData(String message) {
        return GzipUtils.zip(message, StandardCharsets.UTF_8);
    }

    /**
     * A null map gives null, while an empty map, or one whose entries are all skipped, gives an
     * empty string. Entries with a null or empty key or value are skipped. A masked value keeps
     * its length, e.g. "Bearer abc" (10 chars) becomes "**********". Lines follow the map's
     * iteration order, and trim removes the final newline.
     */
    private String prepareHeaders(Map<String, ?> properties) {
        if (properties == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, ?> entry : properties.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue() == null ? null : entry.getValue().toString();
            if (key != null && value != null && key.length() != 0 && value.length() != 0) {
                if (redactedHeadersRegex.matcher(key).matches()) {
                    value = "*".repeat(value.length());
                }
                builder.append(key).append('=').append(value).append('\n');
            }
        }
        return builder.toString().trim();
    }

    /**
     * Precedence is defaults, then custom metadata by key, then the two digests, so a custom entry
     * named RequestMessageDigest is overwritten. An overridden key keeps the position where it was
     * first inserted, because LinkedHashMap preserves insertion order.
     */
    private static List<MessageLogMetadata> prepareFullMetadata(byte[] request, byte[] response, List<MessageLogMetadata> metadata) {
        Map<String, MessageLogMetadata> metadataByKey = new LinkedHashMap<>();

        // Generate default metadata
        MessageLogMetadataAttribute.listMetadata().forEach(m -> metadataByKey.put(m.getKey(), m));

        // Merge with custom metadata last, to be able to override default values
        if (metadata != null) {
            metadata.forEach(m -> metadataByKey.put(m.getKey(), m));
        }

        // If provided, add digests of request and response
        if (request != null) {
            metadataByKey.put("RequestMessageDigest", new MessageLogMetadata("RequestMessageDigest", digest(request)));
        }
        if (response != null) {
            metadataByKey.put("ResponseMessageDigest", new MessageLogMetadata("ResponseMessageDigest", digest(response)));
        }
        return new ArrayList<>(metadataByKey.values());
    }

    /**
     * MD5 yields 16 bytes, which is 32 hex characters; left-padding with '0' fixes the string at
     * that length. Any failure is logged and gives null, so the digest metadata value is then
     * null.
     */
    private static String digest(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            String digest = FormatUtils.toHex(messageDigest.digest(data));
            return FormatUtils.padLeft(digest, 32, '0');
        }
        catch (Exception e) {
            LOG.error("Failed generating digest for message", e);
        }
        return null;
    }

    /**
     * The duration is measured at this call, so it should be made once the exchange has finished;
     * a null entry is only logged.
     */
    public void logMessage(MessageLog entry, String statusCode, String statusMessage) {
        if (entry == null) {
            LOG.error("Trying to log NULL entry to MESSAGE LOG");
            return;
        }
        entry.setEndState(
            (int) ChronoUnit.MILLIS.between(entry.getStartTime(), LocalDateTime.now()),
            statusCode,
            statusMessage
        );

        try {
            // offer returns false when the queue is full; the entry is then discarded.
            if (!messageLogQueue.offer(entry)) {
                LOG.error("MESSAGE log message buffer OVERFLOW");
            }
        }
        catch (RuntimeException e) {
            LOG.error("ADDING message log entry FAILED", e);
        }
    }

    /**
     * REQUIRES_NEW runs the batch in its own transaction, separate from any transaction the caller
     * has open.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public boolean persistMessageLog() {
        // Taken before draining, so entries queued during the call are not counted; used in the
        // result text and the return value.
        int count = messageLogQueue.size();
        int persisted = 0;
        // Starts as FAILED so that, if persisting throws, the finally block records a failure.
        TaskState state = TaskState.FAILED;
        try (JobStatusService.Job job = jobStatusService.start(MessageLogService.class)) {
            try {
                var messages = new ArrayList<MessageLog>(PERSIST_BATCH_SIZE);
                // drainTo removes the entries from the queue before they are persisted, so entries
                // from a failed batch are not put back.
                int drained = messageLogQueue.drainTo(messages, PERSIST_BATCH_SIZE);
                for (MessageLog message : messages) {
                    em.persist(message);
                    // Statistics errors are caught inside updateMessageStatistics, and the
                    // statistics service runs in its own transaction, so a statistics failure does
                    // not abort this batch.
                    updateMessageStatistics(message);
                }
                persisted = drained;
                // With 1200 queued, a call drains 500, state is DONE and the text ends "500 /
                // 1200"; an empty queue gives NOTHING_TO_DO with "0 / 0".
                state = persisted > 0 ? TaskState.DONE : TaskState.NOTHING_TO_DO;
            }
            catch (RuntimeException e) {
                // Only RuntimeException is caught here; persisted is still 0 at this point,
                // because it is assigned only after the loop completes.
                LOG.error("PERSISTING {} log messages FAILED, {} left in queue", persisted, count - persisted, e);
            }
            finally {
                job.setResultState(new ResultState(state,
                    "%s %s / %s", state.isSuccess() ? "Persisted" : "Failed persisting", persisted, count)
                );
            }
        }
        // True when more entries were waiting than this call persisted, e.g. 1200 > 500, so the
        // caller can run again straight away. After a caught failure, persisted is 0, so this is
        // true whenever the queue was non-empty.
        return count > persisted;
    }

    /**
     * Any exception is logged and swallowed, so one bad statistics update never stops the
     * remaining messages in the batch.
     */
    private void updateMessageStatistics(MessageLog messageLog) {
        try {
            messageLogStatisticsService.updateMessageState(messageLog);
        }
        catch (Exception e) {
            LOG.error("Could not update message log statistics", e);
        }
    }

    /**
     * Comes from application.name.pretty, and is "?" when that property is not set.
     */
    public String getApplicationName() {
        return applicationName;
    }
}
