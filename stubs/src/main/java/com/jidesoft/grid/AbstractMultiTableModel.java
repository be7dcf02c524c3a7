/*
 * Stand-in for JIDE's commercial com.jidesoft.grid.AbstractMultiTableModel (not in jide-oss): a table
 * model whose columns say whether they are fixed header columns (type 1) or scrolling ones (0).
 */
package com.jidesoft.grid;

import javax.swing.table.AbstractTableModel;

public abstract class AbstractMultiTableModel extends AbstractTableModel {

    public static final int REGULAR_COLUMN = 0;

    public static final int HEADER_COLUMN = 1;

    /**
     * HEADER_COLUMN for columns that stay fixed on the left, REGULAR_COLUMN otherwise.
     */
    public abstract int getColumnType(int column);

    /**
     * Which of several tables of the same type the column goes to; all go to one here.
     */
    public abstract int getTableIndex(int column);
}
