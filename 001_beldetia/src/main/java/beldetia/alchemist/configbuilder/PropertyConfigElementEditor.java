package beldetia.alchemist.configbuilder;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Edits the settings of an element that are bean properties of its own class: a check box for
 * each switch, a text field for each text. A value the element rejects is shown in red.
 */
public class PropertyConfigElementEditor extends AbstractConfigElementEditor {

    @Override
    protected LayoutManager getMainLayout() {
        return new GridBagLayout();
    }

    @Override
    protected void addComponents() {
    }

    @Override
    protected void initialize() {
        mainPanel.removeAll();
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(4, 4, 4, 4);
        mainPanel.add(getTitle(getElement().getName() + " options"), c);
        try {
            BeanInfo info = Introspector.getBeanInfo(getElement().getClass(), ConfigElement.class);
            for (final PropertyDescriptor property : info.getPropertyDescriptors()) {
                if (property.getReadMethod() == null || property.getWriteMethod() == null) {
                    continue;
                }
                c.gridy++;
                Object value = property.getReadMethod().invoke(getElement());
                if (property.getPropertyType() == boolean.class) {
                    final JCheckBox box = new JCheckBox(property.getDisplayName(), Boolean.TRUE.equals(value));
                    box.addActionListener(e -> set(property, box.isSelected()));
                    c.gridx = 0;
                    c.gridwidth = 2;
                    mainPanel.add(box, c);
                } else if (property.getPropertyType() == String.class) {
                    final JTextField field = new JTextField(value == null ? "" : value.toString(), 24);
                    field.getDocument().addDocumentListener(new DocumentListener() {
                        private void changed() {
                            field.setForeground(set(property, field.getText()) ? null : java.awt.Color.RED);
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
                    c.gridx = 0;
                    c.gridwidth = 1;
                    mainPanel.add(new JLabel(property.getDisplayName()), c);
                    c.gridx = 1;
                    mainPanel.add(field, c);
                }
            }
        } catch (IntrospectionException | ReflectiveOperationException e) {
            mainPanel.add(new JLabel("The options cannot be shown: " + e.getMessage()), c);
        }
        c.gridy++;
        c.weighty = 1;
        mainPanel.add(new JLabel(" "), c);
        mainPanel.revalidate();
        mainPanel.repaint();
    }

    private boolean set(PropertyDescriptor property, Object value) {
        try {
            property.getWriteMethod().invoke(getElement(), value);
            return true;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
