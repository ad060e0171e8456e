/*
 * Spring Data JPA repository for full MessageLog entities keyed by Long id.
 */
package fi.valnotia.basics.spring.log;

import fi.valnotia.basics.spring.log.entity.MessageLog;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MessageLogRepository extends JpaRepository<MessageLog, Long> {
}
