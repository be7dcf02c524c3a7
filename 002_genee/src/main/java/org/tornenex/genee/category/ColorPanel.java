package org.tornenex.genee.category;

import java.awt.Color;

import javax.swing.JComponent;

import org.tornenex.genee.gui.Drawable;
import org.tornenex.genee.heatmap.SizesAndPositions;

/**
 * Base of the panels that draw annotations as bands of colour beside a heat map: one band per
 * annotation, each categorySize pixels thick, aligned with the rows or columns.
 */
public abstract class ColorPanel extends JComponent implements Drawable {

    protected SizesAndPositions sizesAndPositions;

    protected int categorySize = 12;

    protected boolean gridVisible = true;

    protected VectorColorModel categoryColorModel;

    protected ColorPanel() {
        setBackground(Color.WHITE);
    }

    public void setSizesAndPositions(SizesAndPositions sizesAndPositions) {
        this.sizesAndPositions = sizesAndPositions;
    }

    public void setColorModel(VectorColorModel categoryColorModel) {
        this.categoryColorModel = categoryColorModel;
    }

    /**
     * The thickness of each band.
     */
    public int getSizePerClass() {
        return categorySize;
    }

    public void setSizePerClass(int size) {
        if (size > 0) {
            this.categorySize = size;
            revalidate();
            repaint();
        }
    }

    public boolean isGridVisible() {
        return gridVisible;
    }

    public void setGridVisible(boolean gridVisible) {
        this.gridVisible = gridVisible;
        repaint();
    }
}
