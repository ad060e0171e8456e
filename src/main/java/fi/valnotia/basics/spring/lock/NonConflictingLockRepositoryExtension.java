package fi.valnotia.basics.spring.lock;

import fi.valnotia.basics.spring.lock.entity.Lock;

/**
 * Lets a lock be inserted without an error when the name is already taken.
 */
public interface NonConflictingLockRepositoryExtension {
	/**
	 * If successfully takes lock, returns lock object. Otherwise returns null.
	 *
	 * If lock is already existing in db, method returns null.
	 */
	public Lock saveAndFlushSilentlySkipOnConflict( Lock lock );
}
