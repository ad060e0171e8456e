/*
 * Typed holder for a Double filter value, adding nothing beyond FilterValue's value and flags.
 */
package fi.valnotia.basics.spring.util.filter;

public class DoubleFilterValue extends FilterValue<Double> {
    public DoubleFilterValue(Double value, boolean isNull, boolean isInverted) {
        super(value, isNull, isInverted);
    }
}
