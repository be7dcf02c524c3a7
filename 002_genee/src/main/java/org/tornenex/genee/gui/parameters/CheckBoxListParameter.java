package org.tornenex.genee.gui.parameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

import com.jidesoft.swing.CheckBoxList;

/**
 * A list of choices with a check box each; the value is the checked choices. As text the choices
 * are separated by commas.
 */
public class CheckBoxListParameter implements InputParameter<Object[]> {

    private final DefaultListModel model = new DefaultListModel();

    private final CheckBoxList checkBoxList = new CheckBoxList(model);

    private final JScrollPane scrollPane = new JScrollPane(checkBoxList);

    public CheckBoxListParameter() {
        checkBoxList.setVisibleRowCount(6);
    }

    @Override
    public JComponent getJComponent() {
        return scrollPane;
    }

    @Override
    public Object[] getParameterValue() {
        return checkBoxList.getCheckBoxListSelectedValues();
    }

    @Override
    public Class<?> getValueClass() {
        return Object[].class;
    }

    /**
     * Replaces the choices, keeping the checks of those still offered.
     */
    @Override
    public void init(Object value) {
        Object[] selected = checkBoxList.getCheckBoxListSelectedValues();
        model.removeAllElements();
        if (value != null) {
            for (Object choice : (Object[]) value) {
                model.addElement(choice);
            }
        }
        setSelection(selected);
    }

    public void setSelection(Object[] values) {
        checkBoxList.setSelectedObjects(values == null ? new Object[0] : values);
    }

    public boolean isSelectionEmpty() {
        return checkBoxList.getCheckBoxListSelectedIndices().length == 0;
    }

    @Override
    public void setValueFromString(String s) {
        setValueFromString(s, true);
    }

    /**
     * Checks the choices named in the comma-separated text.
     */
    public void setValueFromString(String s, boolean matchCase) {
        List<String> names = Arrays.asList(s.split(","));
        List<Object> selection = new ArrayList<Object>();
        for (int i = 0; i < model.size(); i++) {
            Object choice = model.get(i);
            for (String name : names) {
                name = name.trim();
                String text = String.valueOf(choice);
                if (matchCase ? text.equals(name) : text.equalsIgnoreCase(name)) {
                    selection.add(choice);
                }
            }
        }
        setSelection(selection.toArray());
    }
}
