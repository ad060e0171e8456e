// Stand-in for the fi.valnotia.utils library, which no registry serves: only the members this project calls.
package fi.valnotia.utils.attribute;

import java.util.Optional;

import org.slf4j.MDC;

/** A value kept in the SLF4J MDC of the current thread. */
public class Slf4jMdcAttribute implements TypedAttribute<String> {

    private final String mdcKey;

    public Slf4jMdcAttribute(String mdcKey) {
        this.mdcKey = mdcKey;
    }

    @Override
    public Optional<String> get() {
        return Optional.ofNullable(MDC.get(mdcKey));
    }

    @Override
    public void set(String value) {
        if (value == null) {
            remove();
        } else {
            MDC.put(mdcKey, value);
        }
    }

    @Override
    public void remove() {
        MDC.remove(mdcKey);
    }
}
