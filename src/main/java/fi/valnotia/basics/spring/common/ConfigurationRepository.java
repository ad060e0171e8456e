/*
 * Reads typed configuration values from a table where the row with the highest id for a key is
 * that key's current version. Each typed getter fetches that latest row and passes it to the
 * shared map helper. The helper returns empty when the row is inactive or when its string cannot
 * be converted, and logs a warning in the latter case. findAllActive supplies the paged listing.
 * Methods run in a read-only transaction, joining one the caller already has.
 */
package fi.valnotia.basics.spring.common;

import fi.valnotia.basics.spring.common.entity.Configuration;

import java.net.URI;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(propagation = Propagation.REQUIRED, readOnly = true)
public interface ConfigurationRepository extends JpaRepository<Configuration, Long> {

    Logger LOG = LoggerFactory.getLogger(ConfigurationRepository.class);

    /**
     * Derived query that returns the newest row for the key, or null when the key was never
     * stored. Every getter wraps this null in Optional.
     */
    Configuration findFirstByKeyOrderByIdDesc(String key);

    // Only the latest version of each key, and only if that version is active
    @Query("SELECT c FROM Configuration c WHERE\n" +
            "  c.active = true AND\n" +
            "  c.id = (SELECT max(c2.id) FROM Configuration c2 WHERE c2.key = c.key)\n" +
            "ORDER BY\n" +
            "  c.key ASC")
    Page<Configuration> findAllActive(Pageable pageable);

    /**
     * Object::toString on a null stored value throws inside map, which catches the exception. A
     * null value therefore reads as empty rather than as null.
     */
    default Optional<String> getString(String key) {
        return Optional.ofNullable(findFirstByKeyOrderByIdDesc(key))
                .flatMap(c -> map(String.class, c, Object::toString));
    }

    /**
     * Splits on commas, trims each part and drops blanks, so "a, b,,c " gives [a, b, c]. A
     * missing, inactive or unconvertible value gives an empty list.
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
        return Optional.ofNullable(findFirstByKeyOrderByIdDesc(key))
                .flatMap(c -> map(Boolean.class, c, ConfigurationRepository::mapToBoolean));
    }

    /**
     * Accepts only true or false, in any letter case. Anything else, such as "yes" or "1", throws,
     * and map turns that into empty plus a warning.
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
        return Optional.ofNullable(findFirstByKeyOrderByIdDesc(key))
                .flatMap(c -> map(Integer.class, c, Integer::parseInt));
    }

    default Optional<Long> getLong(String key) {
        return Optional.ofNullable(findFirstByKeyOrderByIdDesc(key))
                .flatMap(c -> map(Long.class, c, Long::parseLong));
    }

    default Optional<URI> getUri(String key) {
        return Optional.ofNullable(findFirstByKeyOrderByIdDesc(key))
                .flatMap(c -> map(URI.class, c, URI::new));
    }

    /**
     * Goes through URI.create, so a syntax error or a relative reference fails inside the mapper
     * and is logged instead of propagating.
     */
    default Optional<URL> getUrl(String key) {
        return Optional.ofNullable(findFirstByKeyOrderByIdDesc(key))
                .flatMap(c -> map(URL.class, c, s -> URI.create(s).toURL()));
    }

    default Optional<LocalDate> getLocalDate(String key) {
        return Optional.ofNullable(findFirstByKeyOrderByIdDesc(key))
                .flatMap(c -> map(LocalDate.class, c, LocalDate::parse));
    }

    default Optional<LocalDateTime> getLocalDateTime(String key) {
        return Optional.ofNullable(findFirstByKeyOrderByIdDesc(key))
                .flatMap(c -> map(LocalDateTime.class, c, LocalDateTime::parse));
    }

    /**
     * An inactive latest row hides the key entirely, even when an older row for the same key is
     * active. Conversion failures of any Exception type are caught here and logged with the raw
     * value, the key and the target type.
     */
    private static <T> Optional<T> map(Class<T> clazz, Configuration configuration, ValueMapper<T> mapper) {
        if (!configuration.isActive()) {
            return Optional.empty();
        }
        try {
            return Optional.ofNullable(mapper.apply(configuration.getValue()));
        } catch (Exception e) {
            LOG.warn("CONFIGURATION value {} for key {} could not be mapped to {}: {}",
                    configuration.getValue(), configuration.getKey(), clazz.getSimpleName(), e.getMessage());
            return Optional.empty();
        }
    }

    interface ValueMapper<T> {
        T apply(String value) throws Exception;
    }
}
