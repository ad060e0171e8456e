// Stand-in for the fi.valnotia.utils library, which no registry serves: only the members this project calls.
package fi.valnotia.utils.arg;

import fi.valnotia.utils.GzipUtils;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A named, typed argument of a task. An argument made without a default is required; the others
 * take their default, which may be null, when no value is given.
 */
public abstract class Arg<T> {

    private final String name;
    private final T defaultValue;
    private final boolean required;

    protected Arg(String name, T defaultValue, boolean required) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.required = required;
    }

    public String getName() {
        return name;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    public boolean isRequired() {
        return required;
    }

    /** The value type, such as "Long". */
    public String getType() {
        return getClass().getSimpleName().replaceFirst("Arg$", "");
    }

    /** The value in parsed values, or the default. */
    @SuppressWarnings("unchecked")
    public T get(Map<String, Object> values) {
        Object value = values.get(name);
        return value == null ? defaultValue : (T) value;
    }

    /** Parses and checks one value; throws IllegalArgumentException when it is not valid. */
    protected abstract T parse(String value);

    /** Parses the values of the given arguments; other values are left out. */
    public static Map<String, Object> parseStringValues(List<Arg<?>> args, Map<String, String> values) {
        Map<String, Object> results = new LinkedHashMap<>();
        for (Arg<?> arg : args) {
            String value = values.get(arg.getName());
            if (value != null) {
                try {
                    results.put(arg.getName(), arg.parse(value));
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException(String.format("Invalid value for %s (%s): %s", arg.getName(), value, e.getMessage()), e);
                }
            } else if (arg.isRequired()) {
                throw new IllegalArgumentException(String.format("Missing required argument %s", arg.getName()));
            } else if (arg.getDefaultValue() != null) {
                results.put(arg.getName(), arg.getDefaultValue());
            }
        }
        return results;
    }

    /** As {@link #parseStringValues}, with each value gzipped UTF-8. */
    public static Map<String, Object> parseZipValues(List<Arg<?>> args, Map<String, byte[]> values) {
        Map<String, String> strings = new LinkedHashMap<>();
        values.forEach((k, v) -> strings.put(k, GzipUtils.unzip(v, StandardCharsets.UTF_8)));
        return parseStringValues(args, strings);
    }
}
