package org.tornenex.genee.category;

import org.tornenex.genee.matrix.Vector;

/**
 * Maps the values of metadata vectors to a visual property such as a color or a shape.
 */
public interface VectorVisualMapper<T> {
    void addVectorVisualMapperListener(VectorVisualMapperListener l);

    T getMappedValue(Vector vector, Object value);

    void removeVectorVisualMapperListener(VectorVisualMapperListener l);

    void setMappedValue(Vector vector, Object value, T mappedValue);
}
