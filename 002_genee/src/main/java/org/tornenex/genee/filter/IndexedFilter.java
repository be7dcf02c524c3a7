package org.tornenex.genee.filter;

import org.tornenex.genee.matrix.Vector;

/**
 * Accepts or rejects items by their index in the vector that supplies the filtered values.
 */
public interface IndexedFilter {

    boolean accept(int index);

    void setVector(Vector filterValueProvider);
}
