package org.tornenex.genee.filter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.tornenex.genee.gui.FormBuilder;

/**
 * The "Range" tab of a numeric column's filter pane: a minimum and a maximum field that set the
 * lower (f1) and upper (f2) bound of a RangeFilter. A blank field leaves that side open.
 */
public class RangeFilterComponent extends JPanel implements FilterComponent {

    private Filters.RangeFilter filter;
    private JTextField minField = new JTextField(8);
    private JTextField maxField = new JTextField(8);

    public RangeFilterComponent(Filters.RangeFilter filter) {
        super(new BorderLayout());
        this.filter = filter;
        minField.setText(toText(filter.f1.getValue()));
        maxField.setText(toText(filter.f2.getValue()));

        FormBuilder builder = new FormBuilder();
        builder.nextRow();
        builder.addLabel("Minimum:");
        builder.add(minField);
        builder.nextRow();
        builder.addLabel("Maximum:");
        builder.add(maxField);
        add(builder.getPanel(), BorderLayout.NORTH);

        ActionListener updater = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                update();
            }
        };
        FocusAdapter focusUpdater = new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                update();
            }
        };
        minField.addActionListener(updater);
        maxField.addActionListener(updater);
        minField.addFocusListener(focusUpdater);
        maxField.addFocusListener(focusUpdater);
    }

    private static String toText(float value) {
        return Float.isNaN(value) ? "" : String.valueOf(value);
    }

    private static float toValue(JTextField field) {
        String text = field.getText().trim();
        if (text.length() == 0) {
            return Float.NaN;
        }
        try {
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            field.setText("");
            return Float.NaN;
        }
    }

    private void update() {
        float min = toValue(minField);
        float max = toValue(maxField);
        if (Float.compare(min, filter.f1.getValue()) != 0 || Float.compare(max, filter.f2.getValue()) != 0) {
            filter.f1.setValue(min);
            filter.f2.setValue(max);
            filter.fireFilterChanged();
        }
    }

    public JComponent getComponent() {
        return this;
    }

    public Filter getFilter() {
        return filter;
    }
}
