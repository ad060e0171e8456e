// Stand-in for the fi.valnotia.utils library, which no registry serves: only the members this project calls.
package fi.valnotia.utils.arg;

public class LongArg extends NumberArg<Long> {

    /** A required argument. */
    public LongArg(String name, Long min, Long max) {
        super(name, min, max, null, true);
    }

    public LongArg(String name, Long min, Long max, Long defaultValue) {
        super(name, min, max, defaultValue, false);
    }

    @Override
    protected Long parseNumber(String value) {
        return Long.valueOf(value);
    }
}
