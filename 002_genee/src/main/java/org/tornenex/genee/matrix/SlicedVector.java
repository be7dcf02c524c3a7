package org.tornenex.genee.matrix;

import java.util.Collection;
import java.util.Comparator;

/**
 * Position i reads and writes element indices[i] of the wrapped vector. Name, class, comparator and
 * properties are those of the wrapped vector.
 */
public class SlicedVector implements Vector {
    private Vector vector;
    private int[] indices;

    public SlicedVector(Vector vector, int[] indices) {
        this.vector = vector;
        this.indices = indices;
    }

    public Class<?> getColumnClass() {
        return vector.getColumnClass();
    }

    public Comparator<Object> getComparator() {
        return vector.getComparator();
    }

    public String getName() {
        return vector.getName();
    }

    public Collection<Object> getPropertyKeys() {
        return vector.getPropertyKeys();
    }

    public Object getProperty(Object key) {
        return vector.getProperty(key);
    }

    public Object getValue(int index) {
        return vector.getValue(indices[index]);
    }

    public void setColumnClass(Class<?> columnClass) {
        vector.setColumnClass(columnClass);
    }

    public void setComparator(Comparator<Object> comparator) {
        vector.setComparator(comparator);
    }

    public void setProperty(Object key, Object value) {
        vector.setProperty(key, value);
    }

    public void setValue(int index, Object value) {
        vector.setValue(indices[index], value);
    }

    public int size() {
        return indices.length;
    }

    public void removeProperty(Object key) {
        vector.removeProperty(key);
    }

    /**
     * Equal to the wrapped vector, so a slice can be found among the full vectors.
     */
    public boolean equals(Object obj) {
        return obj instanceof SlicedVector ? vector.equals(((SlicedVector) obj).vector) : vector.equals(obj);
    }

    public int hashCode() {
        return vector.hashCode();
    }

    public String toString() {
        return vector.toString();
    }
}
