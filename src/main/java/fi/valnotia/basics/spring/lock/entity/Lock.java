/*
 * Maps one lock row by its unique name. The constructor stamps the time the lock is taken and its
 * end time from the current clock, and isValid compares that end time with the clock at the time
 * of the call.
 */
package fi.valnotia.basics.spring.lock.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

/**
 * A named lock that is held until its row is deleted or it passes valid_until; both times are
 * epoch milliseconds.
 */
@Entity
@Table(name = "lock")
public class Lock {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	@Column(name = "name", unique = true, nullable = false)
	private String name;

	@Column(name = "lock_taken", nullable = false)
	private long lockTaken;

	@Column(name = "valid_until", nullable = false)
	private long validUntil;

	protected Lock() {
		// For JPA
	}

	/**
	 * For example, taken at 1000 with maxValidityMs 30000 gives validUntil 31000. A maxValidityMs
	 * large enough to overflow the long sum wraps to a negative validUntil, so the lock is invalid
	 * at once.
	 */
	public Lock( String name, long maxValidityMs ) {
		this.name = name;
		this.lockTaken = System.currentTimeMillis();
		this.validUntil = this.lockTaken + maxValidityMs;
	}

	public long getId() {
		return id;
	}

	/**
	 * Lets a caller give an unsaved lock the id of an existing row.
	 */
	public void setId( long id ) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public Instant getLockTaken() {
		return Instant.ofEpochMilli( lockTaken );
	}

	public Instant getValidUntil() {
		return Instant.ofEpochMilli( validUntil );
	}

	/**
	 * The comparison is strict, so at exactly validUntil the lock is no longer valid.
	 */
	public boolean isValid() {
		return System.currentTimeMillis() < validUntil;
	}

	@Override
	public String toString() {
		return String.format( "%s (%s) taken %s, valid until %s", name, id, getLockTaken(), getValidUntil() );
	}
}
