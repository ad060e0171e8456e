// Stand-in for the fi.valnotia.utils library, which no registry serves: only the members this project calls.
package fi.valnotia.utils;

public final class NullSafetyUtils {

    private NullSafetyUtils() {
    }

    public static <T> T denull(T value, T fallback) {
        return value != null ? value : fallback;
    }
}
