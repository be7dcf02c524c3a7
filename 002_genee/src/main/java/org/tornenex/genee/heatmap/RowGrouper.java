package org.tornenex.genee.heatmap;

import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.table.SortingHelper;

/**
 * A helper class for creating a group weight vector from the sorting metadata.
 */
public class RowGrouper implements Grouper {

    /**
     * Creates a weight vector from the sorting metadata.
     *
     * @param project the current project
     * @param spaceSize the size of the group space
     * @return a weight float [] (one entry per row)
     */
    public float [] group(Project project, float spaceSize) {

        final ProjectSortKey [] sortKeys = project.getRowGroupBy();

        final Dataset dataset = project.getSortedFilteredDataset();
        // Entries default to 0. With no group-by keys every row gets no extra space.
        final float [] sizes = new float [dataset.getRowCount()];

        if ((sortKeys != null) && (sortKeys.length > 0)) {
            final int nkeys = sortKeys.length;
            for (int n = 0; n < nkeys; n++) {
                // Each key is initialized with the project before any identifier is built from it.
                sortKeys[n].init(project);
            }

            Object previous = SortingHelper.createIdentifier(sortKeys, nkeys, project.convertViewRowIndexToModel(0));
            final int rows = dataset.getRowCount();
            // Entry i-1 gets spaceSize when row i starts a new group, so the gap follows a group's
            // last row. Identifiers A,A,B,C give [0, s, s, 0]. The final row never gets a gap.
            for (int i = 1; i < rows; i++) {
                final int currentIndex = project.convertViewRowIndexToModel(i);
                
                final Object current = SortingHelper.createIdentifier(sortKeys, nkeys, currentIndex);
                // Two null identifiers count as the same group. A change from null to non-null, or
                // back, is a boundary.
                if (previous == null) {
                    if (current != null) {
                        sizes[i - 1] = spaceSize;
                    }
                } else if (!previous.equals(current)) {
                    sizes[i - 1] = spaceSize;
                }

                previous = current;
            }
        }
        return sizes;
    }
}
