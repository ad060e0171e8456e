/*
 * Delivers queued messages for one target and group in strict order, asynchronously. Each run
 * repeatedly reloads the pending list and claims messages one at a time through the repository. It
 * dispatches on the target config state, sends through a Sender chosen by URI scheme, and records
 * the outcome in its own transaction. When the config's ForwardPolicy asks for it, the send result
 * is re-published as a "<type>-Response" message. Runs stop at the first message that is not ready
 * or not delivered, so later messages wait behind it. A shared counter of sent messages feeds the
 * status report.
 */
package fi.valnotia.basics.spring.messaging;

import fi.valnotia.basics.spring.log.LogUtils;
import fi.valnotia.basics.spring.log.MessageLogService;
import fi.valnotia.basics.spring.log.entity.MessageLog;
import fi.valnotia.basics.spring.messaging.entity.Message;
import fi.valnotia.basics.spring.messaging.entity.Message.MessageState;
import fi.valnotia.basics.spring.messaging.model.MessageDetails;
import fi.valnotia.basics.spring.messaging.model.PendingMessageDetails;
import fi.valnotia.basics.spring.messaging.sender.Sender;
import fi.valnotia.basics.spring.messaging.util.SendUtils;
import fi.valnotia.basics.spring.status.model.ComponentStatus;
import fi.valnotia.basics.spring.status.model.Reportable;
import fi.valnotia.basics.spring.util.MessageChainUtils;
import fi.valnotia.utils.CommunicationException;
import fi.valnotia.utils.NullSafetyUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class MessageSender implements IMessageSender, Reportable {
    private static final Logger LOG = LoggerFactory.getLogger(MessageSender.class);
    private static final String PROPERTY_FORWARD_POLICY = "ForwardPolicy";
    private static final String DISABLED_PREFIX = "DISABLED:";
    private static final String DISABLED_URI = "disabled://uri";

    private enum ForwardResponse { ALWAYS, SUCCESS, ERROR, NEVER }

    /**
     * Static and summed across all async runs; writes go through the synchronized updateSentCount
     * because += on a volatile is not atomic.
     */
    private static volatile long sentMessagesCount = 0L;

    private final MessageLogService messageLogService;
    private final MessageRepository messageRepository;
    private final MessagingService messagingService;
    private final ConcurrencyLimiter concurrencyLimiter;
    private final Map<String, Sender> senders;

    @Autowired
    public MessageSender(
            MessageLogService messageLogService,
            MessageRepository messageRepository,
            MessagingService messagingService,
            ConcurrencyLimiter concurrencyLimiter,
            List<Sender> senders) {
        this.messageLogService = messageLogService;
        this.messageRepository = messageRepository;
        this.messagingService = messagingService;
        this.concurrencyLimiter = concurrencyLimiter;

        // Keys are case-insensitive, so an "HTTP" scheme finds a sender registered as "http". A
        // protocol listed by two senders maps to whichever comes later in the injected list.
        Map<String, Sender> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Sender sender : senders) {
            for (String protocol : sender.getSupportedProtocols()) {
                map.put(protocol, sender);
            }
        }
        this.senders = Collections.unmodifiableMap(map);
    }

    /**
     * The outer loop reloads the list after each full batch, because sent messages drop out and
     * states change. It ends when the list is empty, a message is not ready or fails, or the
     * 9-second budget runs out. Runtime errors are logged, and the finally block still records the
     * count.
     */
    @Override
    @Async
    public void sendPendingMessages(long targetId, String groupId) {
        long startTime = System.currentTimeMillis();
        int sent = 0;
        try {
            loop: while (true) {
                List<PendingMessageDetails> messages = messageRepository.findPendingMessagesByTarget(targetId, groupId);
                if (messages.isEmpty()) break;

                for (PendingMessageDetails message : messages) {
                    if (!message.isOkToHandle()) break loop;        // Maintain sending order

                    if (!handleMessage(message)) break loop;        // Maintain sending order
                    sent++;

                    if ((System.currentTimeMillis() - startTime) >= 9_000) break loop;       // Limit a single run to 9 seconds
                }
            }
        }
        catch (RuntimeException e) { LOG.warn("Failed sending pending messages for target {}, group {}", targetId, groupId, e); }
        finally {
            if (sent > 0) {
                updateSentCount(sent);
                LOG.info("Sent {} messages for target {}, group {}", sent, targetId, groupId);
            }
        }
    }

    private synchronized static void updateSentCount(int count) {
        sentMessagesCount += count;
    }

    /**
     * Returns true only when the final state is SENT or DISABLED. sendState starts as FAILED, so
     * every path that does not set it, including exceptions, records a failure.
     */
    private boolean handleMessage(PendingMessageDetails messageDetails) {
        if (!messageDetails.isOkToHandle()) return false;

        Optional<Message> message = Optional.empty();
        MessageState sendState = MessageState.FAILED;

        // The message chain context wraps the claim, the send and the logging, and is closed when
        // handling ends.
        try (var mc = MessageChainUtils.startMessageChain(messageDetails.getMessageChainId())) {
            message = messageRepository.fetchForHandling(messageDetails, concurrencyLimiter);
            if (message.isEmpty()) {
                LOG.debug("Not sending message {}, another sender got to it first", messageDetails.getId());
                return false;
            }

            Optional<String> specifier = message.map(Message::getMetadata).map(m -> m.get("Specifier"));
            // A null resource is allowed in try-with-resources and is simply not closed, so
            // messages without a Specifier entry run with no specifier context.
            try (var s = specifier.map(LogUtils::startSpecifier).orElse(null)) {
                switch(message.get().getMessageTargetConfig().getState()) {
                    case DISABLED: sendState = MessageState.DISABLED; break;
                    case LOG_ONLY:
                        logMessage(message.get());
                        sendState = MessageState.DISABLED; // Intentional, mark as disabled.
                        break;
                    case ENABLED:
                        // An ENABLED message still in SENDING here has outlived SEND_TIMEOUT, so
                        // it is failed rather than sent a second time.
                        if (messageDetails.getState() != MessageState.PENDING) {
                            LOG.warn("Failing message {} (chain {}) for not finishing in time", messageDetails.getId(), messageDetails.getMessageChainId());
                            break;
                        }
                        if (sendMessage(message.get())) {
                            sendState = MessageState.SENT;
                        }
                        break;
                    case PAUSED: return false;
                    default: break;
                }
            }
        }
        catch (RuntimeException e) {
            LOG.warn("Could not send message {}", messageDetails.getId(), e);
            return false;
        }
        finally {
            // Every claimed message gets its state written here, so it leaves SENDING once
            // updateState commits.
            if (message.isPresent()) {
                messageRepository.updateState(message.get(), sendState);
            }
        }

        return sendState != MessageState.FAILED;
    }

    private boolean sendMessage(Message message) {
        try {
            String uriString = message.getTargetUri();
            // A target URI starting with "DISABLED:" in any case is replaced by a fixed URI with
            // the scheme "disabled", which must have a registered Sender like any other scheme.
            if (uriString.toUpperCase().startsWith(DISABLED_PREFIX)) {
                uriString = DISABLED_URI;
            }

            URI uri = SendUtils.updateUri(uriString, message);
            Sender sender = senders.get(uri.getScheme());
            if (sender == null) {
                throw new CommunicationException("Unsupported protocol: %s", uri.getScheme());
            }

            SendResult result = sender.send(message, uri);
            forwardResponse(message, result);

            return result.isSuccess();
        }
        catch (URISyntaxException | RuntimeException | IOException e) {
            // Both the try number and the limit are shown 1-based: failCount 0 with retryLimit 3
            // logs "try 1 of 4", and a null limit logs "unlimited".
            LOG.error("SENDING {} message {} to {} (try {} of {}) FAILED",
                message.getMessageType(),
                message.getId(),
                message.getTargetSystem(),
                message.getFailCount() + 1,
                Optional.ofNullable(message.getMessageTargetConfig().getRetryLimit()).map(n -> String.valueOf(n + 1)).orElse("unlimited"),
                e);
        }

        return false;
    }

    private void forwardResponse(Message message, SendResult sendResult) {
        if (!shouldForwardResponse(message, sendResult.isSuccess())) return;

        // Insertion order matters for overrides: response details overwrite message metadata with
        // the same key, and the fixed Status, FailCount, TargetSystem and RetryLimit entries
        // overwrite both.
        Map<String, String> responseParams = new LinkedHashMap<>();
        String responseBody = NullSafetyUtils.denull(sendResult.getResponseBody(), "");

        responseParams.putAll(message.getMetadata());
        responseParams.putAll(sendResult.getResponseDetails());
        responseParams.put("Status", sendResult.isSuccess() ? "SUCCESS" : "FAILURE");
        responseParams.put("FailCount", message.getFailCount().toString());
        responseParams.put("TargetSystem", message.getTargetSystem());
        responseParams.put("RetryLimit", Optional.ofNullable(message.getMessageTargetConfig().getRetryLimit()).map(String::valueOf).orElse("unlimited"));

        messagingService.send(message.getMessageType() + "-Response", MessageDetails.create(responseBody, responseParams));
    }

    private static boolean shouldForwardResponse(Message message, boolean success) {
        ForwardResponse forwardType = inferForwardType(message);

        return ForwardResponse.ALWAYS == forwardType ||
                (success && ForwardResponse.SUCCESS == forwardType) ||
                (!success && ForwardResponse.ERROR == forwardType);
    }

    /**
     * A missing ForwardPolicy property gives NEVER. The value is upper-cased first, so "success"
     * becomes SUCCESS. An unknown name makes valueOf throw, which is logged and falls back to
     * NEVER.
     */
    private static ForwardResponse inferForwardType(Message message) {
        String type = null;
        try {
            type = message.getMessageTargetConfig().getProperty(PROPERTY_FORWARD_POLICY).map(String::toUpperCase).orElse(ForwardResponse.NEVER.name());
            return ForwardResponse.valueOf(type);
        }
        catch (RuntimeException e) {
            LOG.warn("Invalid forwardType parameter value {}: {}", type, e.getMessage());
        }

        return ForwardResponse.NEVER;
    }

    /**
     * Size is counted by reading the data stream byte by byte. If reading fails, the partial count
     * is logged with the message.
     */
    private void logMessage(Message message) {
        int requestSize = 0;
        try (InputStream in = message.getDataStream()) {
            while (in.read() != -1) {
                requestSize++;
            }
        }
        catch (Exception e) {
            LOG.warn("FAILED counting request size", e);
        }

        // The stored compressed data is logged with status "DISABLED" and "Not sent", and no
        // response body.
        messageLogService.logZippedMessage(
            LocalDateTime.now(),
            message.getMessageType(),
            "disabled",
            message.getTargetUri(),
            messageLogService.getApplicationName(),
            message.getTargetSystem(),
            MessageLog.Direction.OUTBOUND,
            requestSize,
            message.getCompressedData(),
            null,
            0,
            null,
            null,
            "DISABLED",
            "Not sent",
            SendUtils.mapMetadata(message.getMetadata()));
    }

    @Override
    public List<ComponentStatus> getStatus() {
        return Collections.singletonList(new ComponentStatus(
            "Bean",
            getClass().getSimpleName(),
            Collections.singletonMap("MessagesSent", sentMessagesCount)));
    }
}
