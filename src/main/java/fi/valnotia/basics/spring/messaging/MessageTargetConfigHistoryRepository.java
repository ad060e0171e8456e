/*
 * Plain CRUD access to MessageTargetConfigHistory rows by Long id, with no custom queries.
 */
package fi.valnotia.basics.spring.messaging;

import fi.valnotia.basics.spring.messaging.entity.MessageTargetConfigHistory;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MessageTargetConfigHistoryRepository extends JpaRepository<MessageTargetConfigHistory, Long> {
}
