// Stand-in for the fi.valnotia.utils library, which no registry serves: only the members this project calls.
package fi.valnotia.utils;

import fi.valnotia.utils.attribute.ContextRegistrableAttribute;

import java.util.AbstractMap.SimpleEntry;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * A per-thread context of named values. A context captured with {@link #getContext()} can be
 * restored on another thread with {@link #ensureContext(Context)}; registered attributes are then
 * set again on that thread, and closing a context undoes them on the closing thread.
 */
public final class ContextUtils {

    private static final ThreadLocal<Context> CURRENT = new ThreadLocal<>();

    private ContextUtils() {
    }

    /** The values of one context; opaque to callers. */
    public static final class Context {
        private final Map<String, Object> values = new ConcurrentHashMap<>();
        private final Map<String, Map.Entry<ContextRegistrableAttribute<?>, Object>> registered = new ConcurrentHashMap<>();
    }

    /** Closes or leaves a context; throws nothing checked. */
    public interface ContextCloser extends AutoCloseable {
        @Override
        void close();
    }

    public static boolean withinContext() {
        return CURRENT.get() != null;
    }

    /** The current context, or null outside one. */
    public static Context getContext() {
        return CURRENT.get();
    }

    /** Opens a new context, or returns null when one is already open. */
    public static ContextCloser ensureContext() {
        return withinContext() ? null : enter(new Context());
    }

    /**
     * Makes the given context current on this thread; null opens a new one when none is open, and
     * the current context gives null.
     */
    public static ContextCloser ensureContext(Context context) {
        if (context == null) {
            return ensureContext();
        }
        return CURRENT.get() == context ? null : enter(context);
    }

    private static ContextCloser enter(Context context) {
        Context previous = CURRENT.get();
        CURRENT.set(context);
        apply(context);
        return () -> {
            context.registered.values().forEach(e -> e.getKey().set(null));
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
                apply(previous);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static void apply(Context context) {
        context.registered.values().forEach(e -> ((ContextRegistrableAttribute<Object>) e.getKey()).set(e.getValue()));
    }

    /** Records the attribute's current value, so that closing the context undoes it. */
    public static void register(ContextRegistrableAttribute<?> attribute) {
        Context context = CURRENT.get();
        if (context != null) {
            context.registered.put(attribute.name(), new SimpleEntry<>(attribute, attribute.get().orElse(null)));
        }
    }

    /** Outside a context, or when it is null, the supplied value is returned without being kept. */
    public static <T> T computeIfAbsent(String key, Class<T> type, Supplier<T> supplier) {
        Context context = CURRENT.get();
        if (context == null) {
            return supplier.get();
        }
        Object value = context.values.get(key);
        if (value == null) {
            value = supplier.get();
            if (value == null) {
                return null;
            }
            Object existing = context.values.putIfAbsent(key, value);
            value = existing != null ? existing : value;
        }
        return type.cast(value);
    }

    public static void remove(String key) {
        Context context = CURRENT.get();
        if (context != null) {
            context.values.remove(key);
        }
    }
}
