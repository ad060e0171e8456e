/*
 * Maps one control_value row, a key with a string value that callers read and change through
 * setValue and then save.
 */
package fi.valnotia.basics.spring.common.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A named value that the application itself updates, such as the point a task has reached.
 */
@Entity
@Table(name = "control_value")
public class ControlValue {

    /**
     * Generated by the database on insert, so it stays 0 until the row is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    @Column(name = "key")
    private String key;

    @Column(name = "value")
    private String value;

    public ControlValue() {
        // For JPA
    }

    /**
     * Only the key is set, so the value is null until setValue is called.
     */
    public ControlValue(String key) {
        this.key = key;
    }

    public long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "ControlValue ["
                + "id=" + id
                + ", key=" + key
                + ", value=" + value
                + "]";
    }
}
