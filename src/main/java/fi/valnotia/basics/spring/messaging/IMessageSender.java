/*
 * Declares one operation: send the pending messages of a given target id and message type.
 */
package fi.valnotia.basics.spring.messaging;

public interface IMessageSender {
	void sendPendingMessages(long targetId, String messageType);
}
