// Stand-in for the fi.valnotia.utils library, which no registry serves: only the members this project calls.
package fi.valnotia.utils.collection;

import java.util.LinkedHashMap;
import java.util.Map;

/** A map that drops its eldest entry, by insertion or by access, past its maximum size. */
public class BoundedLinkedHashMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    public enum Order { INSERTION, ACCESS }

    private final int max;

    public BoundedLinkedHashMap(int max) {
        this(max, Order.INSERTION);
    }

    public BoundedLinkedHashMap(int max, Order order) {
        super(16, 0.75f, order == Order.ACCESS);
        this.max = max;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > max;
    }
}
