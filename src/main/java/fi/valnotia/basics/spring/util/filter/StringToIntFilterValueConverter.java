/*
 * Spring converter bean turning text such as "!42" or "null" into IntFilterValue through
 * FilterValueUtils.
 */
package fi.valnotia.basics.spring.util.filter;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class StringToIntFilterValueConverter implements Converter<String, IntFilterValue> {
    @Override
    public IntFilterValue convert(String source) {
        // Non-numeric text such as "!abc" makes Integer.parseInt throw NumberFormatException.
        FilterValue<Integer> result = FilterValueUtils.convertValue(source, Integer::parseInt);
        return new IntFilterValue(result.getValue(), result.isNull(), result.isInverted());
    }
}
