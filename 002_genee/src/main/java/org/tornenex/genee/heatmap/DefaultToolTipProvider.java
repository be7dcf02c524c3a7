/*
 * Builds tooltip entries for a dataset cell with DatasetUtil and passes the list to an update hook
 * before returning it. Since getToolTipText is final, subclasses customize the entries only by
 * overriding update, which does nothing here.
 */
package org.tornenex.genee.heatmap;

import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;

import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;

public class DefaultToolTipProvider implements DatasetElementToolTipProvider {
    public final List<Map.Entry> getToolTipText(Dataset dataset, int row, int column,
            MouseEvent mouseEvent) {
        List<Map.Entry> entries = DatasetUtil
                .getToolTipText(dataset, row, column, null, null);
        update(dataset, row, column, entries);
        return entries;
    }

    protected void update(Dataset dataset, int row, int column, List<Map.Entry> entries) {
    }
}
