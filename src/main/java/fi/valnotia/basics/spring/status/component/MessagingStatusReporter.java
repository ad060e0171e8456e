/*
 * Turns each message statistics row from the repository into a Messaging status keyed by its
 * target configuration id. Each entry carries the message type, the target system, the pending
 * count and the time elapsed since the earliest creation time.
 */
package fi.valnotia.basics.spring.status.component;

import fi.valnotia.basics.spring.messaging.MessageRepository;
import fi.valnotia.basics.spring.status.model.ComponentStatus;
import fi.valnotia.basics.spring.status.model.Reportable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MessagingStatusReporter implements Reportable {

    private final MessageRepository messageRepository;

    @Autowired
    public MessagingStatusReporter(MessageRepository messageRepository) {
        this.messageRepository = messageRepository;
    }

    @Override
    public List<ComponentStatus> getStatus() {
        return messageRepository
                .findMessageStatistics()
                .stream()
                .map(MessagingStatusReporter::getStatus)
                .collect(Collectors.toList());
    }

    private static ComponentStatus getStatus(MessageRepository.MessageStatistics messageStatistics) {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("MessageType", messageStatistics.messageType());
        properties.put("TargetSystem", messageStatistics.targetSystem());
        properties.put("PendingMessageCount", messageStatistics.pendingMessageCount());
        // minCreationTime is subtracted from System.currentTimeMillis, so it is read as epoch
        // milliseconds; e.g. a time 1000 ms in the past gives 1000, and a null time reports 0.
        properties.put("WaitTimeMs", messageStatistics.minCreationTime() != null ? System.currentTimeMillis() - messageStatistics.minCreationTime() : 0);
        // Named by config id.
        return new ComponentStatus("Messaging", String.valueOf(messageStatistics.messageTargetConfigId()), properties);
    }
}
