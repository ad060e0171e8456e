// Stand-in for the fi.valnotia.utils library, which no registry serves: only the members this project calls.
package fi.valnotia.utils.collection;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/** A cache whose entries expire after a maximum age; a loader may call {@link #cleanup()}. */
public class ExpiringMap<K, V> {

    private record Entry<V>(V value, long expiresAt) {
    }

    private final long maxAgeNanos;
    private final Map<K, Entry<V>> entries = new HashMap<>();

    public ExpiringMap(Duration maxAge) {
        this.maxAgeNanos = maxAge.toNanos();
    }

    /** The live value, or the loaded one, which is kept unless it is null. */
    public synchronized V getOrLoad(K key, Supplier<V> loader) {
        Entry<V> entry = entries.get(key);
        if (entry != null && entry.expiresAt() - System.nanoTime() > 0) {
            return entry.value();
        }
        V value = loader.get();
        if (value == null) {
            entries.remove(key);
        } else {
            entries.put(key, new Entry<>(value, System.nanoTime() + maxAgeNanos));
        }
        return value;
    }

    /** Drops the expired entries. */
    public synchronized void cleanup() {
        long now = System.nanoTime();
        entries.values().removeIf(e -> e.expiresAt() - now <= 0);
    }
}
