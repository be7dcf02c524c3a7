package org.tornenex.genee.gui.grid;

import javax.swing.JComponent;

/**
 * A component standing for dropped data in a {@link DragOwner}. It can be dragged on to another
 * owner, which then adopts it through setOwner; a disabled one stays in its owner but is not used.
 */
public interface DragDropComponent {

    Object getData();

    DragOwner getOwner();

    DragDropButton.PopupMenuCustomizer getMenuCustomizer();

    void setOwner(Object data, DragOwner owner, DragDropButton.PopupMenuCustomizer menuCustomizer);

    boolean isEnabled();

    void setEnabled(boolean enabled);

    JComponent getComponent();
}
