/*
 * Pairs a taken Lock with its repository so that closing the handle, for example in
 * try-with-resources, deletes the lock row in its own transaction.
 */
package fi.valnotia.basics.spring.lock;

import fi.valnotia.basics.spring.lock.entity.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockHandle implements AutoCloseable {
	private static final Logger LOG = LoggerFactory.getLogger( LockHandle.class );
	private final LockRepository lockRepository;

	private final Lock lock;

	LockHandle( LockRepository lockRepository, Lock lock ) {
		this.lockRepository = lockRepository;
		this.lock = lock;
	}

	public boolean isValid() {
		return this.lock.isValid();
	}

	@Override
	public void close() {
		// Zero deleted rows means the row was already gone, which is what happens when
		// checkIfValidLockExists removes it after it stopped being valid.
		if( this.lockRepository.deleteById( this.lock.getId() ) == 0 )
			LOG.error( "Lock timed out before ready: {}", this.lock );
	}
}
