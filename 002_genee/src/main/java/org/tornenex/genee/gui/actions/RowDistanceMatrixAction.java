package org.tornenex.genee.gui.actions;

/**
 * The distance or similarity matrix of the rows.
 */
public class RowDistanceMatrixAction extends DistanceMatrixAction {

    public RowDistanceMatrixAction() {
        super(true);
    }
}
