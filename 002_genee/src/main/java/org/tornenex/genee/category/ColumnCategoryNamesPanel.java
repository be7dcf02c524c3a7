package org.tornenex.genee.category;

import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.matrix.MetadataUtil;

/**
 * The names of the column annotations shown as colour bands, beside the bands.
 */
public class ColumnCategoryNamesPanel extends AbstractColumnHeaderPanel {

    private final HeatMapPanel heatMapPanel;

    public ColumnCategoryNamesPanel(HeatMapPanel heatMapPanel) {
        super(heatMapPanel, MetadataUtil.COLOR_VISIBLE_KEY);
        this.heatMapPanel = heatMapPanel;
    }

    @Override
    public int getSize(int index) {
        return heatMapPanel.getColumnCategoryPanel().getSizePerClass();
    }
}
