/*
 * Shows caller-supplied components as a stack of collapsible panes, each titled with a name plus
 * its position and closed by its own delete button. Adding a component expands only the new pane.
 * Deleting removes the pane and renumbers the rest. It then calls the listener given to the
 * constructor with an event whose source is the removed content, so the owner can tell which
 * component went.
 */
package org.tornenex.genee.gui;

import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.CollapsiblePanes;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class CloseableComponentList {

    private CollapsiblePanes collapsiblePanes;
    /**
     * Called on every deletion after the pane has already been removed; it must not be null once a
     * delete button is pressed.
     */
    private ActionListener deleteActionListener;

    public CloseableComponentList(ActionListener deleteActionListener) {
        this.deleteActionListener = deleteActionListener;
        collapsiblePanes = new CollapsiblePanes();
        collapsiblePanes.setGap(0);
        collapsiblePanes.setBackground(UIManager.getColor("Panel.background"));
        collapsiblePanes.addExpansion();
    }

    public void add(JComponent content, String name) {
        // The content is renamed to name, and that name becomes the base of the pane title.
        MyCollapsiblePane pane = new MyCollapsiblePane(content, name);
        collapsiblePanes.add(pane);
        setIndices();
        // collapse all panes except the new one
        for (int i = 0, cc = collapsiblePanes.getComponentCount(); i < cc; i++) {
            Component c = collapsiblePanes.getComponent(i);
            // Only panes created by this class are collapsed; other children of the stack are left
            // as they are.
            if (c instanceof MyCollapsiblePane && c != pane) {
                try {
                    ((CollapsiblePane) c).setCollapsed(true);
                } catch (PropertyVetoException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the contents in display order, so a content's array index is the number in its title
     * minus one.
     */
    public JComponent[] getComponents() {
        List<JComponent> list = new ArrayList<JComponent>();
        for (int i = 0, cc = collapsiblePanes.getComponentCount(); i < cc; i++) {
            Component c = collapsiblePanes.getComponent(i);
            if (c instanceof MyCollapsiblePane) {
                list.add(((MyCollapsiblePane) c).getContentPane());
            }
        }
        return list.toArray(new JComponent[0]);
    }

    public JComponent getJComponent() {
        return collapsiblePanes;
    }

    /**
     * Numbers panes from 1 in display order: two panes named "Filter" become "Filter 1" and
     * "Filter 2", and after the first is deleted the remaining one becomes "Filter 1".
     */
    private void setIndices() {
        int index = 0;
        for (int i = 0, cc = collapsiblePanes.getComponentCount(); i < cc; i++) {
            Component c = collapsiblePanes.getComponent(i);
            if (c instanceof MyCollapsiblePane) {
                ((MyCollapsiblePane) c).setIndex(index++);
            }
        }
    }

    private class MyCollapsiblePane extends CollapsiblePane {

        private JPanel panel;
        private JButton deleteButton;

        private MyCollapsiblePane(final JComponent content, String name)
        {
            super();
            content.setName(name);
            panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            panel.setOpaque(false);
            deleteButton = new JButton(IconManager.loadIcon("16x16/14763.delete.gif"));
            deleteButton.setToolTipText("Delete");
            
            ActionListener deleteButtonActionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    collapsiblePanes.remove(MyCollapsiblePane.this);
                    collapsiblePanes.revalidate();
                    setIndices();
                    // The event keeps the original id and command but uses the content as its
                    // source, so the listener's getSource identifies the removed component.
                    deleteActionListener.actionPerformed(new ActionEvent(content, e.getID(), e.getActionCommand()));
                }
            };
            deleteButton.addActionListener(deleteButtonActionListener);
    
            panel.add(deleteButton);
            setTitleComponent(panel);
            setTitleLabelGap(0);
            setSteps(1);

            setContentPane(content);
            // add replaces this title straight away through setIndices.
            setTitle(content.getName());
        }

        public void setIndex(int index) {
            // The base name is read back from the content, which the constructor set, so repeated
            // renumbering never stacks numbers.
            setTitle(getContentPane().getName() + " " + (index + 1));
        }

    }

}
