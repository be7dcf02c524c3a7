package org.tornenex.genee.heatmap;

import javax.swing.ListSelectionModel;

import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.Vector;

/**
 * A helper class for selecting/deselecting the members of a category
 *
 */
public class SelectCategoryMembers {

    /**
     * Selects a category based on the given metadata index, value and orientation (rows/columns)
     *
     * @param project the current project state
     * @param metadataIndex the metadata index
     * @param value the current value
     * @param equals whether the value must match or not match the actual value
     * @param rows a flag for whether the category selection is for rows or columns
     */
    public SelectCategoryMembers(final Project project, final int metadataIndex, final Object value, boolean equals, boolean rows) {
        final Dataset dataset = project.getSortedFilteredDataset();
        final MetadataModel metadata = rows ? dataset.getRowMetadata() : dataset.getColumnMetadata();
        final ListSelectionModel selectionModel = rows ? project.getRowSelectionModel().getViewSelectionModel() : project.getColumnSelectionModel().getViewSelectionModel();

        // Adjusting mode batches the clear and all the additions, so listeners can treat them as
        // one final change.
        selectionModel.setValueIsAdjusting(true);
        selectionModel.clearSelection();
        final Vector vector = metadata.get(metadataIndex);
        final int nrows = metadata.getItemCount();
        // Row i here is a view index of the sorted, filtered dataset, which matches the view
        // selection model.
        for (int i = 0; i < nrows; i++) {
            boolean eq = equals(value, vector.getValue(i));
            // With equals false, every row whose value does not match is selected, including rows
            // holding null.
            if (eq == equals) {
                selectionModel.addSelectionInterval(i, i);
            }
        }
        selectionModel.setValueIsAdjusting(false);
    }

    /**
     * Null matches only null. Otherwise the value's own equals decides, so an Integer 1 does not
     * match a Long 1.
     */
    private static boolean equals(Object obj1, Object obj2) {
        if (obj1 == null) {
            return (obj2 == null);
        } else {
            return obj1.equals(obj2);
        }
    }
}
