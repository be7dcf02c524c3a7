/*
 * Splits one table column into runs of consecutive rows with equal values, each run held as an
 * inclusive start-end row range. getCellSpan walks the rows top to bottom and asks getSpanEnd
 * where each run stops. Equality is decided by toStringEquals, which compares the strings
 * MoleculeUtil.toSmile produces, so the column's values must be Molecule objects or null.
 */
package org.tornenex.genee.table;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;

import org.tornenex.genee.compound.MoleculeUtil;

/**
 * Column based merging of table cells.
 *
 */
public class CellSpan implements Comparable<CellSpan> {

    private int start;
    private int end;

    public CellSpan(int start, int end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Returns 0 when o lies wholly inside this span, otherwise orders by start: 2-5 against 3-4
     * gives 0, while 3-4 against 2-5 compares 3 with 2 and gives 1.
     */
    public int compareTo(CellSpan o) {
        if (o.start >= start && o.end <= end) {
            return 0;
        } else {
            return new Integer(start).compareTo(o.start);
        }
    }

    public boolean contains(int row) {
        return row >= start && row <= end;
    }

    public int getEnd() {
        return end;
    }

    public int getStart() {
        return start;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(start);
        sb.append("-");
        sb.append(end);
        return sb.toString();
    }

    public static List<CellSpan> getCellSpan(JTable table, int column) {
        List<CellSpan> spans = new ArrayList<CellSpan>();
        int rowCount = table.getRowCount();
        int end;
        // Each pass jumps to the row after the span just found, so spans never overlap; values A,
        // A, B give 0-1 and 2-2, and an empty table gives an empty list.
        for (int row = 0; row < rowCount; row = end + 1) {
            Object value = table.getValueAt(row, column);
            end = getSpanEnd(table, value, row, column);
            CellSpan span = new CellSpan(row, end);
            spans.add(span);
        }
        return spans;
    }

    private static int getSpanEnd(JTable table, Object value, int row1, int column) {
        int rowCount = table.getRowCount();
        for (int row2 = row1 + 1; row2 < rowCount; row2++) {
            Object value2 = table.getValueAt(row2, column);
            if (!toStringEquals(value, value2)) return row2 - 1;
        }
        return table.getRowCount() - 1;
    }

    private static boolean toStringEquals(Object o1, Object o2) {
        // Null matches only null; non-null values are cast to Molecule, so a value of any other
        // type fails with ClassCastException.
        if (o1 == null) return o2 == null;
        else if (o2 == null) return o1 == null;
        return MoleculeUtil.toSmile((Molecule) o1).equals(MoleculeUtil.toSmile((Molecule) o2));
    }
}
