/*
 * Keeps named counters in a table. getNextValue opens its own transaction and finds the named row
 * under a pessimistic write lock, creating it with new Sequence(name, 1L) when absent. It then
 * returns that row's getAndIncrement result, so concurrent callers for one name wait on each
 * other.
 */
package fi.valnotia.basics.spring.common;

import fi.valnotia.basics.spring.common.entity.Sequence;

import jakarta.persistence.LockModeType;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface SequenceRepository extends JpaRepository<Sequence, Long> {

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    Optional<Sequence> findByName(String name);

    /**
     * MANDATORY makes this fail when called outside a transaction, since the row lock holds only
     * inside one.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    default Sequence getSequence(String name) {
        Sequence sequence = findByName(name)
                .orElse(null);
        if (sequence == null) {
            sequence = new Sequence(name, 1L);
            saveAndFlush(sequence);
        }
        return sequence;
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    default long getNextValue(String name) {
        return getSequence(name).getAndIncrement();
    }
}
