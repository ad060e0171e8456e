/*
 * Takes named database locks, either in one attempt or by retrying once per second for a given
 * time. A taken lock is wrapped in a LockHandle, and closing the handle releases the lock. Each
 * attempt first detects or clears an existing lock, then inserts a new one, and failure to get the
 * lock is reported as LockException.
 */
package fi.valnotia.basics.spring.lock;

import fi.valnotia.basics.spring.lock.entity.Lock;

import java.time.Duration;
import java.time.Instant;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LockService {
	private static final int RETRY_INTERVAL_MS = 1000;
	private final LockRepository lockRepository;

	@Autowired
	private LockService( LockRepository lockRepository ) {
		this.lockRepository = lockRepository;
	}

	public LockHandle takeLock( String name, Duration maxValidity, Duration acquireRetryDuration ) throws LockException {
		// One retry interval is subtracted so the last sleep does not run past the retry time.
		// With 5 s the threshold is now plus 4 s, giving attempts at about 0, 1, 2, 3 and 4 s, and
		// a zero or very short duration gives exactly one attempt.
		Instant retryThreshold = Instant.now().plus( acquireRetryDuration ).minusMillis( RETRY_INTERVAL_MS );
		Lock lock;
		while( (lock = this.tryTakeLock( name, maxValidity )) == null && Instant.now().isBefore( retryThreshold ) ) {
			try {
				Thread.sleep( RETRY_INTERVAL_MS );
			} catch( InterruptedException e ) {
				// Restores the interrupt flag before reporting the lock as not taken.
				Thread.currentThread().interrupt();
				throw new LockException( name );
			}
		}

		if( lock == null ) {
			throw new LockException( name );
		}

		return new LockHandle( this.lockRepository, lock );
	}

	/**
	 * The check and the insert run in two separate transactions. If another process inserts
	 * between them, the insert's conflict handling returns null instead of failing.
	 */
	private Lock tryTakeLock( String name, Duration maxValidity ) {
		if( this.lockRepository.checkIfValidLockExists( name ) ) {
			return null;
		}

		return this.lockRepository.tryTakeLock( name, maxValidity );
	}

	/**
	 * @deprecated Better to use methods explicitly taking Duration based arguments
	 */
	@Deprecated
	public LockHandle takeLock( String name, int validMs, int tryForMs ) throws LockException {
		return takeLock( name, Duration.ofMillis( validMs ), Duration.ofMillis( tryForMs ) );
	}

	/**
	 * Attempt to take a lock valid for at most maxValidity. If lock could not be taken, throws exception.
	 */
	public LockHandle takeLock( String name, Duration maxValidity ) throws LockException {
		// Single attempt with no retry.
		Lock lock = this.tryTakeLock( name, maxValidity );

		if( lock == null ) {
			throw new LockException( name );
		}

		return new LockHandle( this.lockRepository, lock );
	}

	/**
	 * @deprecated Better to use methods explicitly taking Duration based arguments
	 */
	@Deprecated
	public LockHandle takeLock( String name, int validMs ) throws LockException {
		return this.takeLock( name, Duration.ofMillis( validMs ) );
	}
}
