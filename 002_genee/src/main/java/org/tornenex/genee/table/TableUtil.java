package org.tornenex.genee.table;

import beldetia.struc.Molecule;

import com.jidesoft.grid.TableUtils;
import com.jidesoft.swing.JideLabel;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.tornenex.genee.application.UserUtil;
import org.tornenex.genee.compound.MoleculeUtil;
import org.tornenex.genee.gui.BrowserLauncher;
import org.tornenex.genee.heatmap.SparklineTableCellRenderer;
import org.tornenex.genee.heatmap.URLTableCellRenderer;
import org.tornenex.genee.io.matrix.geneset.GeneSet;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.stats.Sorting;

/**
 * Table related utilities.
 */
public class TableUtil {
    /**
     * Static helpers only; no instances.
     */
    private TableUtil() { }

    /**
     * Creates a listener that changes the cursor to HAND_CURSOR for a specific type of cell.
     *
     * @param table the table
     * @param c class indicating the type of cells that should result in a HAND cursor
     */
    public static void addHandCursorMouseMotionListener(final JTable table, final Class<?> c) {
        // Hand cursor only over a non-null cell whose model column class is c or a subclass. Every
        // other position resets the default cursor. Drags are ignored.
        table.addMouseMotionListener(new MouseMotionListener() {
            public void mouseDragged(MouseEvent e) { }

            public void mouseMoved(MouseEvent e) {
                int columnIndex = table.convertColumnIndexToModel(table.columnAtPoint(e.getPoint()));
                if((columnIndex >= 0) && (columnIndex <= table.getColumnCount()) &&
                   c.isAssignableFrom(table.getModel().getColumnClass(columnIndex))) {
                    int viewRow = table.rowAtPoint(e.getPoint());
                    // rowAtPoint gives -1 below the last row.
                    if(viewRow >= 0) {
                        int rowIndex = table.convertRowIndexToModel(viewRow);
                        Object value = table.getModel().getValueAt(rowIndex, columnIndex);
                        if(value != null) {
                            // Return so the reset below is skipped.
                            table.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                            return;
                        }
                    }
                }
                table.setCursor(Cursor.getDefaultCursor());
            }
        }
        );
    }

    /**
     * Creates a listener that launches a URL when clicking on a particular type of column.
     *
     * @param table the table
     * @param c class indicating the type of cells that launch a URL when clicked
     */
    public static void addURLMouseListener(final JTable table, final Class<?> c) {
        // A click opens the link of URL or LinkTextPair values in the browser. Any other value
        // does nothing.
        table.addMouseListener(
                new MouseAdapter() {
                    public void mouseClicked(MouseEvent event) {
                        int columnIndex = table.columnAtPoint(event.getPoint());
                        if((columnIndex >= 0) && c.isAssignableFrom(table.getColumnClass(columnIndex))) {
                            int rowIndex = table.rowAtPoint(event.getPoint());
                            if((rowIndex >= 0) && (rowIndex < table.getRowCount())) {
                                Object value = table.getValueAt(rowIndex, columnIndex);
                                if(value != null) {
                                    String url = null;

                                    if(value instanceof URL) {
                                        url = value.toString();
                                    } else if(value instanceof LinkTextPair) {
                                        LinkTextPair linkTextPair = (LinkTextPair) value;
                                        url = linkTextPair.getUrl();
                                    }

                                    // A value that is neither URL nor LinkTextPair leaves url
                                    // null, and nothing opens.
                                    if(url != null)
                                        BrowserLauncher.openURL(url);
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Returns the number of columns of a certain class in a table model.
     *
     * @param tableModel the table model
     * @param c the class for which to find the number of columns
     * @return the number of columns of the given class in the table model
     */
    public static int getColumnCount(TableModel tableModel, Class<?> c) {
        // Subclasses of c count too.
        int count = 0;
        int cols = tableModel.getColumnCount();
        for(int j = 0; j < cols; j++) {
            if(c.isAssignableFrom(tableModel.getColumnClass(j))) {
                count++;
            }
        }

        return count;
    }

    /**
     * Returns the names of all columns in a table belonging to a given class.
     *
     * @param table the table
     * @param c the class for which columns should be returned
     * @return the names of all columns in a table belonging to a given class
     */
    public static String[] getColumnNames(JTable table, Class<?> c) {
        // Only exact class matches, unlike getColumnCount, so subclass columns are left out. Names
        // are sorted case-insensitively; none found gives an empty array.
        List<String> names = new ArrayList<String>();
        TableModel tableModel = table.getModel();
        for(int j = 0; j < tableModel.getColumnCount(); j++) {
            if(tableModel.getColumnClass(j) == c)
                names.add(tableModel.getColumnName(j));
        }
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);

        return names.toArray(new String[0]);
    }

    /**
     * Sets the default cell renders for a table. The renderers determine how cells of particular types
     * are rendered.
     *
     * @param table the table whose default renders will be initialized
     * @param isRows true if row properties rather than columns are being edited
     */
    public static void setRenderers(JTable table, boolean isRows) {
        TableCellRenderer renderer;
        if(isRows) {
            renderer = new DefaultTableCellRenderer() {
                @Override
                protected void setValue(Object value) {
                    // Null shows as empty text.
                    setText((value == null) ?  "" : Formatter.toString(value));
                }
            };
        } else {
            JideLabelTableCellRenderer labelTableCellRenderer = new JideLabelTableCellRenderer() {
                public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                    return super.getTableCellRendererComponent(table, Formatter.toString(value), isSelected, hasFocus, row, column);
                }
            };
            // Column mode shows values as vertical labels rotated counter-clockwise.
            labelTableCellRenderer.setOrientation(JideLabel.VERTICAL);
            labelTableCellRenderer.setClockwise(false);

            renderer = labelTableCellRenderer;
        }

        // One renderer serves all these types. Primitive types are registered too, since a model
        // may report int, float or double column classes.
        table.setDefaultRenderer(Collection.class, renderer);
        table.setDefaultRenderer(Object.class, renderer);
        table.setDefaultRenderer(GeneSet.class, renderer);
        table.setDefaultRenderer(Integer.TYPE, renderer);
        table.setDefaultRenderer(Integer.class, renderer);
        // Dataset columns always get a sparkline, in both modes.
        table.setDefaultRenderer(Dataset.class, new SparklineTableCellRenderer());
        table.setDefaultRenderer(Float.TYPE, renderer);
        table.setDefaultRenderer(Double.TYPE, renderer);
        table.setDefaultRenderer(Number.class, renderer);
        table.setDefaultRenderer(Float.class, renderer);

        // URL and Molecule renderers are registered only when a display is available.
        if(!GraphicsEnvironment.isHeadless()) {

            table.setDefaultRenderer(URL.class, new URLTableCellRenderer());

            //Renderer for compounds.

            try {
                // Molecule renderer only when isBroadUser is true. Any Throwable here is ignored,
                // and Molecule columns fall back to the Object renderer.
                if(UserUtil.isBroadUser())
                    table.setDefaultRenderer(Molecule.class, new DefaultTableCellRenderer() {
                        @Override
                        protected void setValue(Object value) {
                            setText((value == null) ? "" : MoleculeUtil.toSmile((Molecule) value));
                        }
                    }
                    );
            }
            catch (Throwable x) { }
        }
    }

    /**
     * Sets a table to be sortable. One specifies an implementation of the abstract sorting order
     * changed listener (see filterTableModel) and indicates that the table header is sortable.
     *
     * @param table the table to be sorted
     * @param filterTableModel the table model
     */
    public static void setSortable(final JTable table, final FilterableTableModel filterTableModel) {
        // Header clicks sort by building comparable arrays and pushing the resulting row order
        // into filterTableModel.
        AbstractSortableHeaderRenderer sortableHeaderRenderer =
            new AbstractComparableSortableHeaderRenderer(table.getTableHeader(), false) {

                @Override
                public SortKey createSortKey(String name) {
                    // Keys are built against the actual model, so the name resolves to the
                    // underlying column.
                    return new TableColumnSortKey(name, filterTableModel.getActualModel());
                }

                @Override
                protected void clearSorting() {
                    // A null order and null keys clear the sorting.
                    filterTableModel.setSortOrder(null, null);
                }

                @Override
                protected Comparable<?>[][] createComparableArray(List<? extends SortKey> sortKeys) {
                    // Uses the model's original row count, not the current view count.
                    int rowCount = filterTableModel.getOriginalRowCount();
                    int sortLevels = sortKeys.size();
                    // items[row][level]; for 3 rows and 2 keys, a 3×2 array with one column per
                    // key in priority order.
                    Comparable<?>[][] items = new Comparable[rowCount][sortLevels];
                    for (int sortLevel = 0; sortLevel < sortLevels; sortLevel++) {
                        SortKey sortKey = sortKeys.get(sortLevel);
                        for (int i = 0; i < rowCount; i++) {
                            items[i][sortLevel] = sortKey.getValue(i);
                        }
                    }
                    return items;
                }

                @Override
                protected List<? extends SortKey> getSortKeys() {
                    return filterTableModel.getSortKeys();
                }

                @Override
                protected void setGroupBy(SortKey[] sortKeys) {
                    // Group-by is not supported; calling it throws.
                    throw new UnsupportedOperationException();
                }

                @Override
                protected void setOrder(List<? extends SortKey> sortKeys) {
                    // Each key's column index is set before any values are read.
                    for (SortKey key : sortKeys) {
                        if (key instanceof TableColumnSortKey)
                            ((TableColumnSortKey) key).setColumnIndex();
                    }
                    Comparable<?>[][] items = createComparableArray(sortKeys);
                    int[] order = Sorting.index(items, SortingHelper.createComparableArrayComparator(sortKeys), true);
                    filterTableModel.setSortOrder(order, sortKeys);
                }

            };
        table.getTableHeader().setDefaultRenderer(sortableHeaderRenderer);
    }

    /**
     * Sizes the column.
     *
     * @param table table which column is sized
     * @param c column to be sized
     */
    public static void sizeColumn(JTable table, TableColumn c) {
        // The "#" column fits the row count text plus 4 pixels, e.g. the width of "1234" for 1234
        // rows. Any failure is logged and the width is left as it was.
        try {
            int columnIndex = c.getModelIndex();

            if ("#".equals(c.getIdentifier())) {
                c.setWidth(new JLabel("" + table.getRowCount()).getPreferredSize().width + 4);
                c.setPreferredWidth(c.getWidth());
            } else {
                TableModel model = table.getModel();
                TableCellRenderer renderer = table.getDefaultRenderer(model.getColumnClass(columnIndex));

                int width = 0;
                // Only the first 100 rows are measured, to bound the cost; wider values further
                // down can be cut off.
                int nrows = Math.min(model.getRowCount(), 100);
                for (int i = 0; i < nrows; ++i) {
                    Object value = model.getValueAt(i, columnIndex);
                    Component comp = renderer.getTableCellRendererComponent(table, value, false, false, i, columnIndex);
                    width = Math.max(width, comp.getPreferredSize().width);
                }

                // A zero width, as from an empty model, leaves the column unchanged.
                if (width > 0) {
                    c.setWidth(width);
                    c.setPreferredWidth(width);
                }
            }
        } catch (Exception x) {
            x.printStackTrace();
            System.err.println("Error setting " + c.getHeaderValue() + " width.");
        }
    }

    /**
     * Auto resizes all columns of a table by sizing each column based on the values in its cells.
     * @param table the table whose columns will be resized
     */
    public static void sizeColumns(JTable table) {
        // Each returned width is applied to the column at the same position in the column model.
        int[] widths = TableUtils.autoResizeAllColumns(table, true);
        int cols = table.getColumnCount();
        for(int j = 0; j < cols; j++) {
            table.getColumnModel().getColumn(j).setWidth(widths[j]);
        }
    }
}
