package org.tornenex.genee.heatmap;

/**
 * The selected rows of a project.
 */
public class RowSelectionModel extends AbstractSelectionModel {
    public RowSelectionModel(Project project) {
        super(project);
    }

    protected int convertModelIndexToView(int modelIndex) {
        return project.convertModelRowIndexToView(modelIndex);
    }

    protected int convertViewIndexToModel(int viewIndex) {
        return project.convertViewRowIndexToModel(viewIndex);
    }
}
