package org.tornenex.genee.movie;

/**
 * One frame of a movie: the rows and columns of the project's dataset (model indices) that the
 * frame shows, and the frame's name.
 */
public class MovieFrame {

    private final String name;

    private final int[] rowModelIndices;

    private final int[] columnModelIndices;

    public MovieFrame(String name, int[] rowModelIndices, int[] columnModelIndices) {
        this.name = name;
        this.rowModelIndices = rowModelIndices;
        this.columnModelIndices = columnModelIndices;
    }

    public String getName() {
        return name;
    }

    public int[] getRowModelIndices() {
        return rowModelIndices;
    }

    public int[] getColumnModelIndices() {
        return columnModelIndices;
    }
}
