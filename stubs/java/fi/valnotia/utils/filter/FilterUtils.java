// Stand-in for the fi.valnotia.utils library, which no registry serves: only the members this project calls.
package fi.valnotia.utils.filter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Parses filters such as {@code "Country=FI|SE;Type!=Test"}: entries separated by ";" or line
 * breaks, each a name and a regular expression that the whole value must match ({@code =}) or must
 * not match ({@code !=}). A missing value passes only a {@code !=} filter.
 */
public final class FilterUtils {

    private FilterUtils() {
    }

    public interface Filter {
        boolean passes(Object value);
    }

    /** Null or blank gives no filters. */
    public static Map<String, Filter> parseFilters(String filters) {
        Map<String, Filter> results = new LinkedHashMap<>();
        if (filters == null) {
            return results;
        }
        for (String entry : filters.split("[;\\r\\n]+")) {
            int eq = entry.indexOf('=');
            if (entry.isBlank()) {
                continue;
            }
            if (eq <= 0) {
                throw new IllegalArgumentException("Invalid filter: " + entry);
            }
            boolean negated = entry.charAt(eq - 1) == '!';
            String name = entry.substring(0, negated ? eq - 1 : eq).trim();
            Pattern pattern = Pattern.compile(entry.substring(eq + 1).trim());
            results.put(name, value -> value == null ? negated : pattern.matcher(value.toString()).matches() != negated);
        }
        return results;
    }
}
