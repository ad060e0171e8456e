/*
 * Spring converter bean turning text into StringFilterValue, keeping the remainder after parsing
 * unchanged.
 */
package fi.valnotia.basics.spring.util.filter;

import java.util.function.Function;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class StringToStringFilterValueConverter implements Converter<String, StringFilterValue> {
    @Override
    public StringFilterValue convert(String source) {
        // Identity keeps the stripped text: "!abc" gives value "abc" inverted, while "null" gives
        // a null value with isNull set.
        FilterValue<String> result = FilterValueUtils.convertValue(source, Function.identity());
        return new StringFilterValue(result.getValue(), result.isNull(), result.isInverted());
    }
}
