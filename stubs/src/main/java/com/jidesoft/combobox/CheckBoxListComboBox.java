/*
 * Stand-in for JIDE's commercial com.jidesoft.combobox.CheckBoxListComboBox (not in jide-oss): a
 * plain-Swing combo box whose popup is a list with a check box per item (jide-oss CheckBoxList); the
 * box shows the checked items. Only the members the project calls are here.
 */
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListModel;

import com.jidesoft.swing.CheckBoxList;

public class CheckBoxListComboBox extends JPanel {

    private final JLabel label = new JLabel(" ");

    private final DefaultListModel listModel = new DefaultListModel();

    private final CheckBoxList list = new CheckBoxList(listModel);

    private final JPopupMenu popup = new JPopupMenu();

    public CheckBoxListComboBox() {
        super(new BorderLayout());
        setBorder(BorderFactory.createEtchedBorder());
        add(label, BorderLayout.CENTER);
        add(new JLabel("\u25be"), BorderLayout.EAST);
        popup.add(new JScrollPane(list));
        list.getCheckBoxListSelectionModel().addListSelectionListener(e -> updateLabel());
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (isEnabled()) {
                    popup.setPreferredSize(new Dimension(Math.max(getWidth(), 150), 200));
                    popup.show(CheckBoxListComboBox.this, 0, getHeight());
                }
            }
        });
    }

    private void updateLabel() {
        StringBuilder sb = new StringBuilder();
        for (Object o : getSelectedObjects()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(o);
        }
        label.setText(sb.length() == 0 ? " " : sb.toString());
    }

    /**
     * Replaces the items with those of the model.
     */
    public void setModel(ComboBoxModel model) {
        listModel.clear();
        for (int i = 0; i < model.getSize(); i++) {
            listModel.addElement(model.getElementAt(i));
        }
        updateLabel();
    }

    public ListModel getModel() {
        return listModel;
    }

    public Object[] getSelectedObjects() {
        return list.getCheckBoxListSelectedValues();
    }

    public void setSelectedObjects(Object[] objects) {
        list.setSelectedObjects(objects == null ? new Object[0] : objects);
        updateLabel();
    }

    /**
     * An index of -1 clears the checks.
     */
    public void setSelectedIndex(int index) {
        if (index < 0) {
            list.getCheckBoxListSelectionModel().clearSelection();
        } else {
            list.getCheckBoxListSelectionModel().addSelectionInterval(index, index);
        }
        updateLabel();
    }

    /**
     * The text of the box cannot be typed in; the value is always false here.
     */
    public void setEditable(boolean editable) {
    }

    public void setSelectionMode(int selectionMode) {
        list.getCheckBoxListSelectionModel().setSelectionMode(selectionMode);
    }

    public List<Object> getSelectedList() {
        List<Object> selected = new ArrayList<Object>();
        for (Object o : getSelectedObjects()) {
            selected.add(o);
        }
        return selected;
    }
}
