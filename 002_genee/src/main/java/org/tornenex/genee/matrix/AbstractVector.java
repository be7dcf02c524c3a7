package org.tornenex.genee.matrix;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds a vector's name, element class, comparator and properties; subclasses store the values.
 * The comparator starts as the default comparator of the element class.
 */
public abstract class AbstractVector implements Vector {
    private String name;
    private Class<?> columnClass;
    private Comparator<Object> comparator;
    private Map<Object, Object> properties = new HashMap<Object, Object>();

    @SuppressWarnings("unchecked")
    public AbstractVector(String name, Class<?> columnClass) {
        this.name = name;
        this.columnClass = columnClass;
        this.comparator = columnClass != null ? VectorUtil.getDefaultComparator(columnClass) : null;
    }

    public Class<?> getColumnClass() {
        return columnClass;
    }

    public Comparator<Object> getComparator() {
        return comparator;
    }

    public String getName() {
        return name;
    }

    public Collection<Object> getPropertyKeys() {
        return properties.keySet();
    }

    public Object getProperty(Object key) {
        return properties.get(key);
    }

    public void removeProperty(Object key) {
        properties.remove(key);
    }

    /**
     * The comparator follows the new class.
     */
    @SuppressWarnings("unchecked")
    public void setColumnClass(Class<?> columnClass) {
        this.columnClass = columnClass;
        this.comparator = VectorUtil.getDefaultComparator(columnClass);
    }

    public void setComparator(Comparator<Object> comparator) {
        this.comparator = comparator;
    }

    public void setProperty(Object key, Object value) {
        properties.put(key, value);
    }

    public String toString() {
        return name;
    }
}
