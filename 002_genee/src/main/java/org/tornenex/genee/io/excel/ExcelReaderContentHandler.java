package org.tornenex.genee.io.excel;

import java.awt.Color;

/**
 * Receives the cells of a table that ExcelReader reads: init once, then for each row nextRow
 * followed by the row's values (and the colors of colored cells), then end.
 */
public interface ExcelReaderContentHandler {
    /**
     * Called for a cell with a solid fill color, after its value.
     */
    void color(int columnIndex, String value, Color color);

    void end();

    void init(int rows, int columns);

    /**
     * Called before each row.
     *
     * @return false to stop reading
     */
    boolean nextRow();

    /**
     * Called for each cell of the row; a missing cell gives "".
     */
    void value(int columnIndex, String s);
}
