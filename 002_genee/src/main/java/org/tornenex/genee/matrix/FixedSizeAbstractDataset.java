package org.tornenex.genee.matrix;

/**
 * A dataset whose row and column counts are set when it is made, with empty metadata of those
 * sizes. Subclasses store the values.
 */
public abstract class FixedSizeAbstractDataset extends AbstractDataset {
    private final int rows;
    private final int columns;

    public FixedSizeAbstractDataset(String name, int rows, int columns) {
        super(name, new DefaultMetadataModel(rows), new DefaultMetadataModel(columns));
        this.rows = rows;
        this.columns = columns;
    }

    public int getColumnCount() {
        return columns;
    }

    public int getRowCount() {
        return rows;
    }
}
