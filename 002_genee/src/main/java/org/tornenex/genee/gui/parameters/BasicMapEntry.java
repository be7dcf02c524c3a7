package org.tornenex.genee.gui.parameters;

import java.util.Map;

/**
 * A named value for combo boxes and option lists: the name is shown, the value is used.
 */
public class BasicMapEntry<T> implements Map.Entry<String, T> {

    private final String key;

    private final T value;

    public BasicMapEntry(String key, T value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public T getValue() {
        return value;
    }

    /**
     * The entry can not be changed.
     */
    public T setValue(T value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BasicMapEntry)) {
            return false;
        }
        BasicMapEntry<?> other = (BasicMapEntry<?>) obj;
        return (key == null ? other.key == null : key.equals(other.key))
                && (value == null ? other.value == null : value.equals(other.value));
    }

    @Override
    public int hashCode() {
        return (key == null ? 0 : key.hashCode()) * 31 + (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        return key;
    }
}
