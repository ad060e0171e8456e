package fi.valnotia.basics.spring.common.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A named counter kept in a table; nextValue is the value that the next caller gets.
 */
@Entity
@Table(name = "sequence")
public class Sequence {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    /**
     * Unique, so one counter name never has two rows.
     */
    @Column(name = "name", unique = true)
    private String name;

    @Column(name = "next_value")
    private long nextValue;

    public Sequence() {
        // For JPA
    }

    /**
     * nextValue is the first value handed out.
     */
    public Sequence(String name, long nextValue) {
        this.name = name;
        this.nextValue = nextValue;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getNextValue() {
        return nextValue;
    }

    /**
     * Returns the current value and moves the counter on by one; the change is written when the
     * caller's transaction commits.
     */
    @JsonIgnore
    public long getAndIncrement() {
        // Post-increment: with nextValue 5, this returns 5 and leaves 6.
        return nextValue++;
    }

    @Override
    public String toString() {
        return "Sequence ["
                + "id=" + id
                + ", name=" + name
                + ", nextValue=" + nextValue
                + "]";
    }
}
