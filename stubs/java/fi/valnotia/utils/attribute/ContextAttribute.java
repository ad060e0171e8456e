// Stand-in for the fi.valnotia.utils library, which no registry serves: only the members this project calls.
package fi.valnotia.utils.attribute;

import fi.valnotia.utils.ContextUtils;

import java.util.Optional;
import java.util.function.Supplier;

/** A value kept in the current context; empty outside a context, where setting it does nothing. */
public class ContextAttribute<T> implements TypedAttribute<T> {

    private final String name;
    private final Class<T> type;

    public ContextAttribute(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public String name() {
        return name;
    }

    @Override
    public Optional<T> get() {
        return Optional.ofNullable(ContextUtils.computeIfAbsent(name, type, () -> null));
    }

    @Override
    public void set(T value) {
        ContextUtils.remove(name);
        if (value != null) {
            ContextUtils.computeIfAbsent(name, type, () -> value);
        }
    }

    @Override
    public void remove() {
        ContextUtils.remove(name);
    }

    /** The kept value, or the supplied one, which is kept when within a context. */
    public T computeIfAbsent(Supplier<T> supplier) {
        return ContextUtils.computeIfAbsent(name, type, supplier);
    }
}
