package org.tornenex.genee.table;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableColumn;

import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.SizesAndPositions;
import org.tornenex.genee.heatmap.SizesAndPositionsEvent;
import org.tornenex.genee.heatmap.SizesAndPositionsListener;

/**
 * The column annotations of a heat map as a table with one table column per heat map column, as
 * wide as the heat map column (gap included); the text runs vertically. Its column selection is
 * the project's column selection.
 */
public class BasicHeatMapColumnTable extends JTable {

    private static final int MAX_ROW_HEIGHT = 200;

    protected SizesAndPositions viewSizesAndPositions;

    public BasicHeatMapColumnTable(HeatMapColumnTableModel model) {
        super(model);
        setAutoResizeMode(AUTO_RESIZE_OFF);
        setShowGrid(false);
        setIntercellSpacing(new Dimension(0, 0));
        setRowSelectionAllowed(false);
        setColumnSelectionAllowed(true);
        setTableHeader(null);
        setBackground(Color.WHITE);
        JideLabelTableCellRenderer renderer = new JideLabelTableCellRenderer();
        renderer.setOrientation(SwingConstants.VERTICAL);
        renderer.setClockwise(false);
        setDefaultRenderer(Object.class, renderer);
    }

    /**
     * Shows the columns of the project at the given column sizes.
     */
    public void setProject(Project project, SizesAndPositions sizesAndPositions) {
        this.viewSizesAndPositions = sizesAndPositions;
        getColumnModel().setSelectionModel(project.getColumnSelectionModel().getViewSelectionModel());
        ((HeatMapColumnTableModel) getModel()).setProject(project);
        sizesAndPositions.addSizesAndPositionsListener(new SizesAndPositionsListener() {
            @Override
            public void sizesAndPositionsChanged(SizesAndPositionsEvent e) {
                updateSizes();
            }
        });
        updateSizes();
    }

    @Override
    public void tableChanged(javax.swing.event.TableModelEvent e) {
        super.tableChanged(e);
        if (viewSizesAndPositions != null) {
            updateSizes();
        }
    }

    private void updateSizes() {
        SizesAndPositions sp = viewSizesAndPositions;
        int columns = getColumnCount();
        for (int j = 0; j < columns && j < sp.getLength(); j++) {
            int left = Math.round(sp.getPosition(j));
            int right = j + 1 < sp.getLength() ? Math.round(sp.getPosition(j + 1)) : Math.round(sp.getPosition(j) + sp.getSize());
            TableColumn column = getColumnModel().getColumn(j);
            column.setMinWidth(0);
            column.setPreferredWidth(Math.max(1, right - left));
            column.setWidth(Math.max(1, right - left));
        }
        setFont(getFont().deriveFont(Math.max(1f, Math.min(sp.getSize() - 1f, 16f))));
        FontMetrics fm = getFontMetrics(getFont());
        for (int i = 0; i < getRowCount(); i++) {
            int height = 4;
            for (int j = 0; j < columns; j++) {
                Object value = getValueAt(i, j);
                if (value != null) {
                    height = Math.max(height, fm.stringWidth(value.toString()) + 6);
                }
            }
            setRowHeight(i, Math.min(MAX_ROW_HEIGHT, height));
        }
        revalidate();
        repaint();
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        if (viewSizesAndPositions != null) {
            d.width = HeatMapPanel.getSize(viewSizesAndPositions);
        }
        return d;
    }
}
