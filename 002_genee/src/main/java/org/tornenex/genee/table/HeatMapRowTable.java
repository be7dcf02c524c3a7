package org.tornenex.genee.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.tornenex.genee.category.MetadataPopup;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.heatmap.AlignedNumberCellRenderer;
import org.tornenex.genee.heatmap.CurveElementList;
import org.tornenex.genee.heatmap.CurveTableCellRenderer;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.SizesAndPositions;
import org.tornenex.genee.heatmap.SizesAndPositionsEvent;
import org.tornenex.genee.heatmap.SizesAndPositionsListener;
import org.tornenex.genee.heatmap.SparklineTableCellRenderer;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.Vector;

/**
 * The row annotations shown as text right of the heat map, one table row per heat map row, with
 * the heights of the heat map rows. Its selection is the project's row selection.
 */
public class HeatMapRowTable extends JTable {

    private static final int MAX_COLUMN_WIDTH = 300;

    private final HeatMapPanel heatMapPanel;

    private final HeatMapRowTableModel model;

    public HeatMapRowTable(final HeatMapPanel heatMapPanel) {
        this.heatMapPanel = heatMapPanel;
        this.model = new HeatMapRowTableModel();
        setModel(model);
        setSelectionModel(heatMapPanel.getProject().getRowSelectionModel().getViewSelectionModel());
        setAutoResizeMode(AUTO_RESIZE_OFF);
        setShowGrid(false);
        setIntercellSpacing(new Dimension(0, 0));
        setRowSelectionAllowed(true);
        setColumnSelectionAllowed(false);
        setBackground(Color.WHITE);
        setDefaultRenderer(Dataset.class, new SparklineTableCellRenderer());
        // the row chart summary draws the curves of each row
        setDefaultRenderer(CurveElementList.class, new CurveTableCellRenderer(heatMapPanel, true));
        // annotation cells hold their value in a wrapper: numbers are aligned on their decimal
        // point, other values shown as text, missing ones left blank
        final AlignedNumberCellRenderer numberRenderer = new AlignedNumberCellRenderer();
        setDefaultRenderer(HeatMapRowTableModel.VectorDataWrapper.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column) {
                HeatMapRowTableModel.VectorDataWrapper wrapper = (HeatMapRowTableModel.VectorDataWrapper) value;
                if (wrapper.vector != null && IOUtil.isNumber(wrapper.vector.getColumnClass())) {
                    return numberRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                }
                return super.getTableCellRendererComponent(table,
                        wrapper.object == null ? "" : Formatter.toString(wrapper.object), isSelected, hasFocus, row, column);
            }
        });
        getTableHeader().setReorderingAllowed(false);
        model.setProject(heatMapPanel.getProject());
        // clicking an annotation's name sorts the rows by it; its popup holds the annotation's
        // display options
        ProjectSortableHeaderRenderer headerRenderer = new ProjectSortableHeaderRenderer(getTableHeader());
        headerRenderer.setProject(heatMapPanel.getProject());
        getTableHeader().setDefaultRenderer(headerRenderer);
        getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showMetadataPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showMetadataPopup(e);
            }

            private void showMetadataPopup(MouseEvent e) {
                int column = getTableHeader().columnAtPoint(e.getPoint());
                if (!e.isPopupTrigger() || column < 0) {
                    return;
                }
                Project project = heatMapPanel.getProject();
                MetadataModel metadata = MetadataUtil.filter(project.getSortedFilteredDataset().getRowMetadata(),
                        MetadataUtil.TEXT_VISIBLE_KEY);
                Vector vector = metadata.get(getColumnName(column));
                if (vector != null) {
                    JPopupMenu popupMenu = new JPopupMenu();
                    new MetadataPopup(heatMapPanel, project, metadata, vector, popupMenu, true,
                            MetadataPopup.MOVE_MODE.REVERSED, MetadataUtil.TEXT_VISIBLE_KEY);
                    popupMenu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });
        heatMapPanel.getRowSizesAndPositions().addSizesAndPositionsListener(new SizesAndPositionsListener() {
            @Override
            public void sizesAndPositionsChanged(SizesAndPositionsEvent e) {
                updateSizes();
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showPopup(e);
            }

            private void showPopup(MouseEvent e) {
                if (e.isPopupTrigger() && heatMapPanel.getRowPopupMenu().getComponentCount() > 0) {
                    heatMapPanel.getRowPopupMenu().show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });
        updateSizes();
    }

    public HeatMapRowTableModel getHeatMapRowTableModel() {
        return model;
    }

    @Override
    public void tableChanged(javax.swing.event.TableModelEvent e) {
        super.tableChanged(e);
        if (heatMapPanel != null) {
            updateSizes();
        }
    }

    /**
     * Gives each table row the height of its heat map row (gap included) and each column the width
     * of its widest text.
     */
    public void updateSizes() {
        SizesAndPositions sp = heatMapPanel.getRowSizesAndPositions();
        int rows = getRowCount();
        for (int i = 0; i < rows && i < sp.getLength(); i++) {
            int top = Math.round(sp.getPosition(i));
            int bottom = i + 1 < sp.getLength() ? Math.round(sp.getPosition(i + 1)) : Math.round(sp.getPosition(i) + sp.getSize());
            int height = Math.max(1, bottom - top);
            if (getRowHeight(i) != height) {
                setRowHeight(i, height);
            }
        }
        setFont(getFont().deriveFont(Math.max(1f, Math.min(sp.getSize() - 1f, 16f))));
        FontMetrics fm = getFontMetrics(getFont());
        for (int j = 0; j < getColumnCount(); j++) {
            TableColumn column = getColumnModel().getColumn(j);
            int width = getTableHeader().getFontMetrics(getTableHeader().getFont()).stringWidth(model.getColumnName(j)) + 8;
            if (Dataset.class.equals(model.getColumnClass(j))) {
                width = Math.max(width, 60);
            } else {
                for (int i = 0; i < rows; i++) {
                    Object value = getValueAt(i, j);
                    if (value instanceof HeatMapRowTableModel.VectorDataWrapper) {
                        value = ((HeatMapRowTableModel.VectorDataWrapper) value).object;
                    }
                    if (value != null) {
                        width = Math.max(width, fm.stringWidth(value.toString()) + 6);
                    }
                }
            }
            column.setPreferredWidth(Math.min(MAX_COLUMN_WIDTH, width));
            column.setWidth(Math.min(MAX_COLUMN_WIDTH, width));
        }
        revalidate();
        repaint();
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        d.height = HeatMapPanel.getSize(heatMapPanel.getRowSizesAndPositions());
        return d;
    }

    /**
     * Text takes the colour of its value where the annotation asks for coloured text; search
     * matches are framed.
     */
    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component c = super.prepareRenderer(renderer, row, column);
        if (c instanceof JComponent) {
            JComponent jc = (JComponent) c;
            Color color = null;
            Vector v = model.getAsVector(column);
            if (v != null && MetadataUtil.getBoolean(v, MetadataUtil.TEXT_COLOR_VISIBLE_KEY)) {
                color = heatMapPanel.getProject().getRowColorModel().getMappedValue(v, v.getValue(row));
            }
            if (!isRowSelected(row)) {
                jc.setForeground(color != null ? color : Color.BLACK);
            }
            jc.setFont(getFont().deriveFont(Font.PLAIN));
            jc.setBorder(heatMapPanel.getQuickRowSearch().isHighlighted(row)
                    ? BorderFactory.createLineBorder(UIUtil.HIGHLIGHT_COLOR, 1) : null);
        }
        return c;
    }
}
