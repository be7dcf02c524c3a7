package org.tornenex.genee.chart;

/**
 * An element of a matrix by its row and column; -1 for none.
 */
public class MatrixElement {

    private final int row;

    private final int column;

    public MatrixElement(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }
}
