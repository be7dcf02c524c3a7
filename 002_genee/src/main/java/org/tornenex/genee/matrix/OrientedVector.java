package org.tornenex.genee.matrix;

/**
 * A metadata vector that knows whether it annotates rows or columns.
 */
public interface OrientedVector extends Vector {
    boolean isRowVector();
}
