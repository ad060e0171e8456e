/*
 * Parses filter strings into FilterValue: strip an optional leading "!", detect the null keyword,
 * then convert the rest.
 */
package fi.valnotia.basics.spring.util.filter;

import java.util.function.Function;

public class FilterValueUtils {
    public static <T> FilterValue<T> convertValue(String value, Function<String, T> valueConverter) {
        // Absent input yields no FilterValue at all, not a null-flagged one.
        if (value == null) return null;

        boolean isInverted = isInverted(value);
        String sourceValue = isInverted ? value.substring(1) : value;
        // The null check runs after stripping, so "!NULL" means inverted null; the match ignores
        // case.
        boolean isNull = isNull(sourceValue);
        T result = isNull ? null : valueConverter.apply(sourceValue);
        return new FilterValue<>(result, isNull, isInverted);
    }

    public static boolean isNull(String source) {
        return FilterValue.NULL_VALUE.equalsIgnoreCase(source);
    }

    public static boolean isInverted(String source) {
        // A lone "!" is not inverted and reaches the converter as is.
        return source.length() > 1 && source.startsWith("!");
    }

    public static <T extends Enum<T>> T getEnumValue(Class<T> enumClass, String value) {
        if (value == null) return null;

        // Unknown names make Enum.valueOf throw IllegalArgumentException; matching is
        // case-sensitive.
        return Enum.valueOf(enumClass, value);
    }
}
