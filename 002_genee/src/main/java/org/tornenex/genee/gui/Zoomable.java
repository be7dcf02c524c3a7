package org.tornenex.genee.gui;

/**
 * A view that can be zoomed and whose display options can be edited.
 */
public interface Zoomable {

    void zoomIn();

    void zoomOut();

    /**
     * Shows the dialog with the display options of the view.
     */
    void showOptions();
}
