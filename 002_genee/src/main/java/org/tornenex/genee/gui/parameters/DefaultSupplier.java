/*
 * Builds one comparison editor panel for an AbstractComparisonInputList and later turns it into
 * that comparison's value. get creates the name field, the Edit, Duplicate and Delete buttons, and
 * a ClassInputPanel bound to the owner's project, so get must run before getValue or
 * getCloseButton return anything useful. The Delete button is handed to the closeable list through
 * getCloseButton. Duplicate asks the owner for a fresh supplier and adds it to the list, and Edit
 * opens the class input panel in a dialog. Subclasses add fields to the form through
 * addCustomComponents.
 */
package org.tornenex.genee.gui.parameters;

import com.google.common.base.Supplier;
import com.jgoodies.forms.factories.ButtonBarFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEEWindow;
import org.tornenex.genee.gui.ClassInputPanel;
import org.tornenex.genee.gui.CloseablePanelList;
import org.tornenex.genee.gui.FormBuilder;
import org.tornenex.genee.gui.UIUtil;

class DefaultSupplier extends JPanel implements Supplier<Component>, CloseablePanelList.CloseButtonSupplier {

    protected ClassInputPanel classInputPanel;
    private JTextField comparisonNameTextField;
    private JButton deleteButton;
    private GENEEWindow inputWindow;
    private final AbstractComparisonInputList comparisonInputList;

    public DefaultSupplier(AbstractComparisonInputList comparisonInputList) {
        this.comparisonInputList = comparisonInputList;
    }


    /**
     * Adds dest to the owner's closeable list, so the duplicate appears as a new entry.
     */
    protected void copy(DefaultSupplier dest) {
        comparisonInputList.closeablePanelList.addCloseable(dest);
        ClassInputPanel newClassInputPanel = dest.classInputPanel;
    }


    @Override
    public Component get() {
        comparisonNameTextField = new JTextField(20);

        // The default name counts the suppliers already recorded: with two in supplierList, the
        // field reads "Comparison 3".
        comparisonNameTextField.setText("Comparison " + (comparisonInputList.supplierList.size() + 1));
        deleteButton = new JButton("Delete");
        JButton editBtn = new JButton("Edit");
        JButton duplicateBtn = new JButton("Duplicate");

        classInputPanel = new ClassInputPanel();
        classInputPanel.setProject(comparisonInputList.project);

        duplicateBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                DefaultSupplier c = (DefaultSupplier) comparisonInputList.createNewComponentSupplier();
                DefaultSupplier.this.copy(c);
            }
        });
        editBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The dialog is built only on the first click and holds the same classInputPanel
                // that getValue reads. OK only disposes it, so later clicks show the same window
                // and edits made in it are kept.
                if (inputWindow == null) {
                    inputWindow = Application.createDialog(UIUtil.getWindowForComponent(editBtn), "Edit Comparison");
                    inputWindow.getContentPane().add(classInputPanel.getJComponent());
                    JButton okButton = new JButton("OK");

                    okButton.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            inputWindow.dispose();
                        }
                    });
                    inputWindow.getContentPane().add(UIUtil.buildOKBar(okButton), BorderLayout.SOUTH);
                    inputWindow.pack();
                }
                inputWindow.setVisible(true);
            }
        });
        JPanel p = new JPanel(new BorderLayout());

        p.add(ButtonBarFactory.buildLeftAlignedBar(editBtn, duplicateBtn, deleteButton), BorderLayout.SOUTH);
        FormBuilder formBuilder = new FormBuilder();
        formBuilder.nextRow();
        formBuilder.addLabel("Comparison name:");
        formBuilder.add(comparisonNameTextField);

        // Hook between the name row and the closing nextRow, where subclasses add their own
        // fields.
        addCustomComponents(formBuilder);


        formBuilder.nextRow();

        p.add(formBuilder.getPanel());

        return p;
    }



    public Object getValue() {
        TwoClassComparison[] comparisons = classInputPanel.getTwoClassComparison();
        // The trimmed name is applied only when the panel yields exactly one comparison; when
        // there are several, each keeps the name it already has.
        if (comparisons.length == 1) {
            comparisons[0].setComparisonName(comparisonNameTextField.getText().trim());
        }
        return comparisons;
    }


    protected void addCustomComponents(FormBuilder formBuilder) {
    }


    @Override
    public JButton getCloseButton() {
        return deleteButton;
    }

    public String toString() {
        return "";
    }
}
