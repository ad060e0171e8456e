/*
 * Typed holder for an Integer filter value and its null and inversion flags.
 */
package fi.valnotia.basics.spring.util.filter;

public class IntFilterValue extends FilterValue<Integer> {
    public IntFilterValue(Integer value, boolean isNull, boolean isInverted) {
        super(value, isNull, isInverted);
    }
}
