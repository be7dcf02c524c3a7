package org.tornenex.genee.application;

import org.tornenex.genee.heatmap.DisplayInfo;

/**
 * A tree node that can be opened in a window. Nodes marked to open automatically are opened when
 * they are added to the application.
 */
public abstract class ViewableGENEETreeNode extends GENEETreeNode {

    private boolean autoOpen = true;

    protected ViewableGENEETreeNode() {
    }

    /**
     * The component that shows this node, and what its window should be told.
     */
    public abstract DisplayInfo getDisplayInfo();

    public boolean isAutoOpen() {
        return autoOpen;
    }

    public void setAutoOpen(boolean autoOpen) {
        this.autoOpen = autoOpen;
    }
}
