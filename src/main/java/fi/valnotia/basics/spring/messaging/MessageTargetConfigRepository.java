/*
 * CRUD access to message target configs, plus lookups by message type and for configs that have at
 * least one DELAYED message.
 */
package fi.valnotia.basics.spring.messaging;

import fi.valnotia.basics.spring.messaging.entity.MessageTargetConfig;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface MessageTargetConfigRepository extends JpaRepository<MessageTargetConfig, Long> {
    List<MessageTargetConfig> findAllByMessageType(String messageType);

    /**
     * DISTINCT collapses the join so each config appears once however many DELAYED messages it
     * has, ordered by message type then target system.
     */
    @Query("""
        SELECT DISTINCT
            c
        FROM
            MessageTargetConfig c, Message m
        WHERE
            m.messageTargetConfig = c AND
            m.state = fi.valnotia.basics.spring.messaging.entity.Message$MessageState.DELAYED
        ORDER BY 
            c.messageType, c.targetSystem
        """)
    List<MessageTargetConfig> findAllWithDelayedMessages();
}
