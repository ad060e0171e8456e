/*
 * An immutable pair of a target config id and a message group id. Without equals or hashCode, two
 * pairs with the same values are different keys in sets and maps.
 */
package fi.valnotia.basics.spring.messaging.model;

/**
 * A target and message group that have pending messages.
 */
public class PendingTarget {
    private final long messageTargetConfigId;
    private final String messageGroupId;

    public PendingTarget(long messageTargetConfigId, String messageGroupId) {
        this.messageTargetConfigId = messageTargetConfigId;
        this.messageGroupId = messageGroupId;
    }

    public long getMessageTargetConfigId() {
        return messageTargetConfigId;
    }

    public String getMessageGroupId() {
        return messageGroupId;
    }
}
