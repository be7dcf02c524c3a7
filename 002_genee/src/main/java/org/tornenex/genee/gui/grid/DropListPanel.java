package org.tornenex.genee.gui.grid;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.TransferHandler;

import org.tornenex.genee.gui.TransferableObject;

/**
 * A titled list that takes dropped data of the accepted types, each shown as a
 * {@link DragDropComponent}. Components dragged from another owner are adopted through setOwner
 * (an accepted type must then include DragDropComponent); other data gets a new component from
 * createDragDropComponent. With enable toggles, each component has a check box that enables or
 * disables it. Subclasses hear of each change through notifyChanged.
 */
public class DropListPanel implements DragOwner {

    private final Class<?>[] acceptDropTypes;

    private final boolean enableToggles;

    private final String name;

    private final JPanel panel = new JPanel(new BorderLayout());

    private final JPanel listPanel = new JPanel();

    private final List<DragDropComponent> components = new ArrayList<DragDropComponent>();

    public DropListPanel(Class<?>[] acceptDropTypes, boolean enableToggles, boolean vertical, Icon icon, String name) {
        this.acceptDropTypes = acceptDropTypes;
        this.enableToggles = enableToggles;
        this.name = name;
        listPanel.setLayout(new BoxLayout(listPanel, vertical ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
        panel.add(new JLabel(name, icon, JLabel.LEADING), BorderLayout.NORTH);
        panel.add(listPanel, BorderLayout.CENTER);
        panel.setBorder(BorderFactory.createEtchedBorder());
        TransferHandler dropHandler = new TransferHandler() {
            @Override
            public boolean canImport(TransferSupport support) {
                if (!support.isDataFlavorSupported(TransferableObject.FLAVOR)) {
                    return false;
                }
                try {
                    return accepts(support.getTransferable().getTransferData(TransferableObject.FLAVOR));
                } catch (Exception e) {
                    // the data can't be looked at before the drop on every platform
                    return true;
                }
            }

            @Override
            public boolean importData(TransferSupport support) {
                try {
                    Object data = support.getTransferable().getTransferData(TransferableObject.FLAVOR);
                    if (!accepts(data)) {
                        return false;
                    }
                    importObject(data);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        };
        panel.setTransferHandler(dropHandler);
        listPanel.setTransferHandler(dropHandler);
    }

    private boolean isAcceptedType(Object data) {
        for (Class<?> c : acceptDropTypes) {
            if (c.isInstance(data)) {
                return true;
            }
        }
        return false;
    }

    private boolean accepts(Object data) {
        if (data instanceof DragDropComponent) {
            DragDropComponent c = (DragDropComponent) data;
            return c.getOwner() != this && isAcceptedType(c) && isAcceptedType(c.getData());
        }
        return isAcceptedType(data);
    }

    /**
     * Takes a dropped component from its owner, or makes a component for dropped data.
     */
    private void importObject(Object data) {
        if (data instanceof DragDropComponent) {
            DragDropComponent c = (DragDropComponent) data;
            DragOwner source = c.getOwner();
            if (source != null) {
                source.removeDragDropComponent(c, false);
            }
            setOwner(c, this);
            add(c);
            notifyChanged(source != null ? source.getName() : null, name);
        } else {
            drop(data, true);
        }
    }

    /**
     * Adds a component for the data, as a drop of it does, and returns it. A subclass may return
     * a component it already holds, which is then not added again.
     */
    public DragDropComponent drop(Object data, boolean interactive) {
        DragDropComponent c = createDragDropComponent(data, this, interactive);
        if (!components.contains(c)) {
            add(c);
        }
        notifyChanged(null, name);
        return c;
    }

    private void add(final DragDropComponent c) {
        components.add(c);
        JComponent view = c.getComponent();
        if (enableToggles) {
            JPanel p = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
            final JCheckBox checkBox = new JCheckBox("", c.isEnabled());
            checkBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    c.setEnabled(checkBox.isSelected());
                    notifyChanged(name, name);
                }
            });
            p.add(checkBox);
            p.add(view);
            view = p;
        }
        view.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        listPanel.add(view);
        listPanel.add(Box.createVerticalStrut(2));
        listPanel.revalidate();
        listPanel.repaint();
    }

    /**
     * Makes the component for dropped data.
     */
    protected DragDropComponent createDragDropComponent(Object transferData, DragOwner dragOwner, boolean interactive) {
        return new DragDropButton(transferData, dragOwner, null);
    }

    /**
     * Makes this panel the owner of a component dragged here from another owner.
     */
    public void setOwner(DragDropComponent dragDropComponent, DragOwner owner) {
        dragDropComponent.setOwner(dragDropComponent.getData(), owner, dragDropComponent.getMenuCustomizer());
    }

    public void removeDragDropComponent(DragDropComponent dragDropComponent, boolean mouseOver) {
        int index = components.indexOf(dragDropComponent);
        if (index == -1) {
            return;
        }
        components.remove(index);
        // each component stands with the strut after it, in its own row when it has a check box
        listPanel.remove(2 * index + 1);
        listPanel.remove(2 * index);
        listPanel.revalidate();
        listPanel.repaint();
        notifyChanged(name, null);
    }

    /**
     * Called after every change: a drop, a removal, or a component enabled or disabled.
     */
    public void notifyChanged(String sourceOwnerName, String destOwnerName) {
    }

    public List<Object> getDroppedData() {
        List<Object> data = new ArrayList<Object>();
        for (DragDropComponent c : components) {
            data.add(c.getData());
        }
        return data;
    }

    public List<DragDropComponent> getDragDropComponents() {
        return new ArrayList<DragDropComponent>(components);
    }

    /**
     * The components, the disabled ones too or only the enabled ones.
     */
    public List<DragDropComponent> getDragDropComponents(boolean includeDisabled) {
        List<DragDropComponent> list = new ArrayList<DragDropComponent>();
        for (DragDropComponent c : components) {
            if (includeDisabled || c.isEnabled()) {
                list.add(c);
            }
        }
        return list;
    }

    public String getName() {
        return name;
    }

    public JComponent getComponent() {
        return panel;
    }
}
