package org.tornenex.genee.table;

import org.tornenex.genee.heatmap.Project;

/**
 * Sorts the columns of a project.
 */
public class ColumnSorter extends ProjectSorter {
    protected int getCount(Project project) {
        return project.getOriginalDataset().getColumnCount();
    }
}
