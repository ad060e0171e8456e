/*
 * Spring Data repository for lock rows, read-only by default. Its writing methods each run in a
 * fresh transaction, so they commit independently of the caller's transaction. LockService takes a
 * lock in two steps: checkIfValidLockExists reports a live holder or removes a stale one, then
 * tryTakeLock inserts through the conflict-tolerant extension.
 */
package fi.valnotia.basics.spring.lock;

import fi.valnotia.basics.spring.lock.entity.Lock;

import java.time.Duration;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(
	propagation = Propagation.REQUIRED, // Default value
	readOnly = true)
public interface LockRepository extends JpaRepository<Lock, Long>, NonConflictingLockRepositoryExtension {
	static final Logger LOG = LoggerFactory.getLogger( LockRepository.class );

	public Optional<Lock> findByName( String name );

	/**
	 * Returns the number of deleted rows, which LockHandle uses to detect that a lock was already
	 * removed.
	 */
	@Modifying
	@Transactional(
		propagation = Propagation.REQUIRES_NEW,
		readOnly = false)
	@Query("delete Lock l where l.id = :id")
	public int deleteById( long id );

	/**
	 * Returns true only for an existing lock that is still valid. An expired lock is deleted and
	 * false is returned, as is also the case when no lock of that name exists.
	 */
	@Transactional(
		propagation = Propagation.REQUIRES_NEW,
		readOnly = false)
	default boolean checkIfValidLockExists( String name ) {
		Optional<Lock> oldLock = this.findByName( name );
		if( oldLock.isPresent() ) {
			if( oldLock.get().isValid() ) {
				return true; // Valid existing
			} else {
				this.deleteLock( oldLock.get() ); // Invalid existing, remove it
			}
		}
		return false;
	};

	/**
	 * If successfully takes lock, returns lock object. Otherwise returns null.
	 */
	@Transactional(
		propagation = Propagation.REQUIRES_NEW,
		readOnly = false)
	default Lock tryTakeLock( String name, Duration maxValidity ) {
		// Validity is passed to Lock in milliseconds, and a null result means another row already
		// holds the name.
		Lock lock = new Lock( name, maxValidity.toMillis() );
		return this.saveAndFlushSilentlySkipOnConflict( lock );
	};

	private void deleteLock( Lock lock ) {
		LOG.warn( "Deleting timed out lock: {}", lock );
		this.delete( lock );
		// The flush sends the delete to the database right away instead of leaving it until the
		// transaction ends.
		this.flush();
	}
}
