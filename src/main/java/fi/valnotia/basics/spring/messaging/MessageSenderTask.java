/*
 * Drives the sending cycle on a timer: each run lists every target and group with PENDING messages
 * and hands each pair to the message sender. The start time of the last run is kept for status
 * reporting.
 */
package fi.valnotia.basics.spring.messaging;

import fi.valnotia.basics.spring.messaging.model.PendingTarget;
import fi.valnotia.basics.spring.status.model.ComponentStatus;
import fi.valnotia.basics.spring.status.model.Reportable;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class MessageSenderTask implements Reportable {
    private static final Logger LOG = LoggerFactory.getLogger(MessageSenderTask.class);

    private final MessageRepository messageRepository;
    private final IMessageSender messageSender;
    private LocalDateTime lastRun;

    @Autowired
    public MessageSenderTask(MessageRepository messageRepository, IMessageSender messageSender) {
        this.messageRepository = messageRepository;
        this.messageSender = messageSender;
    }

    /**
     * fixedDelay counts the 10 seconds from the end of the previous run. Any error is logged so
     * the schedule keeps going.
     */
    @Scheduled(fixedDelay = 10_000)
    public void sendPendingMessages() {
        try {
            lastRun = LocalDateTime.now();
            List<PendingTarget> targets = messageRepository.findTargetsWithPendingMessages();
            for (PendingTarget target : targets) {
                messageSender.sendPendingMessages(target.getMessageTargetConfigId(), target.getMessageGroupId());
            }
        }
        catch (Exception ex) {
            LOG.error("Issues scheduling message sending", ex);
        }
    }

    @Override
    public List<ComponentStatus> getStatus() {
        if (lastRun == null) return List.of(); // Nothing to report before the first run

        return Collections.singletonList(new ComponentStatus(
            "Bean",
            getClass().getSimpleName(),
            Collections.singletonMap("LastRunMsAgo", ChronoUnit.MILLIS.between(lastRun, LocalDateTime.now()))));
    }
}
