// Stand-in for the fi.valnotia.utils library, which no registry serves: only the members this project calls.
package fi.valnotia.utils;

import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Stream;

public final class OptionalUtils {

    private OptionalUtils() {
    }

    /** The present values, in order. */
    @SafeVarargs
    public static <T> Stream<T> stream(Optional<? extends T>... optionals) {
        return Arrays.stream(optionals).flatMap(Optional::stream);
    }
}
