package fi.valnotia.basics.spring.log;

import fi.valnotia.basics.spring.log.entity.MessageLogStatistic;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MessageLogStatisticRepository extends JpaRepository<MessageLogStatistic, Long> {

    /**
     * Looks up the single statistic row for a message type, source system and target system
     * combination.
     */
    MessageLogStatistic findByMessageTypeAndSourceSystemAndTargetSystem(String messageType, String sourceSystem, String targetSystem);
}
