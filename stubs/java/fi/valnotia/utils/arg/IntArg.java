// Stand-in for the fi.valnotia.utils library, which no registry serves: only the members this project calls.
package fi.valnotia.utils.arg;

public class IntArg extends NumberArg<Integer> {

    public IntArg(String name, Integer defaultValue) {
        this(name, null, null, defaultValue);
    }

    public IntArg(String name, Integer min, Integer max, Integer defaultValue) {
        super(name, min, max, defaultValue, false);
    }

    @Override
    protected Integer parseNumber(String value) {
        return Integer.valueOf(value);
    }
}
