// Stand-in for the fi.valnotia.utils library, which no registry serves: only the members this project calls.
package fi.valnotia.utils.attribute;

import java.util.Optional;

/** A named value kept somewhere outside its callers. */
public interface TypedAttribute<T> {

    Optional<T> get();

    void set(T value);

    void remove();
}
