/*
 * Builds the editor for a vector's continuous color scheme. A gradient chooser fills the center,
 * and a form below it saves, loads and deletes named schemes in user preferences and offers a
 * Reset button. The gradient panel reads its min, max and percentiles straight from the vector,
 * and every thumb event copies the panel's stops back into the scheme held by the color model.
 * Each handler fetches the scheme from the color model again rather than keeping one; after Reset
 * or Load the scheme is also pushed into the gradient panel.
 */
package org.tornenex.genee.gui;

import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.tornenex.genee.category.DefaultVectorColorModel;
import org.tornenex.genee.category.VectorColorModel;
import org.tornenex.genee.heatmap.DefaultHeatMapColorScheme;
import org.tornenex.genee.heatmap.HeatMapColorScheme;
import org.tornenex.genee.heatmap.LinearGradientChooserPanel;
import org.tornenex.genee.math.FloatListStatUtils;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;
import org.jdesktop.swingx.multislider.ThumbDataEvent;
import org.jdesktop.swingx.multislider.ThumbDataListener;

class ContinuousColorEditorPanel extends JPanel {

    /**
     * The one gradient widget, both shown and read by the listeners; Reset and Load replace its
     * scheme through setHeatMapColorScheme.
     */
    private LinearGradientChooserPanel linearGradientChooserPanel;

    public ContinuousColorEditorPanel(final Vector vector, final VectorColorModel colorModel) {
        final HeatMapColorScheme colorScheme = colorModel.getContinuousColorScheme(vector);
        // The three overrides recompute from the vector on every call, so they follow its current
        // values with no caching; percentile converts the whole vector to a float list each time.
        linearGradientChooserPanel = new LinearGradientChooserPanel() {
            @Override
            public float max() {
                return VectorUtil.getMax(vector);
            }

            @Override
            public float min() {
                return VectorUtil.getMin(vector);
            }

            @Override
            public float percentile(int p) {
                return FloatListStatUtils.percentile(VectorUtil.asFloatList(vector), p);
            }
        };
        linearGradientChooserPanel.setHeatMapColorScheme(colorScheme);
        // All four thumb events funnel into the same sync, so any add, remove, move or value
        // change rewrites the whole scheme rather than patching one stop.
        final ThumbDataListener tdl = new ThumbDataListener() {
            public void positionChanged(ThumbDataEvent e) {
                updateColorScheme();
            }

            public void thumbAdded(ThumbDataEvent e) {
                updateColorScheme();
            }

            public void thumbRemoved(ThumbDataEvent e) {
                updateColorScheme();
            }

            public void valueChanged(ThumbDataEvent e) {
                updateColorScheme();
            }

            // Copies the panel's fraction/color pairs into two parallel arrays, same index in
            // both, and sets them on the scheme fetched now. Nothing happens when the model has no
            // scheme for the vector or the panel is disabled. The scheme is changed in place, with
            // no setContinuousColorScheme call.
            private void updateColorScheme() {
                HeatMapColorScheme colorScheme = colorModel.getContinuousColorScheme(vector);
                if (colorScheme != null && linearGradientChooserPanel.isEnabled()) {
                    final LinearGradientChooserPanel.FractionColorPair[] pairs =
                            linearGradientChooserPanel.getFractionColorPairs();
                    float[] fractions = new float[pairs.length];
                    Color[] colors = new Color[pairs.length];
                    for (int i = 0; i < fractions.length; i++) {
                        fractions[i] = pairs[i].getFraction();
                        colors[i] = pairs[i].getColor();
                    }
                    colorScheme.setColors(colors, fractions);
                }
            }
        };
        linearGradientChooserPanel.addThumbDataListener(tdl);

        final JButton resetBtn = new JButton("Reset");
        resetBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                final float min = VectorUtil.getMin(vector);
                final float max = VectorUtil.getMax(vector);
                HeatMapColorScheme colorScheme = colorModel.getContinuousColorScheme(vector);
                // Reset switches to absolute bounds taken from the vector's current min and max.
                colorScheme.setRelative(false);
                colorScheme.setGlobalMin(min);
                colorScheme.setGlobalMax(max);
                // Data spanning zero gets a middle stop at zero: min -2 and max 6 give span 8 and
                // zeroFraction 2 / 8 = 0.25, so stops sit at 0, 0.25 and 1. Data on one side of
                // zero gets the default colors with no fractions given.
                if (min < 0 && max > 0) {
                    float span = max - min;
                    float zeroFraction = (0 - min) / span;
                    // If max - min overflows the float range, the span is infinite and the
                    // fraction computes to 0, the same as the first stop; a fixed 1.0E-5 is used
                    // instead.
                    if (Float.isInfinite(span)) {
                        zeroFraction = 1.0E-5f;
                    }
                    colorScheme.setColors(DefaultVectorColorModel.DEFAULT_CONTINUOUS_COLORS, new float[]{0, zeroFraction, 1});
                } else {
                    colorScheme.setColors(DefaultVectorColorModel.DEFAULT_CONTINUOUS_COLORS);
                }
                // The scheme is stored back in the model and handed to the gradient panel so the
                // thumbs show the reset stops.
                colorModel.setContinuousColorScheme(vector, colorScheme);
                linearGradientChooserPanel.setHeatMapColorScheme(colorScheme);
            }
        });

        final FormBuilder formBuilder = new FormBuilder();
        formBuilder.addSeparator("Predefined Color Schemes");
        formBuilder.nextRow();
        final JButton saveBtn = new JButton("Save Current Settings…");
        formBuilder.add(saveBtn);

        formBuilder.nextRow();
        final JComboBox saveColorSchemesComboBox = UIUtil.createComboBox();
        // Filled once here from the child node names under "color.scheme" in the preferences node
        // for MetadataEditor's package.
        populateSavedColorSchemes(saveColorSchemesComboBox);
        formBuilder.addLabel("Predefined Schemes:");
        CellConstraints cc = new CellConstraints();
        // The combo box, Load and Delete go in columns 1, 3 and 5 of a one-row layout.
        JPanel predefPanel = new JPanel(new FormLayout(UIUtil.createColumnStringForFormLayout("left:p", 3), "p"));
        predefPanel.add(saveColorSchemesComboBox, cc.xy(1, 1));
        final JButton loadBtn = new JButton("Load");
        final JButton deleteBtn = new JButton("Delete");
        // One listener serves Save, Load and Delete, told apart by event source. After any of
        // them, Load is enabled only while the combo box has items and Delete only while one is
        // selected.
        ActionListener btnListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (e.getSource() == saveBtn) {
                    String name = UIUtil.showInputDialog(ContinuousColorEditorPanel.this, "Please enter a name", "");
                    if (name != null) {
                        // Save stores the model's current scheme under the entered name and skips
                        // a null name.
                        HeatMapColorScheme colorScheme = colorModel.getContinuousColorScheme(vector);
                        DefaultHeatMapColorScheme.save(colorScheme, name, MetadataEditor.class);
                        saveColorSchemesComboBox.addItem(name);
                    }
                    // The rebuild clears the box, including the item just added, and lists
                    // whatever child names the preference store returns.
                    populateSavedColorSchemes(saveColorSchemesComboBox);
                } else if (e.getSource() == loadBtn) {
                    // Load reads the selected name; the loaded scheme replaces both the model's
                    // scheme for the vector and the gradient panel's.
                    final HeatMapColorScheme cs = DefaultHeatMapColorScheme.load((String) saveColorSchemesComboBox.getSelectedItem(),
                            MetadataEditor.class);
                    colorModel.setContinuousColorScheme(vector, cs);
                    linearGradientChooserPanel.setHeatMapColorScheme(cs);
                } else if (e.getSource() == deleteBtn) {
                    // Delete removes the child node named by the selection under "color.scheme".
                    // The combo item is removed only if removeNode succeeds; otherwise the trace
                    // is printed and the list is left as is.
                    final Preferences prefs = Preferences.userNodeForPackage(MetadataEditor.class);
                    Preferences node = prefs.node("color.scheme");
                    String name = (String) saveColorSchemesComboBox.getSelectedItem();
                    node = node.node(name);
                    try {
                        node.removeNode();
                        saveColorSchemesComboBox.removeItem(name);
                    } catch (BackingStoreException e1) {
                        e1.printStackTrace();
                    }
                }
                loadBtn.setEnabled(saveColorSchemesComboBox.getItemCount() > 0);
                deleteBtn.setEnabled(saveColorSchemesComboBox.getSelectedIndex() >= 0);
            }
        };
        // Keeps Delete in step with selection changes made directly in the combo box.
        saveColorSchemesComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                deleteBtn.setEnabled(saveColorSchemesComboBox.getSelectedIndex() >= 0);
            }
        });
        loadBtn.setEnabled(saveColorSchemesComboBox.getItemCount() > 0);

        // Delete starts disabled even when the combo box shows a selection, until an item event or
        // a button action recomputes it.
        deleteBtn.setEnabled(false);

        loadBtn.addActionListener(btnListener);
        deleteBtn.addActionListener(btnListener);
        saveBtn.addActionListener(btnListener);
        predefPanel.add(loadBtn, cc.xy(3, 1));
        predefPanel.add(deleteBtn, cc.xy(5, 1));
        formBuilder.add(predefPanel);

        // The gradient panel fills the center; the form, with the Reset bar added as its last row,
        // goes south.
        setLayout(new BorderLayout());
        add(linearGradientChooserPanel, BorderLayout.CENTER);
        formBuilder.nextRow();
        formBuilder.addSpanned(ButtonBarFactory.buildLeftAlignedBar(new JButton[]{resetBtn}));

        add(formBuilder.getPanel(), BorderLayout.SOUTH);

        revalidate();
    }

    /**
     * Clears the combo box and re-adds one entry per child of the "color.scheme" preference node.
     * childrenNames is the call that can throw, before any item is added, so on a
     * BackingStoreException the trace is printed and the box stays empty.
     */
    private void populateSavedColorSchemes(final JComboBox saveColorSchemesComboBox) {
        saveColorSchemesComboBox.removeAllItems();
        try {
            final Preferences prefs = Preferences.userNodeForPackage(MetadataEditor.class);
            final Preferences node = prefs.node("color.scheme");
            final String[] keys = node.childrenNames();
            for (String key : keys) {
                saveColorSchemesComboBox.addItem(key);
            }
        } catch (BackingStoreException e1) {
            e1.printStackTrace();
        }
    }
}
