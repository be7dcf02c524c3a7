package org.tornenex.genee.gui.grid;

/**
 * Holds dragged components, such as a {@link DropListPanel}: components dragged out of it are
 * removed from it, and it is told when its components change.
 */
public interface DragOwner {

    String getName();

    void removeDragDropComponent(DragDropComponent dragDropComponent, boolean mouseOver);

    void notifyChanged(String sourceOwnerName, String destOwnerName);
}
