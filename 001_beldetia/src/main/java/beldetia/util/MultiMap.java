package beldetia.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map from each key to a list of values. Subclasses may decide where a new value goes in its
 * key's list by overriding {@link #addValue}.
 */
public class MultiMap<K, V> {

    private final Map<K, List<V>> map = new LinkedHashMap<K, List<V>>();

    public void put(K key, V value) {
        List<V> values = map.get(key);
        if (values == null) {
            values = new ArrayList<V>();
            map.put(key, values);
        }
        addValue(value, values);
    }

    /**
     * Adds the value to its key's list; this appends it.
     */
    protected void addValue(V value, List<V> values) {
        values.add(value);
    }

    /**
     * The values of the key, or null if it has none.
     */
    public List<V> get(K key) {
        return map.get(key);
    }

    /**
     * Removes one value from the key's list; a key left without values is removed.
     */
    public void delete(K key, V value) {
        List<V> values = map.get(key);
        if (values != null) {
            values.remove(value);
            if (values.isEmpty()) {
                map.remove(key);
            }
        }
    }

    public Set<K> keySet() {
        return map.keySet();
    }
}
