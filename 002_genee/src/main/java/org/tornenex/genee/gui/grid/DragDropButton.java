package org.tornenex.genee.gui.grid;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.datatransfer.Transferable;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.TransferHandler;

import org.tornenex.genee.gui.TransferableObject;
import org.tornenex.genee.gui.dnd.DragHelper;
import org.tornenex.genee.gui.dnd.PatchedTransferHandler;

/**
 * A button standing for dropped data: its text is the data's, a click opens its menu (the items
 * of the menu customizer and Remove), and it can be dragged on to another owner.
 */
public class DragDropButton implements DragDropComponent {

    /**
     * Adds items for the data to the button's menu.
     */
    public interface PopupMenuCustomizer {

        void customize(JMenu menu, Object data);
    }

    private final JButton button = new JButton();

    private Object data;

    private DragOwner owner;

    private PopupMenuCustomizer menuCustomizer;

    private boolean enabled = true;

    public DragDropButton(Object data, DragOwner owner, PopupMenuCustomizer menuCustomizer) {
        setOwner(data, owner, menuCustomizer);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JMenu menu = new JMenu();
                if (DragDropButton.this.menuCustomizer != null) {
                    DragDropButton.this.menuCustomizer.customize(menu, DragDropButton.this.data);
                }
                menu.add(new AbstractAction("Remove") {
                    public void actionPerformed(ActionEvent e) {
                        DragDropButton.this.owner.removeDragDropComponent(DragDropButton.this, false);
                    }
                });
                menu.getPopupMenu().show(button, 0, button.getHeight());
            }
        });
        new DragHelper(button, new PatchedTransferHandler() {
            @Override
            protected Transferable createTransferable(JComponent c) {
                return new TransferableObject<DragDropComponent>(DragDropButton.this);
            }
        }, TransferHandler.MOVE);
    }

    public Object getData() {
        return data;
    }

    public DragOwner getOwner() {
        return owner;
    }

    public PopupMenuCustomizer getMenuCustomizer() {
        return menuCustomizer;
    }

    public void setOwner(Object data, DragOwner owner, PopupMenuCustomizer menuCustomizer) {
        this.data = data;
        this.owner = owner;
        this.menuCustomizer = menuCustomizer;
        button.setText(String.valueOf(data));
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public JComponent getComponent() {
        return button;
    }
}
