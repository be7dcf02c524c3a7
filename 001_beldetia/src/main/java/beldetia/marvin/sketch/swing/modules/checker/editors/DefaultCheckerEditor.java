package beldetia.marvin.sketch.swing.modules.checker.editors;

import beldetia.checkers.AbstractStructureChecker;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.SubstructureChecker;
import beldetia.marvin.sketch.swing.checker.editor.CheckerEditor;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Edits the {@link beldetia.checkers.Persistent} settings of a checker: a check box for each
 * switch, a text field for each text or number. A change goes through the checker's setter when it
 * has one, so the checker reports it.
 */
public class DefaultCheckerEditor implements CheckerEditor {

    private JPanel panel = null;
    private StructureChecker checker = null;

    @Override
    public Component getEditorComponent(StructureChecker checker) {
        JComponent component = getUndecoratedEditorComponent(checker);
        component.setBorder(BorderFactory.createTitledBorder(checker.getDescriptor().getName()));
        return component;
    }

    /**
     * @return the component of the last checker edited, without border
     */
    public JComponent getUndecoratedEditorComponent() {
        return panel;
    }

    private JComponent getUndecoratedEditorComponent(StructureChecker checker) {
        this.checker = checker;
        panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 2, 2, 2);
        for (final Field field : AbstractStructureChecker.getPersistentFields(checker.getClass())) {
            Object value = getValue(field);
            if (field.getType() == boolean.class) {
                final JCheckBox box = new JCheckBox(getLabel(field), Boolean.TRUE.equals(value));
                box.addActionListener(e -> setValue(field, box.isSelected()));
                c.gridwidth = 2;
                panel.add(box, c);
            } else {
                final JTextField text = new JTextField(value == null ? "" : value.toString(), 24);
                text.getDocument().addDocumentListener(new DocumentListener() {
                    private void changed() {
                        setText(field, text.getText());
                    }

                    public void insertUpdate(DocumentEvent e) {
                        changed();
                    }

                    public void removeUpdate(DocumentEvent e) {
                        changed();
                    }

                    public void changedUpdate(DocumentEvent e) {
                        changed();
                    }
                });
                c.gridwidth = 1;
                panel.add(new JLabel(getLabel(field)), c);
                c.gridx = 1;
                c.fill = GridBagConstraints.HORIZONTAL;
                panel.add(text, c);
                c.gridx = 0;
                c.fill = GridBagConstraints.NONE;
            }
            c.gridy++;
        }
        return panel;
    }

    /**
     * @return true if the checker may get a name of the user's choice
     */
    public boolean isRenamable() {
        return checker instanceof SubstructureChecker;
    }

    /**
     * Returns the label of a setting; here the field name split into words.
     */
    protected String getLabel(Field field) {
        String name = field.getName();
        StringBuilder label = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (i == 0) {
                label.append(Character.toUpperCase(ch));
            } else if (Character.isUpperCase(ch)) {
                label.append(' ').append(Character.toLowerCase(ch));
            } else {
                label.append(ch);
            }
        }
        return label.toString();
    }

    private Object getValue(Field field) {
        try {
            return field.get(checker);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    private void setText(Field field, String text) {
        try {
            if (field.getType() == int.class) {
                setValue(field, Integer.parseInt(text.trim()));
            } else if (field.getType() == double.class) {
                setValue(field, Double.parseDouble(text.trim()));
            } else {
                setValue(field, text);
            }
        } catch (NumberFormatException e) {
            // an unfinished number is not set
        }
    }

    private void setValue(Field field, Object value) {
        String name = field.getName();
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        Class<?> type = field.getType();
        try {
            Method method = checker.getClass().getMethod(setter, type);
            method.invoke(checker, value);
        } catch (NoSuchMethodException e) {
            try {
                field.set(checker, value);
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
