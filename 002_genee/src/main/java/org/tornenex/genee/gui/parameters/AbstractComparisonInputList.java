/*
 * Holds a growing list of comparison editors, each supplied by a subclass, and returns their
 * combined values as the parameter value. The closeable panel list reports each added or deleted
 * supplier through its notify callbacks, which keep supplierList in step with what is shown. The
 * Add Comparison button and the first init(Project) call both append a new supplier, and
 * getParameterValue asks each DefaultSupplier for its value in list order.
 */
package org.tornenex.genee.gui.parameters;

import com.google.common.base.Supplier;
import com.jgoodies.forms.factories.ButtonBarFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.tornenex.genee.gui.CloseablePanelList;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.matrix.Vector;

public abstract class AbstractComparisonInputList implements InputParameter<Object[]> {

    private boolean initted;
    /**
     * Package-visible so DefaultSupplier can read its size when naming a new comparison; only the
     * two notify callbacks change it.
     */
    List<Supplier<Component>> supplierList = new ArrayList<>();
    private JPanel panel;
    Project project;
    CloseablePanelList closeablePanelList;

    public AbstractComparisonInputList() {

        closeablePanelList = new CloseablePanelList() {
            @Override
            protected void notifyAdded(Supplier<Component> c) {
                supplierList.add(c);
            }

            @Override
            protected void notifyDeleted(Supplier<Component> c) {
                supplierList.remove(c);
            }
        };

        panel = new JPanel(new BorderLayout());
        panel.add(closeablePanelList, BorderLayout.CENTER);

        JButton addBtn = new JButton("Add Comparison");
        addBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                closeablePanelList.addCloseable(createNewComponentSupplier());
            }
        });

        panel.add(ButtonBarFactory.buildLeftAlignedBar(addBtn), BorderLayout.SOUTH);


    }

    @Override
    public JComponent getJComponent() {
        return panel;
    }

    @Override
    public Object[] getParameterValue() {
        // A disabled panel yields an empty array instead of any comparison.
        if (!getJComponent().isEnabled()) {
            return new Vector[0];
        } else {
            Object[] results = new Object[supplierList.size()];
            for (int i = 0; i < supplierList.size(); i++) {
                // Every supplier must be a DefaultSupplier, because the cast fails for any other
                // type; each entry of the result is that supplier's array of comparisons.
                DefaultSupplier supplier = (DefaultSupplier) supplierList.get(i);
                results[i] = supplier.getValue();
            }
            return results;
        }
    }

    @Override
    public void init(Object value) {

    }

    protected abstract Supplier<Component> createNewComponentSupplier();

    /**
     * Sets the project and, on the first call, adds an initial comparison.
     */
    public void init(Project project) {
        // The project is stored before the first comparison is added, and later calls only replace
        // the project without adding another row.
        this.project = project;
        if (!initted) {
            initted = true;
            closeablePanelList.addCloseable(createNewComponentSupplier());
        }
    }
}
