package beldetia.struc;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named properties of a molecule (SDF data fields and the like), kept in insertion order.
 * Values are strings or other objects.
 */
public class MPropertyContainer implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();

    /**
     * Sets a property; a null value removes it.
     */
    public void set(String key, Object value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    public void setObject(String key, Object value) {
        set(key, value);
    }

    public void setString(String key, String value) {
        set(key, value);
    }

    public Object getObject(String key) {
        return map.get(key);
    }

    public Object get(String key) {
        return map.get(key);
    }

    /**
     * Returns the value as a string: null if absent, else its string form.
     */
    public String getString(String key) {
        Object o = map.get(key);
        return o == null ? null : o.toString();
    }

    public String[] getKeys() {
        return map.keySet().toArray(new String[map.size()]);
    }

    public boolean containsKey(String key) {
        return map.containsKey(key);
    }

    public int size() {
        return map.size();
    }

    public String getKey(int i) {
        int k = 0;
        for (String s : map.keySet()) {
            if (k++ == i) {
                return s;
            }
        }
        return null;
    }

    public void remove(String key) {
        map.remove(key);
    }

    public void clear() {
        map.clear();
    }

    public Map<String, Object> getPropertyMap() {
        return map;
    }

    /**
     * Copies all properties into another container.
     */
    public void copyTo(MPropertyContainer other) {
        other.map.putAll(map);
    }

    @Override
    public MPropertyContainer clone() {
        MPropertyContainer c = new MPropertyContainer();
        c.map.putAll(map);
        return c;
    }
}
