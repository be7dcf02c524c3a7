/*
 * Paints a JTable's column header and visible rows onto any Graphics, so a table can be drawn as
 * an image or printed outside normal Swing painting. init lists the table's view columns in order
 * and measures each column, then draw paints the header and the rows that getRowStart and
 * getRowEnd pick from the clip, using the cached widths. String and number cells are drawn as
 * text, Dataset cells as mini profile plots, and other cells by printing the table's own renderer
 * component. Subclasses supply the row positions, the visible row range and the row size. init
 * must run before draw or getDrawableSize, because viewColumns and columnWidths are only built
 * there.
 */
package org.tornenex.genee.table;

import gnu.trove.list.array.TIntArrayList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.tornenex.genee.gui.Drawable;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.heatmap.MiniProfilePlot;
import org.tornenex.genee.heatmap.SparklineTableCellRenderer;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetRowView;

/**
 * The base class for drawing tables.
 */
public abstract class TableDrawer implements Drawable {
    /**
     * View column indexes in drawing order; init fills it with 0 to columnCount - 1.
     */
    private TIntArrayList viewColumns;
    /**
     * Pixel width of each drawn column, without spacing, indexed by position in viewColumns; after
     * init that position equals the view column index.
     */
    private int[] columnWidths;
    /**
     * Total drawing height, set by computeColumnWidths from the bottom of the last row's cell
     * rectangle.
     */
    private int height;
    private MiniProfilePlot miniProfilePlot = new MiniProfilePlot();
    private int profileWidth = 60;
    private int spaceBetweenColumns = 10;
    protected JTable table;
    /**
     * Sum of each column width plus spaceBetweenColumns; for example, widths 50 and 30 give
     * 50+10+30+10 = 100.
     */
    private int width;
    private int leftBorder = 4;
    public static final int MAX_FONT_SIZE = 30;
    /**
     * -1 turns clipping off; any other value is passed to UIUtil.trim for headers and text cells.
     */
    private int maximumCharactersClip = -1;

    /**
     * Constructs the table drawer with a table.
     *
     * @param table the table
     */
    public TableDrawer(JTable table) {
        this.table = table;
    }

    @Override
    public void draw(Graphics g, Rectangle clip) {
        Graphics2D g2 = (Graphics2D) g;

        Font savedFont = g2.getFont();
        AffineTransform t = g2.getTransform();

        // The font size follows the row size but is capped, so a row size of 40 draws 30-point
        // text, while 12 stays 12.
        float fontSize = getRowSize();
        if(fontSize > MAX_FONT_SIZE) {
           fontSize = MAX_FONT_SIZE;
        }
        float halfSize = getRowSize() / 2;
        FontMetrics fm = g2.getFontMetrics();

        g2.setColor(Color.BLACK);

        // The header is drawn before the row font is set, so labels use the font the Graphics
        // already had.
        drawHeader(g2);

        Font font = table.getFont().deriveFont(Font.PLAIN, fontSize);
        g2.setFont(font);

        //Determine which rows are visible using the clip.

        int rowStart = getRowStart(clip);
        int rowEnd = getRowEnd(clip);

        // Draw the table.
        if(viewColumns.size() > 0) {
            TableModel tableModel = table.getModel();
            for(int i = rowStart; i < rowEnd; i++) {
                // The result is used as the text baseline; graphical cells are moved up by the row
                // height from this point to reach the cell's top.
                float y = getPosition(i) - 1;

                int x = leftBorder;

                // Model indexes are needed because the table may be sorted or filtered, so view
                // row i can hold a different model row.
                int modelRow = table.convertRowIndexToModel(i);
                int cols = viewColumns.size();
                for(int j = 0; j < cols; j++) {
                    int viewColumn = viewColumns.getQuick(j);
                    int modelColumn = table.convertColumnIndexToModel(viewColumn);


                    Object value = tableModel.getValueAt(modelRow, modelColumn);

                    //Render value.

                    if(drawValue(value)) {

                        g.setColor(getColor(modelRow, modelColumn));

                        if(value != null) {
                            Class<?> columnClass = tableModel.getColumnClass(modelColumn);

                            if(String.class.isAssignableFrom(columnClass)) {
                                String s = (String) value;
                                s = maximumCharactersClip == -1 ? s : UIUtil.trim(s, maximumCharactersClip);
                                g2.drawString(s, x, y);

                            } else if(IOUtil.isNumber(columnClass)) {
                                String s = Formatter.format((Number) value);
                                s = maximumCharactersClip == -1 ? s : UIUtil.trim(s, maximumCharactersClip);
                                g2.drawString(s, x, y);

                            } else if(Dataset.class.isAssignableFrom(columnClass)) {
                                // The profile is drawn with its origin at the cell's top-left
                                // corner, then the translation is undone so later cells keep the
                                // row's coordinates.
                                miniProfilePlot.setSize(profileWidth, table.getRowHeight(i));
                                float ty = y - table.getRowHeight(i);
                                g2.translate(x, ty);
                                miniProfilePlot.draw((Graphics2D) g, (Dataset) value, i, SparklineTableCellRenderer.DEFAULT_COLOR);
                                g2.translate(-x, -ty);

                            } else {
                                //We use the existing cell rendering mechanism to render the item.

                                try {
                                    // The cell height comes from row 0, so every printed component
                                    // gets the same height; its width is the measured column
                                    // width.
                                    TableCellRenderer rend = table.getCellRenderer(i, viewColumn);
                                    int cellHeight = table.getCellRect(0, viewColumn, true).height;

                                    if(rend != null) {
                                        Component comp = rend.getTableCellRendererComponent(table, value, false, false, i, viewColumn);
                                        comp.setBackground(Color.WHITE);

                                        JPanel panel = new JPanel();

                                        float ty = y - table.getRowHeight(i);
                                        g2.translate(x, ty);

                                        Dimension size = new Dimension(columnWidths[viewColumn], cellHeight);
                                        comp.setBounds(new Rectangle(size));
                                        panel.add(comp);
                                        comp.print(g2);

                                        g2.translate(-x, -ty);
                                        // The row font is set again after printing, so the
                                        // following cells draw with the expected font.
                                        g2.setFont(font);
                                    }
                                } catch(Exception e) {
                                    // A failing renderer only leaves this cell blank; the loop
                                    // goes on with the next column.
                                    e.printStackTrace();
                                }
                            }
                        }

                        // x only advances when drawValue accepted the value; null values still
                        // advance, so empty cells keep later columns aligned.
                        x += columnWidths[j] + spaceBetweenColumns;
                    }
                }
            }
        }

        g2.setTransform(t);
        g2.setFont(savedFont);
    }

    public int[] getColumnWidths() {
        return columnWidths;
    }

    @Override
    public Dimension getDrawableSize() {
        // leftBorder is added because every column, header labels included, starts that many
        // pixels in from the left.
        return new Dimension(width + leftBorder, height);
    }

    /** Initializes this table drawer. */
    public void init() {
        // Rebuilds the column list and the cached widths; call again after the table's data or
        // columns change, since draw does not re-measure.
        viewColumns = new TIntArrayList();
        int cols = table.getColumnCount();
        for(int j = 0; j < cols; j++) {
            viewColumns.add(j);
        }

        computeColumnWidths();
    }

    /**
     * Replaces the measured widths and recomputes the total width the same way as
     * computeColumnWidths; for example, {40, 60} gives 120. Height is left as it was.
     */
    public void setColumnWidths(int[] columnWidths) {
        this.columnWidths = columnWidths;

        width = 0;
        for(int cw : columnWidths) {
            width += cw + spaceBetweenColumns;
        }
    }

    /**
     * Sets the maximum characters for a cell. When displaying strings the string lengths
     * are clipped to the maximum number of characters given.
     *
     * @param maximumCharactersClip maximum characters to use for clipping strings
     */
    public void setMaximumCharactersClip(int maximumCharactersClip) {
        this.maximumCharactersClip = maximumCharactersClip;
    }

    /**
     * Hook for subclasses: returning false skips a cell, including the x advance.
     */
    protected boolean drawValue(Object value) { return true; }

    protected Color getColor(int row, int column) {
        return Color.BLACK;
    }

    /**
     * draw uses this minus one as the row's text baseline.
     */
    protected abstract float getPosition(int row);

    /**
     * Exclusive end of the rows drawn for the clip; getRowStart gives the inclusive start.
     */
    protected abstract int getRowEnd(Rectangle clip);

    protected abstract int getRowStart(Rectangle clip);

    /**
     * Used as the font size, capped at MAX_FONT_SIZE, both when measuring and when drawing.
     */
    protected abstract float getRowSize();

    /**
     * Measures each column with the same capped font that draw uses, so the measured widths match
     * the drawn text. Each width is the largest of the header width and the widths of all non-null
     * cells.
     */
    private void computeColumnWidths() {
        width = 0;
        columnWidths = new int[viewColumns.size()];

        float fontSize = getRowSize();
        if(fontSize > MAX_FONT_SIZE) {
             fontSize = MAX_FONT_SIZE;
        }
        TableModel model = table.getModel();
        FontMetrics fm = table.getFontMetrics(table.getFont().deriveFont(Font.PLAIN, fontSize));

        int cols = viewColumns.size();
        for(int j = 0; j < cols; j++) {
            int viewColumn = viewColumns.get(j);
            int modelColumn = table.convertColumnIndexToModel(viewColumn);
            Class<?> c = model.getColumnClass(modelColumn);

            // Starting from the header width keeps a column with no values at least as wide as its
            // label.
            int maxWidth = fm.stringWidth(model.getColumnName(modelColumn));

            int rows = table.getRowCount();
            for(int i = 0; i < rows; i++) {
                int modelRow = table.convertRowIndexToModel(i);
                Object value = model.getValueAt(modelRow, modelColumn);
                if(value != null) {
                    if(String.class.isAssignableFrom(c)) {
                        String s = (String) value;
                        s = maximumCharactersClip == -1 ? s : UIUtil.trim(s, maximumCharactersClip);
                        maxWidth = Math.max(maxWidth, fm.stringWidth(s));
                    } else if(IOUtil.isNumber(c)) {
                        String s = Formatter.format((Number) value);
                        s = maximumCharactersClip == -1 ? s : UIUtil.trim(s, maximumCharactersClip);
                        maxWidth = Math.max(maxWidth, fm.stringWidth(s));
                    } else if(DatasetRowView.class.isAssignableFrom(c)) {
                        // Profile columns are given the fixed plot width instead of a text
                        // measurement.
                        maxWidth = Math.max(maxWidth, profileWidth);
                    } else {
                        // Any other type uses the renderer component's preferred width, the same
                        // renderer that draw prints.
                        TableCellRenderer rend = table.getCellRenderer(i, viewColumn);
                        Component comp = rend.getTableCellRendererComponent(table, value, false, false, i, viewColumn);
                        if(comp != null) {
                            maxWidth = Math.max(maxWidth, comp.getPreferredSize().width);
                        }
                    }
                }
            }

            columnWidths[j] = maxWidth;
            width += maxWidth + spaceBetweenColumns;
        }

        // Compute height.
        height = 0;
        // Fallback height of one text line, used when the table has no rows or no columns.
        height += fm.getHeight() + fm.getDescent();

        int rowCount = table.getRowCount();
        if(rowCount > 0 && table.getColumnCount() > 0) {
            // Otherwise the height reaches the bottom of the last row; for example, a last row at
            // y 180 with height 20 gives 200.
            Rectangle r = table.getCellRect(rowCount - 1, 0, true);
            height = r.y + r.height;
        }
    }

    /**
     * Labels are drawn at y 0 after shifting up by the descent plus 3 pixels, which puts them
     * above the first row. The shift is undone afterwards. Labels advance by the same widths and
     * spacing as the cells, so they line up with their columns.
     */
    private void drawHeader(Graphics2D g2) {
        // Draw column labels.
        g2.translate(0, -g2.getFontMetrics().getDescent() - 3);

        int x = leftBorder;
        int cols = viewColumns.size();
        for(int j = 0; j < cols; j++) {
            int viewColumn = viewColumns.getQuick(j);
            int modelColumn = table.convertColumnIndexToModel(viewColumn);
            String s = table.getModel().getColumnName(modelColumn);
            s = maximumCharactersClip == -1 ? s : UIUtil.trim(s, maximumCharactersClip);
            g2.drawString(s, x, 0);

            x += columnWidths[j] + spaceBetweenColumns;
        }

        g2.translate(0, g2.getFontMetrics().getDescent() + 3);
    }
}
