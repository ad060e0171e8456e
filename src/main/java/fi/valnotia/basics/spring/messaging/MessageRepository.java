/*
 * Persists outbound messages and supplies the queries behind the sending cycle. Targets with
 * pending work are listed first, then each target's PENDING and SENDING messages are read in
 * priority order and judged ready or not. A ready message is claimed by a conditional update that
 * moves it to SENDING, optionally after locking its target config to enforce a concurrency limit.
 * Its final state is then written in a separate transaction. Further queries move DELAYED messages
 * back to PENDING and report per-target backlog statistics.
 */
package fi.valnotia.basics.spring.messaging;

import fi.valnotia.basics.spring.messaging.entity.Message;
import fi.valnotia.basics.spring.messaging.entity.Message.MessageState;
import fi.valnotia.basics.spring.messaging.entity.MessageTargetConfig;
import fi.valnotia.basics.spring.messaging.model.PendingMessageDetails;
import fi.valnotia.basics.spring.messaging.model.PendingTarget;

import jakarta.persistence.LockModeType;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface MessageRepository extends JpaRepository<Message, Long> {

    /**
     * 1000 * 60 * 5 = 300000 ms, i.e. five minutes.
     */
    static final long SEND_TIMEOUT = 1_000L * 60L * 5L;     // Retry messages whose SENDING state has lingered for too long

    /**
     * Acts as a compare-and-set claim: it matches only if id, lastUpdatedTime and state still
     * equal the values read earlier, so it returns 1 for the first claimer and 0 once another
     * sender has moved or touched the row.
     */
    @Modifying
    @Query("""
        UPDATE
            Message m
        SET
            m.state = fi.valnotia.basics.spring.messaging.entity.Message$MessageState.SENDING,
            m.lastUpdatedTime = :now
        WHERE
            m.id = :id AND
            m.lastUpdatedTime = :lastUpdatedTime AND
            m.state = :state
        """)
    int prepareForSending(long id, long lastUpdatedTime, long now, MessageState state);

    /**
     * REQUIRES_NEW commits the lock and the claim when this method returns, independent of any
     * caller transaction. Only PENDING messages on a target with a max concurrency take the row
     * lock; it serialises concurrent senders for that target, so the limit check and the claim
     * happen without another sender claiming in between. An empty result means the limit was
     * reached or the row changed since it was read.
     */
    @Modifying
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    default Optional<Message> fetchForHandling(PendingMessageDetails details, ConcurrencyLimiter concurrencyLimiter) {
        if (null != details.getMaxConcurrency() && details.getState() == MessageState.PENDING) {
            lockTargetConfig(details.getMessageTargetConfigId());
            if (concurrencyLimiter.isConcurrencyLimitReached(details)) {
                return Optional.empty();
            }
        }
        if (prepareForSending(details.getId(), details.getLastUpdatedTime(), Instant.now().toEpochMilli(), details.getState()) == 0) {
            return Optional.empty();
        }
        return findById(details.getId());
    }

    /**
     * DISABLED and SENT are stored directly, while FAILED goes through message.failure(). Any
     * other state saves the entity as it is. The new transaction commits even if the caller later
     * fails.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    default void updateState(Message message, MessageState sendState) {
        switch(sendState) {
            case DISABLED, SENT: message.setState(sendState); break;
            case FAILED: message.failure(); break;
            default: break;
        }
        saveAndFlush(message);
    }

    /**
     * A pessimistic write lock on the config row, held until the surrounding transaction ends.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("SELECT c FROM MessageTargetConfig c WHERE c.id = :id")
    MessageTargetConfig lockTargetConfig(long id);

    @Query("""
        SELECT
            COUNT(m)
        FROM
            Message m
        WHERE
            m.messageTargetConfig.id = :targetConfigId AND
            m.state = fi.valnotia.basics.spring.messaging.entity.Message$MessageState.SENDING
        """)
    long countSendingByTargetConfigId(long targetConfigId);

    /**
     * The column order is fixed by the indexes read in createPendingMessageDetails. Rows come
     * ordered by priority ascending, then id, so lower priority values go first. Paused targets
     * are excluded. SENDING rows are included so that sends which have lingered can be picked up
     * again.
     */
    @Query("""
        SELECT
            m.id, m.state, m.lastUpdatedTime, m.messageChainId, m.failCount, c.retryDelayMs, c.id, c.maxConcurrency
        FROM
            Message m, MessageTargetConfig c
        WHERE
            m.messageGroupId = :group AND
            m.messageTargetConfig = c AND
            c.id = :targetId AND
            c.state <> fi.valnotia.basics.spring.messaging.entity.MessageTargetConfig$TargetState.PAUSED AND
            m.state IN (fi.valnotia.basics.spring.messaging.entity.Message$MessageState.PENDING, fi.valnotia.basics.spring.messaging.entity.Message$MessageState.SENDING)
        ORDER BY
            m.priority ASC,
            m.id ASC
        """)
    Stream<Object[]> findRawPendingMessagesByTarget(long targetId, String group);
    /**
     * The stream has to be consumed inside this read-only transaction and closed, which
     * try-with-resources does. now is taken once, so every row is judged against the same instant.
     */
    @Transactional(propagation = Propagation.REQUIRED, readOnly = true)
    default List<PendingMessageDetails> findPendingMessagesByTarget(long targetId, String group) {
        long now = Instant.now().toEpochMilli();
        try (Stream<Object[]> rows = findRawPendingMessagesByTarget(targetId, group)) {
            return rows.map(r -> createPendingMessageDetails(r, now)).collect(Collectors.toList());
        }
    }
    /**
     * PENDING is ready on a first try or once the retry delay has passed; SENDING is ready only
     * after SEND_TIMEOUT. Example: PENDING, failCount 2, lastUpdatedTime 1000, retryDelayMs 60000,
     * now 30000 gives 61000 < 30000, false, so not ready. SENDING with lastUpdatedTime 0 and now
     * 400000 gives 300000 < 400000, so ready.
     */
    private static PendingMessageDetails createPendingMessageDetails(Object[] row, long now) {
        long id = (long)row[0];
        MessageState state = (MessageState)row[1];
        long lastUpdatedTime = (long)row[2];
        long messageChainId = (long)row[3];
        int failCount = (int)row[4];
        long retryDelayMs = (long)row[5];
        long messageTargetConfigId = (long)row[6];
        Integer maxConcurrency = (Integer)row[7];
        boolean isOkToHandle = ((state == MessageState.PENDING && (failCount == 0 || (lastUpdatedTime + retryDelayMs) < now)) ||
            (state == MessageState.SENDING && (lastUpdatedTime + SEND_TIMEOUT) < now));

        return new PendingMessageDetails(id, state, lastUpdatedTime, messageChainId, messageTargetConfigId, maxConcurrency, isOkToHandle);
    }

    /**
     * Lists the distinct target and group pairs that have at least one PENDING message; a pair
     * whose messages are all SENDING is not listed.
     */
    @Query("""
        SELECT DISTINCT
            m.messageTargetConfig.id, m.messageGroupId
        FROM
            Message m
        WHERE  
            m.state = fi.valnotia.basics.spring.messaging.entity.Message$MessageState.PENDING
        """)
    Stream<Object[]> findRawTargetsWithPendingMessages();
    @Transactional(propagation = Propagation.REQUIRED, readOnly = true)
    default List<PendingTarget> findTargetsWithPendingMessages() {
        try (Stream<Object[]> rows = findRawTargetsWithPendingMessages()) {
            return rows.map(MessageRepository::createPendingTarget).collect(Collectors.toList());
        }
    }
    private static PendingTarget createPendingTarget(Object[] row) {
        long messageTargetConfigId = (long)row[0];
        String messageGroupId = (String)row[1];
        return new PendingTarget(messageTargetConfigId, messageGroupId);
    }

    /**
     * Returns the ids of DELAYED messages in the same priority-then-id order used for sending.
     */
    @Query("""
        SELECT
            m.id
        FROM
            Message m
        WHERE 
            m.messageTargetConfig = :target AND
            m.state = fi.valnotia.basics.spring.messaging.entity.Message$MessageState.DELAYED
        ORDER BY
            m.priority ASC,
            m.id ASC
        """)
    List<Long> findDelayedByTarget(MessageTargetConfig target);

    /**
     * Only rows still in DELAYED are moved, so ids already changed elsewhere are skipped. The
     * return value counts the rows actually moved.
     */
    @Modifying
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Query("""
        UPDATE
            Message m
        SET
            m.state = fi.valnotia.basics.spring.messaging.entity.Message$MessageState.PENDING,
            m.lastUpdatedTime = :lastUpdatedTime
        WHERE 
            m.id IN :ids AND
            m.state = fi.valnotia.basics.spring.messaging.entity.Message$MessageState.DELAYED
        """)
    int updateDelayedToPendingById(long lastUpdatedTime, Collection<Long> ids);

    /**
     * Finds the current message statistics, i.e the pending message count and the oldest pending message per target config.
     */
    @Query("""
        SELECT
            c.id, c.messageType, c.targetSystem, count(m), min(m.creationTime)
        FROM
            MessageTargetConfig c LEFT JOIN Message m ON
                m.messageTargetConfig = c AND
                m.state IN (fi.valnotia.basics.spring.messaging.entity.Message$MessageState.PENDING, fi.valnotia.basics.spring.messaging.entity.Message$MessageState.SENDING)
        GROUP BY
            c.id,
            c.messageType,
            c.targetSystem
        ORDER BY
            c.id
        """)
    Stream<Object[]> findRawMessageStatistics();
    /**
     * The LEFT JOIN keeps configs with no PENDING or SENDING messages, yielding a count of 0 and a
     * null oldest time.
     */
    @Transactional(propagation = Propagation.REQUIRED, readOnly = true)
    default List<MessageStatistics> findMessageStatistics() {
        try (Stream<Object[]> rows = findRawMessageStatistics()) {
            return rows.map(MessageRepository::parseMessageStatistics).collect(Collectors.toList());
        }
    }
    private static MessageStatistics parseMessageStatistics(Object[] row) {
        return new MessageStatistics((long)row[0], (String)row[1], (String)row[2], (long)row[3], (Long)row[4]);
    }

    /**
     * minCreationTime is boxed because it is null for a config with no pending messages.
     */
    record MessageStatistics(long messageTargetConfigId, String messageType, String targetSystem, long pendingMessageCount, Long minCreationTime) {}
}
