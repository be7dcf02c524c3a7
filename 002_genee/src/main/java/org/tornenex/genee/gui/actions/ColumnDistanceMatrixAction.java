package org.tornenex.genee.gui.actions;

/**
 * The distance or similarity matrix of the columns.
 */
public class ColumnDistanceMatrixAction extends DistanceMatrixAction {

    public ColumnDistanceMatrixAction() {
        super(false);
    }
}
