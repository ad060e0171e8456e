/*
 * Serves the "disabled" scheme. It writes the message to the message log as an outbound entry with
 * the stored compressed data and the message's metadata, then reports success whatever the target
 * holds.
 */
package fi.valnotia.basics.spring.messaging.sender;

import fi.valnotia.basics.spring.log.MessageLogService;
import fi.valnotia.basics.spring.log.entity.MessageLog;
import fi.valnotia.basics.spring.messaging.SendResult;
import fi.valnotia.basics.spring.messaging.entity.Message;
import fi.valnotia.basics.spring.messaging.util.SendUtils;

import java.net.URI;
import java.time.LocalDateTime;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Serves the "disabled" scheme that MessageSender gives to target URIs starting with "DISABLED:":
 * the message is written to the message log as not sent and counts as handled.
 */
@Component
public class DisabledSender implements Sender {

    private final MessageLogService messageLogService;

    @Autowired
    public DisabledSender(MessageLogService messageLogService) {
        this.messageLogService = messageLogService;
    }

    @Override
    public SendResult send(Message message, URI uri) {
        // The uri argument is not used; the logged target comes from message.getTargetUri(). The
        // data goes in still compressed, with the status "DISABLED" and the text "Not sent".
        messageLogService.logZippedMessage(LocalDateTime.now(), message.getMessageType(), "disabled", message.getTargetUri(),
                messageLogService.getApplicationName(), message.getTargetSystem(), MessageLog.Direction.OUTBOUND,
                -1, message.getCompressedData(), null, 0, null, null,
                "DISABLED", "Not sent", SendUtils.mapMetadata(message.getMetadata()));
        // Returned after logging, so the message is not marked as failed.
        return SendResult.success();
    }

    @Override
    public Set<String> getSupportedProtocols() {
        // Lower-case, matching the scheme that target URIs beginning with "DISABLED:" are given.
        return Set.of("disabled");
    }
}
