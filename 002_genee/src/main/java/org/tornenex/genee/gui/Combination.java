package org.tornenex.genee.gui;

import java.util.Collection;
import java.util.Set;

/**
 * A combination of annotation values and the column indices that carry them.
 */
public class Combination {

    private final Collection<Object> values;

    private final Set<Integer> indices;

    public Combination(Collection<Object> values, Set<Integer> indices) {
        this.values = values;
        this.indices = indices;
    }

    public Collection<Object> getValues() {
        return values;
    }

    public Set<Integer> getIndices() {
        return indices;
    }

    /**
     * Combinations of equal values are equal, so that a list rebuilt with new combinations can
     * check the ones checked before.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Combination && values.equals(((Combination) o).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(value);
        }
        return sb.toString();
    }
}
