package org.tornenex.genee.filter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.tornenex.genee.gui.FormBuilder;

/**
 * The "Top" tab of a numeric column's filter pane: keeps the top or bottom N rows by the
 * column's value (a TopFilter). N = 0 leaves the filter empty.
 */
public class TopFilterComponent extends JPanel implements FilterComponent {

    private Filters.TopFilter filter;

    public TopFilterComponent(final Filters.TopFilter filter) {
        super(new BorderLayout());
        this.filter = filter;
        final JComboBox topOrBottom = new JComboBox(new String[]{"Top", "Bottom"});
        topOrBottom.setSelectedIndex(filter.isTop() ? 0 : 1);
        final JSpinner nSpinner = new JSpinner(new SpinnerNumberModel(Math.max(0, filter.getN()), 0,
                Integer.MAX_VALUE, 1));

        FormBuilder builder = new FormBuilder();
        builder.nextRow();
        builder.add(topOrBottom);
        builder.add(nSpinner);
        add(builder.getPanel(), BorderLayout.NORTH);

        topOrBottom.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                filter.setTop(topOrBottom.getSelectedIndex() == 0);
            }
        });
        nSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                filter.setN(((Number) nSpinner.getValue()).intValue());
            }
        });
    }

    public JComponent getComponent() {
        return this;
    }

    public Filter getFilter() {
        return filter;
    }
}
