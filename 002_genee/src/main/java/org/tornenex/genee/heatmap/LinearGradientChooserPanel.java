/*
 * Edits a heat map color gradient as thumbs on a slider whose positions run from 0 to 1, each
 * thumb carrying one color. setHeatMapColorScheme rebuilds the thumbs from the scheme's colors and
 * fractions, and getFractionColorPairs reads them back in position order; outside listeners follow
 * thumb edits through addThumbDataListener. The selected thumb's position is shown in data units
 * by mapping 0..1 onto the scheme's min..max, and typed values move the thumb the other way. The
 * min and max combo boxes replace the scheme's bounds using the subclass's min, max and
 * percentile. setHeatMapColorScheme should run before thumbs are selected or moved, since those
 * handlers read colorScheme.
 */
package org.tornenex.genee.heatmap;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.tornenex.genee.gui.EditColorButton;
import org.tornenex.genee.gui.TimerTextField;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.io.util.ParserHelper;
import org.jdesktop.swingx.JXMultiThumbSlider;
import org.jdesktop.swingx.color.GradientThumbRenderer;
import org.jdesktop.swingx.multislider.MultiThumbModel;
import org.jdesktop.swingx.multislider.Thumb;
import org.jdesktop.swingx.multislider.ThumbDataListener;
import org.jdesktop.swingx.multislider.ThumbListener;

/**
 * Linear gradient chooser, based on JXMultiThumbSlider.
 */
abstract public class LinearGradientChooserPanel extends JPanel {

    private JButton addThumbButton;
    /**
     * Scheme currently shown; its min and max convert thumb positions to data values, and the
     * min/max handlers change it in place and then reload it.
     */
    private HeatMapColorScheme colorScheme;
    private JButton deleteThumbButton;
    private EditColorButton editColorButton;
    /**
     * Model range is fixed to 0..1 below, so thumb positions are used directly as gradient
     * fractions; each thumb's object is its color.
     */
    private JXMultiThumbSlider<Color> thumbSlider;
    private JPanel valuePanel;
    private TimerTextField valueTextField;
    private JLabel minLabel;
    private JComboBox minComboBox;
    private JLabel maxLabel;
    private JComboBox maxComboBox;
    /**
     * Optional; when set, it is called just before a min or max handler changes colorScheme, and
     * when null that call is skipped.
     */
    private ActionListener preUpdateColorSchemeListener;

    public LinearGradientChooserPanel() {

        // Cell constraints
        CellConstraints cc = new CellConstraints();

        // Main thumb slider
        thumbSlider = new JXMultiThumbSlider<Color>() {
            protected void paintComponent(Graphics g) {
                // Draw a shadow at the top
                g.setColor(UIManager.getColor("Slider.shadow"));
                g.translate(0, 5);
                final int cw = getWidth();
                g.drawLine(0, 0, cw - 1, 0);
                g.drawLine(0, 1, 0, 2);

                g.setColor(UIManager.getColor("Slider.highlight"));
                g.drawLine(0, 3, cw, 3);
                g.drawLine(cw, 0, cw, 3);

                g.setColor(Color.BLACK);
                g.drawLine(1, 1, cw - 2, 1);

                g.translate(0, -5);

                super.paintComponent(g);

                if (!this.isEnabled()) {
                    Graphics2D g2 = (Graphics2D) g;
                    Composite old = g2.getComposite();
                    // A 70% opaque fill in the background color dims the slider; the old composite
                    // is put back so later painting on this Graphics is not translucent.
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));
                    g.setColor(this.getBackground());
                    g.fillRect(0, 0, this.getWidth(), this.getHeight());
                    g2.setComposite(old);
                }
            }
        };
        thumbSlider.setOpaque(false);
        thumbSlider.getModel().setMinimumValue(0);
        thumbSlider.getModel().setMaximumValue(1);
        thumbSlider.setPreferredSize(new Dimension(300, 35));
        thumbSlider.setThumbRenderer(new GradientThumbRenderer());
        thumbSlider.setTrackRenderer(new GradientOrDiscreteTrackRenderer());
        thumbSlider.addMultiThumbListener(new MyThumbListener());

        // Build
        JPanel bottomPanel = new JPanel(new FormLayout("pref", "pref, 2px, pref"));

        // Add + Delete buttons
        JPanel addDeletePanel = new JPanel(new FormLayout("p, 2px, p, 2px, p", "p, 4px, p"));
        addThumbButton = new JButton(new AddThumbAction());
        deleteThumbButton = new JButton(new DeleteThumbAction());
        // Delete, edit color and the value field stay disabled until thumbSelected reports a
        // selected thumb.
        deleteThumbButton.setEnabled(false);
        editColorButton = new EditColorButton(Color.BLACK);
        editColorButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int index = thumbSlider.getSelectedIndex();
                // Applies the button's color to the selected thumb; the button is only enabled
                // while a thumb is selected.
                thumbSlider.getModel().getThumbAt(index).setObject(editColorButton.getColor());
            }
        });
        editColorButton.setEnabled(false);

        // Min + Max controls
        valueTextField = new TimerTextField() {
            // Converts the typed value from the scheme's min..max range into a slider position and
            // moves the selected thumb there; text that fails with NumberFormatException is
            // ignored and the thumb stays put.
            public void update() {
                int index = thumbSlider.getSelectedIndex();
                if (index >= 0) {
                    try {
                        float value = ParserHelper.parseFloat(getText().trim());
                        float f = WorldCoordinateMapper.linearScale(value, colorScheme.getMin(), colorScheme.getMax(), 0.f, 1.f);
                        thumbSlider.getModel().getThumbAt(index).setPosition(f);
                    } catch (NumberFormatException x) {

                    }
                }
            }
        };
        valuePanel = new JPanel(new FormLayout("p, 6px, p", "p, 2px, p, 2px, p"));
        valuePanel.add(new JLabel("Selected value: "), cc.xy(1, 1));
        valuePanel.add(valueTextField, cc.xy(3, 1));
        minLabel = new JLabel("Minimum value:");
        minComboBox = UIUtil.createComboBox(new String[]{"Minimum", "Percentile", "Custom"});
        minComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // Index 0 takes the subclass's min(), 1 asks for a percentile and accepts only
                    // 1 to 100, 2 asks for a literal value; a cancelled dialog or a rejected
                    // percentile leaves value null so nothing changes.
                    int index = minComboBox.getSelectedIndex();
                    Float value = null;
                    if (index == 0) {
                        value = min();
                    } else if (index == 1) {
                        String val = UIUtil.showInputDialog(minComboBox, "Percentile (0-100)", "25");
                        if (val != null) {
                            // A non-integer entry throws here; the exception is caught and printed
                            // below, and the scheme is left as it was.
                            int p = Integer.parseInt(val);
                            if (p > 0 && p <= 100) {
                                value = percentile(p);
                            }
                        }
                    } else if (index == 2) {
                        String val = UIUtil.showInputDialog(minComboBox, "Enter value", "" + colorScheme.getMin());
                        if (val != null) {
                            value = Float.parseFloat(val);
                        }
                    }
                    if (value != null) {
                        // Runs before the scheme is touched, so the listener still sees the old
                        // bounds.
                        if (preUpdateColorSchemeListener != null) { preUpdateColorSchemeListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null)); }
                        // Relative schemes keep a row-normalized bound, others a global one; the
                        // same split is used for the maximum.
                        if (colorScheme.isRelative()) {
                            colorScheme.setRowNormalizedMin(value);
                        } else {
                            colorScheme.setGlobalMin(value);
                        }
                        // Reloading the same scheme rebuilds the thumbs and recomputes which bound
                        // controls are enabled.
                        setHeatMapColorScheme(colorScheme);
                    }
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        });
        addAncestorListener(null);

        maxLabel = new JLabel("Maximum value:");
        maxComboBox = UIUtil.createComboBox(new String[]{"Maximum", "Percentile", "Custom"});
        // Mirrors the minimum handler, using max(), a default percentile of 75 and the scheme's
        // current maximum as the custom default.
        maxComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    int index = maxComboBox.getSelectedIndex();
                    Float value = null;
                    if (index == 0) {
                        value = max();
                    } else if (index == 1) {
                        String val = UIUtil.showInputDialog(maxComboBox, "Percentile (0-100)", "75");
                        if (val != null) {
                            int p = Integer.parseInt(val);
                            if (p > 0 && p <= 100) {
                                value = percentile(p);
                            }
                        }
                    } else if (index == 2) {
                        String val = UIUtil.showInputDialog(maxComboBox, "Enter value", "" + colorScheme.getMax());
                        if (val != null) {
                            value = Float.parseFloat(val);
                        }
                    }
                    if (value != null) {
                        if (preUpdateColorSchemeListener != null) { preUpdateColorSchemeListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null)); }
                        if (colorScheme.isRelative()) {
                            colorScheme.setRowNormalizedMax(value);
                        } else {
                            colorScheme.setGlobalMax(value);
                        }
                        setHeatMapColorScheme(colorScheme);
                    }
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        });
        valuePanel.add(minLabel, cc.xy(1, 3));
        valuePanel.add(minComboBox, cc.xy(3, 3));
        valuePanel.add(maxLabel, cc.xy(1, 5));
        valuePanel.add(maxComboBox, cc.xy(3, 5));
        valueTextField.setEnabled(false);

        // Build
        addDeletePanel.add(valuePanel, cc.xyw(1, 1, 5));
        addDeletePanel.add(addThumbButton, cc.xy(1, 3));
        addDeletePanel.add(deleteThumbButton, cc.xy(3, 3));
        addDeletePanel.add(editColorButton, cc.xy(5, 3));
        bottomPanel.add(addDeletePanel, cc.xy(1, 1));
        // Slider in the first row, the value and button controls in the third, with a 2 pixel gap.
        setLayout(new FormLayout("pref", "pref, 2px, pref"));
        add(thumbSlider, cc.xy(1, 1));
        add(bottomPanel, cc.xy(1, 3));
    }

    public void addThumbDataListener(ThumbDataListener l) {
        thumbSlider.getModel().addThumbDataListener(l);
    }

    /**
     * Builds one pair per thumb and sorts by fraction alone; for example thumbs at 0.7 red and 0.2
     * blue come back as (0.2, blue) then (0.7, red).
     */
    public FractionColorPair[] getFractionColorPairs() {
        List<Thumb<Color>> stops = thumbSlider.getModel().getSortedThumbs();
        List<FractionColorPair> fractions = new ArrayList<FractionColorPair>();
        for (Thumb<Color> thumb : stops) {
            fractions.add(new FractionColorPair(thumb.getPosition(), thumb.getObject()));
        }
        Collections.sort(fractions);
        return fractions.toArray(new FractionColorPair[0]);
    }

    /**
     * Subclasses supply the data's maximum, minimum and p-th percentile (p from 1 to 100); only
     * the combo box handlers call them.
     */
    abstract public float max();

    abstract public float min();

    abstract public float percentile(int p);

    public void removeThumbDataListener(ThumbDataListener l) {
        thumbSlider.getModel().removeThumbDataListener(l);
    }

    public void setHeatMapColorScheme(HeatMapColorScheme colorScheme) {
        this.colorScheme = colorScheme;
        // The bound controls are disabled only for a relative scheme in ROW_MIN_MAX row scaling
        // mode; in every other case all four are enabled.
        minLabel.setEnabled(!colorScheme.isRelative() || (colorScheme.isRelative() && colorScheme.getRowScalingMode() != HeatMapColorScheme.ROW_MIN_MAX));
        minComboBox.setEnabled(minLabel.isEnabled());
        maxLabel.setEnabled(minLabel.isEnabled());
        maxComboBox.setEnabled(minLabel.isEnabled());
        boolean discrete = colorScheme.isDiscrete();

        Color[] colors = colorScheme.getColors();
        float[] fractions = colorScheme.getFractions();

        GradientOrDiscreteTrackRenderer renderer = (GradientOrDiscreteTrackRenderer) thumbSlider.getTrackRenderer();
        renderer.setDiscrete(discrete);

        // A scheme without colors or fractions is shown as a blue-to-red gradient at 0 and 1.
        colors = colors != null ? colors : new Color[]{Color.BLUE, Color.RED};
        fractions = fractions != null ? fractions : new float[]{0.0f, 1.0f};

        MultiThumbModel<Color> model = thumbSlider.getModel();
        // All thumbs are removed first so the model holds only the scheme's stops afterwards.
        while (model.getThumbCount() > 0) {
            model.removeThumb(0);
        }

        // A repeated first or last color is collapsed into one thumb: colors [blue, blue, white,
        // red] at [0, 0.1, 0.5, 1] give start 1 and end 4, so thumbs at 0.1 blue, 0.5 white and 1
        // red; fractions must be at least as long as colors.
        int startIndex = (colors.length > 1)
                && colors[0].equals(colors[1]) ? 1 : 0;
        int endIndex = (colors.length > 1)
                && colors[colors.length - 2].equals(colors[colors
                .length - 1]) ? colors.length - 1
                : colors.length;

        for (int i = startIndex; i < endIndex; i++) {
            model.addThumb(fractions[i], colors[i]);
        }

        // Update value field
        int index = thumbSlider.getSelectedIndex();
        // If a thumb is still selected, its value is refreshed as position times span plus min
        // without triggering update.
        if (index >= 0) {
            float span = colorScheme.getMax() - colorScheme.getMin();
            float pos = thumbSlider.getModel().getThumbAt(index).getPosition();
            float value = pos * span + colorScheme.getMin();
            valueTextField.setTextNoUpdate(Formatter.format(value));
        }

        repaint();
    }

    /**
     * Opened on a double click; a null result from the dialog leaves the thumb's color unchanged.
     */
    private void showColorChooser(int index) {
        Color initialColor = thumbSlider.getModel().getThumbAt(index).getObject();
        Color color = UIUtil.showColorDialog(this, "Choose Color", initialColor);
        if (color != null) {
            thumbSlider.getModel().getThumbAt(index).setObject(color);
        }
    }


    /**
     * Ordering, equality and hash code all use the fraction only, so two pairs at the same
     * position with different colors compare as equal.
     */
    public static class FractionColorPair implements Comparable<FractionColorPair> {

        private Color color;
        private float fraction;

        public FractionColorPair(float fraction, Color color) {
            this.fraction = fraction;
            this.color = color;
        }

        public int compareTo(FractionColorPair o) {
            return Float.compare(this.fraction, o.fraction);
        }

        public boolean equals(Object obj) {
            if (obj instanceof FractionColorPair) {
                FractionColorPair other = (FractionColorPair) obj;
                return this.fraction == other.fraction;
            }
            return false;
        }

        public Color getColor() {
            return color;
        }

        public float getFraction() {
            return fraction;
        }

        public int hashCode() {
            return Float.floatToIntBits(fraction);
        }

        public String toString() {
            return Formatter.format(fraction) + ", " + color;
        }

    }

    private final class AddThumbAction extends AbstractAction {
        public AddThumbAction() {
            super("Add");
            putValue(SHORT_DESCRIPTION, "Add a color");
        }

        public void actionPerformed(ActionEvent actionEvent) {
            // Each new thumb starts black at position 0.3; the user then drags it and picks its
            // color.
            thumbSlider.getModel().addThumb(0.3f, Color.BLACK);
        }
    }

    private final class DeleteThumbAction extends AbstractAction {
        public DeleteThumbAction() {
            super("Delete");
            putValue(SHORT_DESCRIPTION, "Delete the selected color");
        }

        public void actionPerformed(ActionEvent actionEvent) {
            int index = thumbSlider.getSelectedIndex();
            if (index >= 0) {
                thumbSlider.getModel().removeThumb(index);
            }
            // The button disables itself after a delete; thumbSelected enables it again when
            // another thumb is chosen.
            setEnabled(false);
        }
    }

    /**
     * Listens to thumb presses, moves and selection to keep the controls in sync.
     */
    private class MyThumbListener implements ThumbListener {

        public void mousePressed(MouseEvent e) {
            // All three handlers ignore events while the slider is disabled.
            if (!thumbSlider.isEnabled()) { return; }
            // A double click opens the color chooser for the selected thumb.
            if (e.getClickCount() > 1) {
                int index = thumbSlider.getSelectedIndex();
                if (index >= 0) {
                    showColorChooser(index);
                }
            }
        }

        public void thumbMoved(int thumb, float pos) {
            if (!thumbSlider.isEnabled()) { return; }
            if (thumb == -1) {
                valueTextField.setTextNoUpdate("");
            } else {
                // Maps the 0..1 position back to data units, for example min 10, max 30 and
                // position 0.25 give 0.25 * 20 + 10 = 15; a thumb index of -1 clears the field
                // instead.
                float span = colorScheme.getMax() - colorScheme.getMin();
                float value = pos * span + colorScheme.getMin();
                valueTextField.setTextNoUpdate(Formatter.format(value));
            }
        }

        public void thumbSelected(int thumb) {
            if (!thumbSlider.isEnabled()) { return; }
            if (thumb == -1) {
                deleteThumbButton.setEnabled(false);
                editColorButton.setEnabled(false);
                valueTextField.setTextNoUpdate("");
                editColorButton.setEnabled(false);
                valueTextField.setEnabled(false);
            } else {
                editColorButton.setEnabled(true);
                float span = colorScheme.getMax() - colorScheme.getMin();
                float pos = thumbSlider.getModel().getThumbAt(thumb).getPosition();
                float value = pos * span + colorScheme.getMin();
                // Delete is enabled only when there are more than two thumbs, so deleting through
                // the button leaves at least two stops.
                deleteThumbButton.setEnabled(thumbSlider.getModel().getThumbCount() > 2);
                valueTextField.setTextNoUpdate(Formatter.format(value));
                editColorButton.setColor(thumbSlider.getModel().getThumbAt(thumb).getObject());
                valueTextField.setEnabled(true);
            }
        }

    }

    /**
     * Stores the listener called before min/max edits change the scheme; passing null stops those
     * calls.
     */
    public void setPreUpdateColorSchemeListener(ActionListener l) {
        this.preUpdateColorSchemeListener = l;
    }
}
