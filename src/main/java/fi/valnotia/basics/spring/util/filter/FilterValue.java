/*
 * Holds one parsed filter: a value plus flags marking a null match and inversion.
 */
package fi.valnotia.basics.spring.util.filter;

public class FilterValue<T> {
    public static final String NULL_VALUE = "null";

    private final T value;
    private final boolean isNull;
    private final boolean isInverted;


    public FilterValue(T value, boolean isNull, boolean isInverted) {
        this.value = value;
        this.isNull = isNull;
        this.isInverted = isInverted;
    }

    public T getValue() {
        return value;
    }

    public boolean isNull() {
        return isNull;
    }

    public boolean isInverted() {
        return isInverted;
    }


    /**
     * Rebuilds the input form: inverted 5 gives "!5", inverted null gives "!null"; when isNull,
     * the stored value is ignored.
     */
    @Override
    public String toString() {
        return String.format("%s%s", isInverted ? "!" : "", isNull ? NULL_VALUE : value);
    }
}
