/*
 * Queues outbound messages for every matching target configuration and then starts sending them.
 * send loads the targets for the message type and filters them per message by that message's
 * properties. It stores one Message row per message and matching target. It writes one outbound
 * log entry with counts per target system. Last, it asks the sender to process pending messages
 * for each target id and message group collected along the way.
 */
package fi.valnotia.basics.spring.messaging;

import fi.valnotia.basics.spring.log.LogUtils;
import fi.valnotia.basics.spring.log.MessageLogService;
import fi.valnotia.basics.spring.log.entity.MessageLog;
import fi.valnotia.basics.spring.log.entity.MessageLogMetadata;
import fi.valnotia.basics.spring.messaging.entity.Message;
import fi.valnotia.basics.spring.messaging.entity.MessageData;
import fi.valnotia.basics.spring.messaging.entity.MessageTargetConfig;
import fi.valnotia.basics.spring.messaging.model.MessageDetails;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service to receive/store messages for sending
 */
@Service
public class MessagingService {

    private static final Logger LOG = LoggerFactory.getLogger(MessagingService.class);

    /**
     * Property key under which the current log specifier is attached to each message.
     */
    public static final String METADATA_SPECIFIER = "Specifier";

    private final MessageLogService messageLogService;

    private final MessageRepository messageRepository;

    private final MessageTargetConfigRepository messageTargetConfigRepository;

    private final IMessageSender messageSender;

    /**
     * Falls back to "?" when the property is missing; used only as the endpoint value in the
     * message log entry.
     */
    @Value("${spring.datasource.url:?}")
    private String dbConnectionUrl;

    @Autowired
    public MessagingService(final MessageLogService messageLogService, final MessageRepository messageRepository, final MessageTargetConfigRepository messageTargetConfigRepository,
                            @Lazy final IMessageSender messageSender) {
        this.messageLogService = messageLogService;
        this.messageRepository = messageRepository;
        this.messageTargetConfigRepository = messageTargetConfigRepository;
        this.messageSender = messageSender;
    }

    /**
     * Sends the given messages with the specified type.
     * @param messageType The message type to send
     * @param messages The messages to be sent
     */
    @Transactional(propagation = Propagation.REQUIRED)
    public void send(String messageType, List<MessageDetails> messages) {
        List<MessageTargetConfig> allTargets = messageTargetConfigRepository.findAllByMessageType(messageType);

        if (allTargets.isEmpty()) {
            LOG.info("No targets were found for message type {}: SKIP {} messages", messageType, messages.size());
            return;
        }

        // Maps each target id to the message group ids queued for it; TreeMap and TreeSet keep
        // keys sorted and unique, so triggerSending visits ascending target ids and groups in
        // natural order, once per pair.
        Map<Long, Set<String>> targetsWithMessages = new TreeMap<>();
        // Read once per call, so every message in the batch gets the same specifier.
        Optional<String> specifier = Optional.ofNullable(LogUtils.getSpecifier());

        List<Message> toSend = new ArrayList<>();
        for (MessageDetails message : messages) {
            // If a specifier exists, add it to the message properties unless one is already there
            specifier.ifPresent(s -> message.getProperties().putIfAbsent(METADATA_SPECIFIER, s));

            // Filtering sees the properties after the specifier was added, so target rules can
            // match on it.
            List<MessageTargetConfig> targets = allTargets.stream().filter(t -> t.shouldSend(message.getProperties())).collect(Collectors.toList());

            if (targets.isEmpty()) {
                LOG.info("No applicable targets were found for message of type {} ({}): SKIP", messageType, message.getProperties());
                continue;
            }

            // Example: two messages in group A that both match targets 1 and 2 leave {1=[A],
            // 2=[A]}, so each pair is triggered once, not once per message.
            targets.forEach(t -> targetsWithMessages.computeIfAbsent(t.getId(), k -> new TreeSet<>()).add(message.getMessageGroupId()));

            // Convert the message into one queued message per applicable target
            MessageData messageData = message.createMessageData();
            // All Message rows created for one incoming message share the same MessageData
            // instance.
            toSend.addAll(targets.stream().map(t -> new Message(t, messageData, message.getMessageGroupId(), (long) message.getPriority())).collect(Collectors.toList()));
        }

        // When every message was skipped, nothing is stored, logged or triggered.
        if (! toSend.isEmpty()) {

            // Counts queued rows per target system, sorted by name; three rows for one system and
            // one for another give two entries with values "3" and "1".
            List<MessageLogMetadata> metadata = toSend.stream().collect(Collectors.groupingBy(Message::getTargetSystem)).entrySet().stream().sorted(Comparator.comparing(Map.Entry::getKey))
                    .map(e -> new MessageLogMetadata(e.getKey(), Integer.toString(e.getValue().size()))).collect(Collectors.toList());

            messageRepository.saveAll(toSend);

            messageLogService.logMessage(LocalDateTime.now(), messageType, "jdbc", dbConnectionUrl, MessagingService.class.getSimpleName(), "DB", MessageLog.Direction.OUTBOUND, null, null, null, null,
                                         "OK", "Queued " + toSend.size() + " messages", metadata);

            // Triggering is the last step, after the rows are saved and the log entry is written.
            triggerSending(targetsWithMessages);
        }
    }

    private void triggerSending(Map<Long, Set<String>> targets) {
        // Makes one sendPendingMessages call per target id and group pair.
        targets.forEach((id, groups) -> groups.stream().forEach(group -> messageSender.sendPendingMessages(id, group)));
    }

    /**
     * Single-message form; it wraps the message in a one-element list and joins the caller's
     * transaction like the list version.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    public void send(String messageType, MessageDetails message) {
        send(messageType, Collections.singletonList(message));
    }
}
