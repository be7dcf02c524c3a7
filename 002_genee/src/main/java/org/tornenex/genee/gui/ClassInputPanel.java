/*
 * Builds a vertical stack of collapsible panes, each holding one two-class comparison editor,
 * which the user can add or remove through buttons in each pane's title. The shared project is
 * pushed into every editor by setProject and into each new pane as it is added.
 * getTwoClassComparison gathers the comparisons of all panes in display order. setIndices
 * renumbers the titles and decides which delete buttons are enabled after each add or delete.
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
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.tornenex.genee.gui.parameters.TwoClassComparison;
import org.tornenex.genee.heatmap.Project;

public class ClassInputPanel {

    private CollapsiblePanes collapsiblePanes = new CollapsiblePanes();
    private JComponent component;
    /**
     * Stays null until setProject is called; panes added before then are initialised with null.
     */
    private Project project;

    public ClassInputPanel() {

        collapsiblePanes.setGap(0);
        collapsiblePanes.setBackground(UIManager.getColor("Panel.background"));
        collapsiblePanes.addExpansion();

        // Without a display no pane is created, so getTwoClassComparison then returns an empty
        // array.
        if (!GraphicsEnvironment.isHeadless()) {
            collapsiblePanes.add(new MyCollapsiblePane());      // add a first collapsible component
        }

        component = collapsiblePanes;
    }

    public JComponent getJComponent() {
        return component;
    }

    public Project getProject() {
        return project;
    }

    public TwoClassComparison[] getTwoClassComparison() {
        List<TwoClassComparison> comparisons = new ArrayList<TwoClassComparison>();
        for (int i = 0, cc = collapsiblePanes.getComponentCount(); i < cc; i++) {
            Component c = collapsiblePanes.getComponent(i);
            if (c instanceof ClassInputPanel.MyCollapsiblePane) {
                TwoClassComparison[] tmp = ((MyCollapsiblePane) c).multiComparisonComponent.getTwoClassComparisons();
                // Panes that return null or no comparisons are skipped; the result is an array,
                // possibly empty, never null.
                if (tmp != null && tmp.length > 0) {
                    comparisons.addAll(Arrays.asList(tmp));
                }
            }
        }
        return comparisons.toArray(new TwoClassComparison[0]);
    }

    public void setProject(Project project) {
        this.project = project;
        // Only panes present now are updated; panes added later get the project in the add
        // button's listener.
        for (int i = 0, cc = collapsiblePanes.getComponentCount(); i < cc; i++) {
            Component c = collapsiblePanes.getComponent(i);
            if (c instanceof ClassInputPanel.MyCollapsiblePane) {
                ((MyCollapsiblePane) c).multiComparisonComponent.init(project);         // same project in all components
            }
        }
    }

    /**
     * Titles run from "Comparison 1" in display order, and every pane but the first gets an
     * enabled delete button through setIndex. The first pane's button is enabled only when at
     * least two panes exist: with one pane index ends at 1 and its delete stays off, so the last
     * remaining pane cannot be deleted; with three panes index ends at 3 and all three can be
     * deleted.
     */
    private void setIndices() {
        MyCollapsiblePane p = null;
        int index = 0;
        for (int i = 0, cc = collapsiblePanes.getComponentCount(); i < cc; i++) {
            Component c = collapsiblePanes.getComponent(i);
            if (c instanceof ClassInputPanel.MyCollapsiblePane) {
                ((MyCollapsiblePane) c).setIndex(index++);
                // Remembers the first pane, whose setIndex(0) call has just disabled its delete
                // button.
                if (index == 1) {
                    p = (MyCollapsiblePane) c;
                }
            }
        }
        if (index > 1) {
            p.setEnableDelete(true);
        }
    }

    private class MyCollapsiblePane extends CollapsiblePane {

        private JButton addButton;
        private JButton deleteButton;

        private TwoClassComparisonComponent multiComparisonComponent;
        private JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));

        private MyCollapsiblePane()
        {
            // setIndices replaces this title whenever it renumbers the stack; the pane created by
            // the outer constructor is never renumbered there and keeps this title.
            super("Comparison 1");

            panel.setOpaque(false);
            deleteButton = new JButton(IconManager.loadIcon("16x16/14763.delete.gif"));
            deleteButton.setToolTipText("Delete comparison");
            // Starts disabled; setIndices enables it once the pane is not alone.
            deleteButton.setEnabled(false);

            addButton = new JButton(IconManager.loadIcon("16x16/10551.add_exc.gif"));
            addButton.setToolTipText("Add another comparison");

            ActionListener addActionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    MyCollapsiblePane pane = new MyCollapsiblePane();
                    // Uses the current project so the new editor matches the existing ones.
                    pane.multiComparisonComponent.init(project);
                    collapsiblePanes.add(pane);
                    // Renumbers before collapsing, so titles and delete buttons are current when
                    // the new pane is shown expanded.
                    setIndices();
                    // collapse all panes except the new one
                    for (int i = 0, cc = collapsiblePanes.getComponentCount(); i < cc; i++) {
                        Component c = collapsiblePanes.getComponent(i);
                        if (c instanceof ClassInputPanel.MyCollapsiblePane && c != pane) {
                            // If a listener vetoes the collapse, that pane stays expanded and only
                            // the stack trace is printed.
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
                    // The remaining panes are renumbered, so deleting "Comparison 2" of three
                    // turns the old "Comparison 3" into "Comparison 2".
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

            multiComparisonComponent = new TwoClassComparisonComponent();
            setContentPane(multiComparisonComponent.getJComponent());
        }

        public void setEnableDelete(boolean enable) {
            deleteButton.setEnabled(enable);
        }

        public void setIndex(int index) {
            setTitle("Comparison " + (index + 1));
            deleteButton.setEnabled(index > 0);
        }

    }

}
