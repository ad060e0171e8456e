/*
 * Stores named control values as strings and converts them to and from lists, booleans, numbers
 * and dates. Getters fetch the row for a key and convert its value through the shared map helper.
 * They return empty on a missing row or a failed conversion. Setters turn each type into a string
 * and funnel into setValue(String, String), which writes the key's row in place. No active flag is
 * checked, and reads run read-only while setters get a writable transaction.
 */
package fi.valnotia.basics.spring.common;

import fi.valnotia.basics.spring.common.entity.ControlValue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(propagation = Propagation.REQUIRED, readOnly = true)
public interface ControlValueRepository extends JpaRepository<ControlValue, Long> {

    Logger LOG = LoggerFactory.getLogger(ControlValueRepository.class);

    /**
     * Returns null when no row has the key; the getters turn that into empty, and setValue turns
     * it into a new row.
     */
    ControlValue findByKeyOrderByIdDesc(String key);

    default Optional<String> getString(String key) {
        return Optional.ofNullable(findByKeyOrderByIdDesc(key))
                .flatMap(c -> map(String.class, c, Object::toString));
    }

    /**
     * Mirrors the list setter: ["a", "b"] is stored as "a, b" and read back by splitting on commas
     * and trimming, giving [a, b]. Blank elements do not survive the round trip.
     */
    default List<String> getList(String key) {
        return getString(key)
                .map(s -> s.split(","))
                .map(Arrays::asList)
                .orElse(Collections.emptyList())
                .stream()
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
    }

    default Optional<Boolean> getBoolean(String key) {
        return Optional.ofNullable(findByKeyOrderByIdDesc(key))
                .flatMap(c -> map(Boolean.class, c, ControlValueRepository::mapToBoolean));
    }

    /**
     * Accepts only true or false, in any letter case. Other text throws, and map reports it as a
     * warning and returns empty.
     */
    private static Boolean mapToBoolean(String value) {
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        throw new IllegalArgumentException("invalid boolean");
    }

    default Optional<Integer> getInteger(String key) {
        return Optional.ofNullable(findByKeyOrderByIdDesc(key))
                .flatMap(c -> map(Integer.class, c, Integer::parseInt));
    }

    default Optional<Long> getLong(String key) {
        return Optional.ofNullable(findByKeyOrderByIdDesc(key))
                .flatMap(c -> map(Long.class, c, Long::parseLong));
    }

    default Optional<LocalDate> getLocalDate(String key) {
        return Optional.ofNullable(findByKeyOrderByIdDesc(key))
                .flatMap(c -> map(LocalDate.class, c, LocalDate::parse));
    }

    default Optional<LocalDateTime> getLocalDateTime(String key) {
        return Optional.ofNullable(findByKeyOrderByIdDesc(key))
                .flatMap(c -> map(LocalDateTime.class, c, LocalDateTime::parse));
    }

    /**
     * Overrides the interface's read-only setting so the write can commit; it joins the caller's
     * transaction if one exists.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    default void setValue(String key, String value) {
        // Reuses the existing row when the key is present, so repeated calls update one row
        // instead of adding new ones.
        ControlValue controlValue = findByKeyOrderByIdDesc(key);
        if (controlValue == null) {
            controlValue = new ControlValue(key);
        }
        controlValue.setValue(value);
        saveAndFlush(controlValue);
    }

    @Transactional(propagation = Propagation.REQUIRED)
    default void setValue(String key, List<String> value) {
        // Elements are joined with ", ", and getList trims those spaces away again on read.
        setValue(key, value.stream().collect(Collectors.joining(", ")));
    }

    @Transactional(propagation = Propagation.REQUIRED)
    default void setValue(String key, boolean value) {
        setValue(key, Boolean.toString(value));
    }

    @Transactional(propagation = Propagation.REQUIRED)
    default void setValue(String key, int value) {
        setValue(key, Integer.toString(value));
    }

    @Transactional(propagation = Propagation.REQUIRED)
    default void setValue(String key, long value) {
        setValue(key, Long.toString(value));
    }

    /**
     * A null date throws a NullPointerException on toString before anything is written.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    default void setValue(String key, LocalDate value) {
        setValue(key, value.toString());
    }

    @Transactional(propagation = Propagation.REQUIRED)
    default void setValue(String key, LocalDateTime value) {
        setValue(key, value.toString());
    }

    /**
     * Any Exception from the mapper is logged with the raw value and key and becomes empty. This
     * includes the NullPointerException that a null stored value causes in getString.
     */
    private static <T> Optional<T> map(Class<T> clazz, ControlValue controlValue, ValueMapper<T> mapper) {
        try {
            return Optional.ofNullable(mapper.apply(controlValue.getValue()));
        } catch (Exception e) {
            LOG.warn("Control value {} for key {} could not be mapped to {}: {}",
                    controlValue.getValue(), controlValue.getKey(), clazz.getSimpleName(), e.getMessage());
            return Optional.empty();
        }
    }

    interface ValueMapper<T> {
        T apply(String value) throws Exception;
    }
}
