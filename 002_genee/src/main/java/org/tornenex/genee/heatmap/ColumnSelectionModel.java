package org.tornenex.genee.heatmap;

/**
 * The selected columns of a project.
 */
public class ColumnSelectionModel extends AbstractSelectionModel {
    public ColumnSelectionModel(Project project) {
        super(project);
    }

    protected int convertModelIndexToView(int modelIndex) {
        return project.convertModelColumnIndexToView(modelIndex);
    }

    protected int convertViewIndexToModel(int viewIndex) {
        return project.convertViewColumnIndexToModel(viewIndex);
    }
}
