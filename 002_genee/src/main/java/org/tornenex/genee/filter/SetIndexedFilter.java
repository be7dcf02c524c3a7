package org.tornenex.genee.filter;

import java.util.Set;

import org.tornenex.genee.matrix.Vector;

/**
 * Accepts the items whose value is one of the chosen values.
 */
public class SetIndexedFilter implements IndexedFilter {

    private final Set<?> values;

    private Vector vector;

    public SetIndexedFilter(Set<?> values) {
        this.values = values;
    }

    public boolean accept(int index) {
        return values.contains(vector.getValue(index));
    }

    public void setVector(Vector filterValueProvider) {
        this.vector = filterValueProvider;
    }
}
