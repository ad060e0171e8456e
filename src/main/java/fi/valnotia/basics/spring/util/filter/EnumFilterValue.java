/*
 * Stores an enum filter as its constant's name in a string-typed FilterValue.
 */
package fi.valnotia.basics.spring.util.filter;

public class EnumFilterValue<T extends Enum<T>> extends FilterValue<String> {
    public EnumFilterValue(T value, boolean isNull, boolean isInverted) {
        // When isNull is set, value.name() is not called, so value may be null.
        super(isNull ? null : value.name(), isNull, isInverted);
    }
}
