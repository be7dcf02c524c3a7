package org.tornenex.genee.table;

import org.tornenex.genee.heatmap.Project;

/**
 * Sorts the rows of a project.
 */
public class RowSorter extends ProjectSorter {
    protected int getCount(Project project) {
        return project.getOriginalDataset().getRowCount();
    }
}
