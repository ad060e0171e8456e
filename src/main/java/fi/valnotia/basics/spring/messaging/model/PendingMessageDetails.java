/*
 * An immutable set of fields of one message with its chain, target config and concurrency limit,
 * all final and set once in the constructor.
 */
package fi.valnotia.basics.spring.messaging.model;

import fi.valnotia.basics.spring.messaging.entity.Message.MessageState;

/**
 * The fields of a pending or sending message that decide whether and how it is sent now.
 */
public class PendingMessageDetails {
    private final long id;
    private final MessageState state;
    private final long lastUpdatedTime;
    private final long messageChainId;
    private final long messageTargetConfigId;
    /**
     * Boxed, so null stands for a target with no value set.
     */
    private final Integer maxConcurrency;
    /**
     * Computed by the caller that builds this object; this class only carries it.
     */
    private final boolean okToHandle;

    /**
     * Takes every field in one call, so an instance cannot be partly filled.
     */
    public PendingMessageDetails(long id, MessageState state, long lastUpdatedTime, long messageChainId,
            long messageTargetConfigId, Integer maxConcurrency, boolean okToHandle) {
        this.id = id;
        this.state = state;
        this.lastUpdatedTime = lastUpdatedTime;
        this.messageChainId = messageChainId;
        this.messageTargetConfigId = messageTargetConfigId;
        this.maxConcurrency = maxConcurrency;
        this.okToHandle = okToHandle;
    }

    public long getId() {
        return id;
    }

    public MessageState getState() {
        return state;
    }

    public long getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public long getMessageChainId() {
        return messageChainId;
    }

    public long getMessageTargetConfigId() {
        return messageTargetConfigId;
    }

    public Integer getMaxConcurrency() {
        return maxConcurrency;
    }

    public boolean isOkToHandle() {
        return okToHandle;
    }
}
