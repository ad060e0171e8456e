/*
 * Typed holder for a String filter value and its null and inversion flags.
 */
package fi.valnotia.basics.spring.util.filter;

public class StringFilterValue extends FilterValue<String> {
    public StringFilterValue(String value, boolean isNull, boolean isInverted) {
        super(value, isNull, isInverted);
    }
}
