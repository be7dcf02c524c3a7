/*
 * Keeps a vertical stack of numbered collapsible panes, each wrapping a component supplied by the
 * subclass through createComponent. Each pane's title bar has Add and Delete buttons. Add appends
 * a new pane and collapses the others, Delete removes its own pane, and both renumber the titles
 * through setIndices. getComponents returns the wrapped components in display order. In a headless
 * environment the list starts with no panes.
 */
package org.tornenex.genee.gui;

import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.CollapsiblePanes;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;

public abstract class AddRemoveComponentList {

    /**
     * Title is baseName followed by a 1-based position, and contentComponent is what getComponents
     * returns for this pane.
     */
    private class MyCollapsiblePane extends CollapsiblePane {
        private JButton addButton;

        private JComponent contentComponent;

        private JButton deleteButton;

        private MyCollapsiblePane() {
            super("");
            JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            panel.setOpaque(false);
            // Delete starts disabled; setIndices decides when it becomes usable.
            deleteButton = new JButton(IconManager.loadIcon("16x16/14763.delete.gif"));
            deleteButton.setToolTipText("Delete");
            deleteButton.setEnabled(false);
            addButton = new JButton(IconManager.loadIcon("16x16/10551.add_exc.gif"));
            addButton.setToolTipText("Add");
            ActionListener addActionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The new pane, and with it its createComponent result, is built before
                    // notifyAdded runs and before it is added to the stack.
                    MyCollapsiblePane pane = new MyCollapsiblePane();
                    notifyAdded();
                    collapsiblePanes.add(pane);
                    setIndices();

                    int cc = collapsiblePanes.getComponentCount();
                    for (int i = 0; i < cc; i++) {
                        Component c = collapsiblePanes.getComponent(i);
                        // Only the newly added pane stays expanded; a veto on collapsing just
                        // prints the stack trace.
                        if (c instanceof MyCollapsiblePane && c != pane) {
                            try {
                                ((CollapsiblePane) c).setCollapsed(true);
                            } catch (PropertyVetoException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }
            };
            addButton.addActionListener(addActionListener);
            ActionListener deleteActionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    collapsiblePanes.remove(MyCollapsiblePane.this);
                    collapsiblePanes.revalidate();
                    setIndices();
                }
            };
            deleteButton.addActionListener(deleteActionListener);
            panel.add(addButton);
            panel.add(deleteButton);
            setTitleComponent(panel);
            setTitleLabelGap(0);
            setSteps(1);
            contentComponent = createComponent();
            setContentPane(contentComponent);
        }

        public void setEnableDelete(boolean enabled) {
            deleteButton.setEnabled(enabled);
        }

        /**
         * With baseName "Item", index 0 gives "Item 1". Delete is disabled for that first pane
         * here, and setIndices re-enables it when other panes exist.
         */
        public void setIndex(int index) {
            setTitle(baseName + " " + (index + 1));
            deleteButton.setEnabled(index > 0);
        }
    }

    private String baseName;

    private CollapsiblePanes collapsiblePanes;

    public AddRemoveComponentList(String baseName) {
        this.baseName = baseName;
        collapsiblePanes = new CollapsiblePanes();
        collapsiblePanes.setGap(0);
        collapsiblePanes.setBackground(UIManager.getColor("Panel.background"));
        collapsiblePanes.addExpansion();
        // No initial pane is created without a display, so getComponents returns an empty list
        // there.
        if (!GraphicsEnvironment.isHeadless()) {
            collapsiblePanes.add(new MyCollapsiblePane());
            setIndices();
        }
    }

    public List<JComponent> getComponents() {
        List<JComponent> components = new ArrayList<JComponent>();
        int cc = collapsiblePanes.getComponentCount();
        for (int i = 0; i < cc; i++) {
            Component c = collapsiblePanes.getComponent(i);
            if (c instanceof MyCollapsiblePane) {
                components.add(((MyCollapsiblePane) c).contentComponent);
            }
        }
        return components;
    }

    protected abstract JComponent createComponent();

    protected void notifyAdded() {
        // do nothing
    }

    /**
     * Numbers the panes in stack order, skipping any other components. Example: three panes get
     * titles 1, 2 and 3, all deletable; after two deletions the single remaining pane has Delete
     * disabled, so the list never becomes empty through the buttons.
     */
    private void setIndices() {
        MyCollapsiblePane firstPane = null;
        int index = 0;
        int cc = collapsiblePanes.getComponentCount();
        for (int i = 0; i < cc; i++) {
            Component c = collapsiblePanes.getComponent(i);
            if (c instanceof MyCollapsiblePane) {
                ((MyCollapsiblePane) c).setIndex(index++);
                if (index == 1) {
                    firstPane = (MyCollapsiblePane) c;
                }
            }
        }
        if (index > 1) {
            firstPane.setEnableDelete(true);
        }
    }
}
