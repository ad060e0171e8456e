package fi.valnotia.basics.spring.log;

import fi.valnotia.basics.spring.log.entity.MessageLogStatistic;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface MessageLogStatisticRepository extends JpaRepository<MessageLogStatistic, Long> {

    /**
     * Looks up the single statistic row for a message type, source system and target system
     * combination.
     */
    MessageLogStatistic findByMessageTypeAndSourceSystemAndTargetSystem(String messageType, String sourceSystem, String targetSystem);

    /**
     * Held until the transaction ends, so that concurrent updates neither overwrite each other nor
     * insert a second row for the same combination.
     */
    @Modifying
    @Query(value = "lock table message_log_statistic in share row exclusive mode", nativeQuery = true)
    void lockTable();
}
