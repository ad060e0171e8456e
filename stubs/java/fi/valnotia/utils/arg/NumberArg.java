// Stand-in for the fi.valnotia.utils library, which no registry serves: only the members this project calls.
package fi.valnotia.utils.arg;

/** A numeric argument with an optional minimum and maximum. */
abstract class NumberArg<T extends Number & Comparable<T>> extends Arg<T> {

    private final T min;
    private final T max;

    NumberArg(String name, T min, T max, T defaultValue, boolean required) {
        super(name, defaultValue, required);
        this.min = min;
        this.max = max;
    }

    public T getMin() {
        return min;
    }

    public T getMax() {
        return max;
    }

    protected abstract T parseNumber(String value);

    @Override
    protected T parse(String value) {
        T result = parseNumber(value.trim());
        if (min != null && result.compareTo(min) < 0) {
            throw new IllegalArgumentException("less than the minimum " + min);
        }
        if (max != null && result.compareTo(max) > 0) {
            throw new IllegalArgumentException("more than the maximum " + max);
        }
        return result;
    }
}
