package fi.valnotia.basics.spring.messaging.sender;

import fi.valnotia.basics.spring.messaging.SendResult;
import fi.valnotia.basics.spring.messaging.entity.Message;

import java.io.IOException;
import java.net.URI;
import java.util.Set;

/**
 * Sends a message to a target URI of one of the schemes it supports; MessageSender picks the
 * sender by the scheme.
 */
public interface Sender {
    /**
     * May throw IOException instead of returning a failed SendResult.
     */
    SendResult send(Message message, URI uri) throws IOException;

    /**
     * URI schemes, not full URIs; the selection is made by scheme.
     */
    Set<String> getSupportedProtocols();
}
