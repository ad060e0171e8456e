/*
 * Repository for message data, with one query that finds the data ids eligible for removal.
 */
package fi.valnotia.basics.spring.messaging;

import fi.valnotia.basics.spring.messaging.entity.MessageData;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface MessageDataRepository extends JpaRepository<MessageData, Long> {
	/**
	 * A data id qualifies only when every message referring to it is SENT, FAILED or DISABLED and
	 * the latest update among them is before the cutoff. Ids come oldest-update first, so a
	 * limited page picks the longest-idle data.
	 */
	@Query("SELECT m.messageData.id FROM Message m\n" +
			"	GROUP BY m.messageData.id\n" +
			"	HAVING COUNT(CASE WHEN m.state NOT IN ('SENT', 'FAILED', 'DISABLED') THEN 1 ELSE NULL END) = 0\n" +
			"	AND MAX(m.lastUpdatedTime) < :maxUpdateTime\n" +
			"	ORDER BY MAX(m.lastUpdatedTime)")
	List<Long> findReadyForDeletion(long maxUpdateTime, Pageable pageable);
}
