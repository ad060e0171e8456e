package fi.valnotia.basics.spring.common.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotBlank;

/**
 * One version of a configuration entry; the newest row of a key is its value, and an inactive
 * newest row means the key is absent.
 */
@Entity
@Table(name = "configuration")
public class Configuration {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    @NotBlank
    @Column(name = "key")
    private String key;

    @Column(name = "value")
    private String value;

    /**
     * New rows are active unless they come from makeInactive.
     */
    @Column(name = "active")
    private boolean active = true;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * A new, unsaved and inactive version of the same key and value.
     */
    public Configuration makeInactive() {
        // The id is not copied, so saving the result adds a newer row marking the key absent. The
        // older row is left unchanged.
        Configuration result = new Configuration();
        result.key = key;
        result.value = value;
        result.active = false;
        return result;
    }
}
