// Stand-in for the fi.valnotia.utils library, which no registry serves: only the members this project calls.
package fi.valnotia.utils.attribute;

import java.util.Optional;

/**
 * An attribute that registers itself with the current context, which sets it again where the
 * context is restored and sets it to null when the context closes.
 */
public interface ContextRegistrableAttribute<T> {

    String name();

    Optional<T> get();

    void set(T value);

    Class<T> type();
}
