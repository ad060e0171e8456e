// Stand-in for the fi.valnotia.utils library, which no registry serves: only the members this project calls.
package fi.valnotia.utils.arg;

import java.time.Instant;

/** An instant written as by {@link Instant#toString()}, such as 2024-01-31T12:00:00Z. */
public class InstantArg extends Arg<Instant> {

    public InstantArg(String name, Instant defaultValue) {
        super(name, defaultValue, false);
    }

    @Override
    protected Instant parse(String value) {
        return Instant.parse(value.trim());
    }
}
