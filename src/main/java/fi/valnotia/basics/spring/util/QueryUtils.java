package fi.valnotia.basics.spring.util;

import fi.valnotia.basics.spring.util.filter.FilterValue;
import fi.valnotia.utils.OptionalUtils;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class QueryUtils {

    private QueryUtils() {
    }

    /**
     * Equality predicate for given property and value.
     *
     * @param cb
     * @param path
     * @param value
     * @return predicate if the value is not null
     */
    public static <T> Optional<Predicate> equal(CriteriaBuilder cb, Path<?> path, T value) {
        return Optional.ofNullable(value).map(v -> cb.equal(path, v));
    }

    /**
     * Equality predicate for given property and FilterValue.
     *
     * @param cb        criteria builder
     * @param path      path
     * @param value     filter value
     * @return predicate if the filter value is not null
     */
    public static <T> Optional<Predicate> equal(CriteriaBuilder cb, Path<?> path, FilterValue<T> value) {
        // A null filter means no condition, so the caller leaves this property unfiltered.
        if (value == null) {
            return Optional.empty();
        }
        Predicate predicate = value.isNull() ? cb.isNull(path) : cb.equal(path, value.getValue());
        if (value.isInverted()) {
            predicate = cb.not(predicate);
            if (!value.isNull()) {
                // In SQL a comparison with NULL is never true, so rows where the column is null
                // are added back explicitly for an inverted value.
                predicate = cb.or(predicate, cb.isNull(path));
            }
        }
        return Optional.of(predicate);
    }

    /**
     * Between (inclusive) predicate for given number range.
     *
     * @param cb
     * @param path
     * @param range
     * @return
     */
    public static Optional<Predicate> between(CriteriaBuilder cb, Path<Integer> path, RangeI range) {
        // Either end may be null; with neither end set the result is empty, with one it is just
        // that bound.
        return OptionalUtils
                .stream(Optional.ofNullable(range.getMin()).map(v -> cb.greaterThanOrEqualTo(path, v)),
                        Optional.ofNullable(range.getMax()).map(v -> cb.lessThanOrEqualTo(path, v)))
                .reduce(cb::and);
    }

    /**
     * Between predicate for given (localdatetime) range.
     *
     * @param cb
     * @param path
     * @param range
     * @return
     */
    public static Optional<Predicate> between(CriteriaBuilder cb, Path<LocalDateTime> path, RangeT range) {
        return OptionalUtils
                .stream(Optional.ofNullable(range.getMin()).map(v -> cb.greaterThanOrEqualTo(path, v)),
                        Optional.ofNullable(range.getMax()).map(v -> cb.lessThanOrEqualTo(path, v)))
                .reduce(cb::and);
    }

    /**
     * Between predicate for given double range.
     *
     * @param cb
     * @param path
     * @param range
     * @return
     */
    public static Optional<Predicate> between(CriteriaBuilder cb, Path<Double> path, RangeD range) {
        return OptionalUtils
                .stream(Optional.ofNullable(range.getMin()).map(v -> cb.greaterThanOrEqualTo(path, v)),
                        Optional.ofNullable(range.getMax()).map(v -> cb.lessThanOrEqualTo(path, v)))
                .reduce(cb::and);
    }

    /**
     * Substring match predicate for given string property and value.
     *
     * @param cb
     * @param path
     * @param value
     * @return
     */
    public static Optional<Predicate> like(CriteriaBuilder cb, Path<String> path, String value) {
        return Optional.ofNullable(value).map(v -> cb.like(path, "%" + v + "%"));
    }

    /**
     * Case-insensitive substring match predicate for given string property and value.
     *
     * @param cb
     * @param path
     * @param value
     * @return
     */
    public static Optional<Predicate> ilike(CriteriaBuilder cb, Path<String> path, String value) {
        // Only the column is lowered in SQL; the value is lowered in Java, so both sides compare
        // in lower case.
        return Optional.ofNullable(value).map(v -> cb.like(cb.lower(path), "%" + v.toLowerCase() + "%"));
    }

    /**
     * Selects rows where fields value is one of the given values. Supports "NOT (IN)".
     *
     * @param cb    criteria builder
     * @param path  path
     * @param list  list of filter values
     * @return predicate
     */
    public static <T> Optional<Predicate> in(CriteriaBuilder cb, Path<T> path,
            Collection<? extends FilterValue<T>> list) {
        if (list == null || list.isEmpty()) {
            return Optional.empty();
        }
        List<Predicate> direct = list.stream().filter(fv -> !fv.isInverted()).map(fv -> equal(cb, path, fv)).
                filter(Optional::isPresent).map(Optional::get).toList();
        List<Predicate> inverted = list.stream().filter(FilterValue::isInverted).map(fv -> equal(cb, path, fv)).
                filter(Optional::isPresent).map(Optional::get).toList();
        // Direct values are combined with OR and inverted ones with AND, e.g. [a, b, not c] gives
        // (x = a OR x = b) AND NOT x = c.
        if (!direct.isEmpty() && !inverted.isEmpty()) {
            return Optional.of(cb.and(cb.or(direct.toArray(Predicate[]::new)),
                    cb.and(inverted.toArray(Predicate[]::new))));
        }
        return direct.isEmpty() ? Optional.of(cb.and(inverted.toArray(Predicate[]::new))) : Optional.of(
                cb.or(direct.toArray(Predicate[]::new)));
    }

}
