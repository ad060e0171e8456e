/*
 * Checked exception thrown when a named lock cannot be taken, carrying the name in its message.
 */
package fi.valnotia.basics.spring.lock;

public class LockException extends Exception {
	private static final long serialVersionUID = 1L;

	public LockException(String name) {
		super( "Failed to take lock " + name + ": already taken" );
	}
}
