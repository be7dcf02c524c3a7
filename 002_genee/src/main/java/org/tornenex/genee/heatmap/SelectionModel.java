package org.tornenex.genee.heatmap;

import javax.swing.ListSelectionModel;

/**
 * The selected rows or columns of a project, in view indices (positions after sorting and
 * filtering) and in model indices (positions in the original dataset).
 */
public interface SelectionModel {
    void addSelectionListener(SelectionListener l);

    void removeSelectionListener(SelectionListener l);

    /**
     * @return the model indices of the selection, in view order
     */
    int[] getSelectedModelIndices();

    /**
     * @return the view indices of the selection, ascending
     */
    int[] getSelectedViewIndices();

    int getSelectionCount();

    /**
     * The selection in view indices; changing it changes this model.
     */
    ListSelectionModel getViewSelectionModel();

    boolean isViewIndexSelected(int viewIndex);

    /**
     * Replaces the selection; model indices that are not in the view are left out.
     */
    void setSelectedModelIndices(int[] modelIndices);
}
