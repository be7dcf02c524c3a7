/*
 * Captures a heat map panel's display settings, such as cell sizes, grid, category strip sizes and
 * grids, drawn values, gap size and dendrogram line thickness, and restores them onto a panel. The
 * constructor reads from the panel and its category and dendrogram sub-panels, and configure
 * writes the values back. Dendrogram panels may be absent: reading skips them and leaves the
 * thickness at 0. Writing skips a thickness when the panel has no dendrogram or when the stored
 * value is not positive.
 */
package org.tornenex.genee.io.persistence;

import java.awt.Color;

import org.tornenex.genee.heatmap.HeatMapPanel;

/**
 * Dumb class to persist HeatMapPanel display settings
 */
public class HeatMapDisplayPersistence {

    private float rowSize;
    private float columnSize;
    private boolean showGrid;
    private boolean synchronizeSizes;
    private Color gridColor;
    private int columnCategoriesHeight;
    private int rowCategoriesWidth;
    private boolean showColumnCategoriesGrid;
    private boolean showRowCategoriesGrid;
    private boolean showValues;
    private float rowDendrogramLineThickness;
    private float columnDendrogramLineThickness;
    /**
     * Read from the panel's row sizes and positions, but restored through the panel's own
     * setSpaceSize.
     */
    private float gapSize;

    /**
     * Leaves every number 0, every flag false and gridColor null; on restore only the zero gap and
     * zero thicknesses are skipped, while zero sizes and a null grid color are applied as they
     * are.
     */
    public HeatMapDisplayPersistence() {
    }

    public HeatMapDisplayPersistence(HeatMapPanel panel) {
        rowSize = panel.getRowSize();
        columnSize = panel.getColumnSize();
        showGrid = panel.isDrawGrid();
        synchronizeSizes = panel.isSquareAspect();
        gridColor = panel.getGridColor();
        columnCategoriesHeight = panel.getColumnCategoryPanel().getSizePerClass();
        rowCategoriesWidth = panel.getRowCategoryPanel().getSizePerClass();
        showColumnCategoriesGrid = panel.getColumnCategoryPanel().isGridVisible();
        showRowCategoriesGrid = panel.getRowCategoryPanel().isGridVisible();
        showValues = panel.isDrawValues();
        gapSize = panel.getRowSizesAndPositions().getSpaceSize();
        if (panel.getRowDendrogramPanel() != null) {
            rowDendrogramLineThickness = panel.getRowDendrogramPanel().getDendrogramLineThickness();
        }
        if (panel.getColumnDendrogramPanel() != null) {
            columnDendrogramLineThickness = panel.getColumnDendrogramPanel().getDendrogramLineThickness();
        }
    }

    public static void configure(HeatMapPanel panel, HeatMapDisplayPersistence persistence) {
        if (persistence != null) {
            panel.setRowSize(persistence.rowSize);
            panel.setColumnSize(persistence.columnSize);
            panel.setDrawGrid(persistence.showGrid);
            panel.setSquareAspect(persistence.synchronizeSizes);
            panel.setGridColor(persistence.gridColor);
            // A gap of 0 means none was captured, so the panel keeps its current spacing; a stored
            // gap of 2.5, for example, is applied.
            if (persistence.gapSize > 0) {
                panel.setSpaceSize(persistence.gapSize);
            }
            panel.getColumnCategoryPanel().setSizePerClass(persistence.columnCategoriesHeight);
            panel.getRowCategoryPanel().setSizePerClass(persistence.rowCategoriesWidth);
            panel.getColumnCategoryPanel().setGridVisible(persistence.showColumnCategoriesGrid);
            panel.getRowCategoryPanel().setGridVisible(persistence.showRowCategoriesGrid);
            panel.setDrawValues(persistence.showValues);
            // A thickness of 0 also comes from a snapshot taken while this dendrogram panel was
            // missing, so it is ignored rather than applied.
            if (panel.getRowDendrogramPanel() != null && persistence.rowDendrogramLineThickness > 0) {
                panel.getRowDendrogramPanel().setDendrogramLineThickness(persistence.rowDendrogramLineThickness);
            }
            if (panel.getColumnDendrogramPanel() != null && persistence.columnDendrogramLineThickness > 0) {
                panel.getColumnDendrogramPanel().setDendrogramLineThickness(persistence.columnDendrogramLineThickness);
            }
        }
    }
}
