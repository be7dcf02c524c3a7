package org.tornenex.genee.heatmap;

import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;

import org.tornenex.genee.matrix.Dataset;

/**
 * Supplies the tool tip of a heat map element as name and value pairs.
 */
public interface DatasetElementToolTipProvider {

    List<Map.Entry> getToolTipText(Dataset dataset, int row, int column, MouseEvent mouseEvent);
}
