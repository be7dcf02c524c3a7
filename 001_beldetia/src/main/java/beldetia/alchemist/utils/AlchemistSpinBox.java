package beldetia.alchemist.utils;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A small integer spin box for tool bars. Value changes are reported as the property
 * "AlchemistSpinBox_Value".
 */
public class AlchemistSpinBox extends JPanel {

    private static final long serialVersionUID = 1L;

    public static final String PROPERTY_KEY_VALUE = "AlchemistSpinBox_Value";

    private final SpinnerNumberModel model;
    private final JSpinner spinner;

    public AlchemistSpinBox(int value, int minimum, int maximum) {
        super(new BorderLayout());
        model = new SpinnerNumberModel(value, minimum, maximum, 1);
        spinner = new JSpinner(model);
        spinner.setPreferredSize(new Dimension(48, spinner.getPreferredSize().height));
        add(spinner, BorderLayout.CENTER);
        model.addChangeListener(new ChangeListener() {
            private int old = model.getNumber().intValue();

            public void stateChanged(ChangeEvent e) {
                int now = model.getNumber().intValue();
                firePropertyChange(PROPERTY_KEY_VALUE, old, now);
                old = now;
            }
        });
    }

    public int getValue() {
        return model.getNumber().intValue();
    }

    public void setValue(int value) {
        if (value != getValue()) {
            model.setValue(value);
        }
    }

    @Override
    public void setToolTipText(String text) {
        super.setToolTipText(text);
        spinner.setToolTipText(text);
    }

    /**
     * Sets the tooltip of the increasing arrow.
     */
    public void setIncToolTipText(String text) {
        setArrowToolTip("Spinner.nextButton", text);
    }

    /**
     * Sets the tooltip of the decreasing arrow.
     */
    public void setDecToolTipText(String text) {
        setArrowToolTip("Spinner.previousButton", text);
    }

    private void setArrowToolTip(String name, String text) {
        for (java.awt.Component c : spinner.getComponents()) {
            if (name.equals(c.getName()) && c instanceof javax.swing.JComponent) {
                ((javax.swing.JComponent) c).setToolTipText(text);
            }
        }
    }
}
