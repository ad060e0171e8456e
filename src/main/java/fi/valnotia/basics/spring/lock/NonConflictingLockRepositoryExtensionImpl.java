/*
 * Inserts a lock row with a native PostgreSQL-style statement that skips the insert on any
 * conflict and returns the new id. A name already held therefore gives null rather than an
 * exception, and both times are stored as epoch milliseconds.
 */
package fi.valnotia.basics.spring.lock;

import fi.valnotia.basics.spring.lock.entity.Lock;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.util.List;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class NonConflictingLockRepositoryExtensionImpl implements NonConflictingLockRepositoryExtension {
	@PersistenceContext EntityManager em;

	@Override
	@Transactional(
		propagation = Propagation.REQUIRES_NEW,
		readOnly = false)
	public Lock saveAndFlushSilentlySkipOnConflict(Lock lock) {
		Query query = em.createNativeQuery(
			"insert into Lock (name, lock_taken, valid_until) values (:name, :lockTaken, :validUntil) on conflict do nothing returning id;" );

		query.setParameter( "name", lock.getName() );
		query.setParameter( "lockTaken", lock.getLockTaken().toEpochMilli() );
		query.setParameter( "validUntil", lock.getValidUntil().toEpochMilli() );

		@SuppressWarnings("unchecked")
		final List<Long> results = query.getResultList();

		if (results.size() == 0) {
			// Lock was already taken
			return null;
		}

		// The generated id is written back to the given Lock, and LockHandle later uses it to
		// delete the row.
		long persistedId = results.get( 0 );
		lock.setId( persistedId );
		this.em.flush();

		return lock;
	}
}
