/*
 * Builds the Swing form that edits the heat map's color scheme and pushes each change straight
 * into the scheme object held by the heat map panel. The class registers itself as the action
 * listener for most controls, and actionPerformed maps each source control to one setter on the
 * scheme. After every change it refreshes the gradient editor and asks the heat map to redraw.
 * Edits can be aimed at one row annotation value, so setCurrentValue must run before any scheme
 * change. configureValues copies the scheme back into the controls, with listeners detached so the
 * copy does not loop back. A static list of predefined schemes, plus named schemes stored in user
 * preferences, can be loaded or saved from the form.
 */
package org.tornenex.genee.heatmap;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.tornenex.genee.category.QualitativeColorSchemes;
import org.tornenex.genee.chart.ConditionalDrawingOptionsPanel;
import org.tornenex.genee.gui.ButtonGroupHelper;
import org.tornenex.genee.gui.EditColorButton;
import org.tornenex.genee.gui.FormBuilder;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.gui.parameters.MetadataComboBoxInputParameter;
import org.tornenex.genee.math.FloatListStatUtils;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;
import org.jdesktop.swingx.multislider.ThumbDataEvent;
import org.jdesktop.swingx.multislider.ThumbDataListener;

/**
 * Holds no scheme state of its own: every control reads from and writes to
 * heatMapPanel.getColorScheme(), which several handlers cast to HeatMapColorSchemeSupplier, so a
 * scheme of any other type makes those handlers throw ClassCastException.
 */
public class HeatMapColorSchemeOptionsPanel implements ActionListener {

    private EditColorButton missingColorButton;
    private JCheckBox logScaleCheckBox;
    private JRadioButton relativeColorButton;
    private JRadioButton globalColorButton;
    private LinearGradientChooserPanel gradientChooserPanel;
    private HeatMapPanel heatMapPanel;
    private JRadioButton zScoreButton;
    private JRadioButton scaleUsingRowMinMax;
    private JRadioButton zMADButton;
    private JCheckBox discreteCheckBox;
    private JLabel discreteDetailsLabel;
    private JComboBox colorByDatasetComboBox;
    private JCheckBox scaleColumnsSeparatelyCheckBox;
    private MetadataComboBoxInputParameter scaleColumnsSeparatelyField;
    /**
     * The three show flags are read by createPanel, configureValues and enableComponents; when one
     * is false the matching controls are never created and stay null, so the flags must be set
     * before createPanel and left alone afterwards.
     */
    private boolean showMissingColor = true;
    private boolean showPredefined = true;
    private boolean showRelativeSettings = true;
    /**
     * Kept in a field so configureValues can detach it while it reloads the gradient and attach it
     * again afterwards.
     */
    private ThumbDataListener thumbDataListener;
    /**
     * Used only as the heading of the separator above the gradient editor.
     */
    private String title = "Color Settings";

    /**
     * Built once when the class loads and never changed; its order fixes the first combo box
     * indices, and the load and delete logic treats any index below its size as a predefined
     * entry.
     */
    static private ArrayList<PredefinedColorScheme> PREDEFINED_SCHEMES;

    static {
        createPredefinedColorSchemes();
    }

    /**
     * Only stores the panel; no control exists until createPanel runs, so actionPerformed and
     * configureValues must not be called before that.
     */
    public HeatMapColorSchemeOptionsPanel(HeatMapPanel heatMapPanel) {
        this.heatMapPanel = heatMapPanel;
    }

    /**
     * Tells the scheme supplier which row annotation value the next edit applies to, taken from
     * the row value combo box; throws NullPointerException if createPanel has not built that combo
     * yet.
     */
    private void setCurrentValue() {
        Object value = rowValueChooser.getSelectedItem();
        ((HeatMapColorSchemeSupplier) heatMapPanel.getColorScheme()).setCurrentValue(value);

    }

    /**
     * Every branch starts by fixing the target row value, then changes one setting; the shared
     * tail below refreshes the gradient, updates which controls are enabled and redraws, so a new
     * control needs only its own branch.
     */
    public void actionPerformed(ActionEvent e) {
        setCurrentValue();
        if (e.getSource() == relativeColorButton || e.getSource() == globalColorButton) {
            // The relative and global buttons share one group, so the event source tells which one
            // was picked: true means relative, false means global.
            boolean b = e.getSource() == relativeColorButton;
            heatMapPanel.getColorScheme().setRelative(b);                        
        } else if (e.getSource() == missingColorButton) {
            heatMapPanel.getColorScheme().setMissingColor(missingColorButton.getColor());
        } else if (e.getSource() == zScoreButton) {
            heatMapPanel.getColorScheme().setRowScalingMode(HeatMapColorScheme.ROW_Z_SCORE);
        } else if (e.getSource() == scaleUsingRowMinMax) {
            heatMapPanel.getColorScheme().setRowScalingMode(HeatMapColorScheme.ROW_MIN_MAX);
        } else if (e.getSource() == zMADButton) {
            heatMapPanel.getColorScheme().setRowScalingMode(HeatMapColorScheme.ROW_Z_MAD);
        } else if (e.getSource() == logScaleCheckBox) {
            heatMapPanel.getColorScheme().setLogScale(logScaleCheckBox.isSelected());
        } else if (e.getSource() == discreteCheckBox) {
            // Discrete mode changes how the gradient is drawn, so the editor is reset and the heat
            // map redrawn here, and the note on interval end points is shown only while discrete
            // colors are on.
            heatMapPanel.getColorScheme().setDiscrete(discreteCheckBox.isSelected());
            gradientChooserPanel.setHeatMapColorScheme(heatMapPanel.getColorScheme());
            heatMapPanel.invalidateImage();
            discreteDetailsLabel.setVisible(discreteCheckBox.isSelected());
        } else if (e.getSource() == colorByDatasetComboBox) {
            String name = (String) colorByDatasetComboBox.getSelectedItem();
            heatMapPanel.getColorScheme().setDatasetName(name);
        } else if (e.getSource() == scaleColumnsSeparatelyCheckBox) {
            // The field is enabled only when the checkbox is both enabled and ticked; unticking
            // passes null, which clears column-wise scaling in the scheme while the field keeps
            // its last choice.
            scaleColumnsSeparatelyField.setEnabled(scaleColumnsSeparatelyCheckBox.isEnabled() && scaleColumnsSeparatelyCheckBox.isSelected());
            heatMapPanel.getColorScheme().setSeparateColorSchemesForColumnMetadataField(scaleColumnsSeparatelyCheckBox.isSelected() ? scaleColumnsSeparatelyField.getParameterValue() : null);
        } else if (e.getSource() == scaleColumnsSeparatelyField) {
            heatMapPanel.getColorScheme().setSeparateColorSchemesForColumnMetadataField(scaleColumnsSeparatelyField.getParameterValue());
        } else if (e.getSource() == rowValueChooser) {
            // Picking another row value points the supplier at a different sub-scheme, so the
            // editor and the other controls are reloaded from it without rebuilding the combo box
            // lists.
            gradientChooserPanel.setHeatMapColorScheme(heatMapPanel.getColorScheme());
            configureValues(false);
        } else if (e.getSource() == rowFieldChooser) {
            // Index 0 is the "(None)" entry added by configureValues, so index 0 or no selection
            // (-1) gives null, which turns off the per-row-field schemes.
            String field = rowFieldChooser.getSelectedIndex() > 0 ? (String)rowFieldChooser.getSelectedItem() : null;
            ((HeatMapColorSchemeSupplier) heatMapPanel.getColorScheme()).setSeparateColorSchemesForRowMetadataField(field);
            // The values list depends on the field just chosen, so it is rebuilt before
            // configureValues copies the now current sub-scheme into the controls.
            updateRowValueChooser();
            configureValues(false);
        }

        // Runs after every branch, including for sources that match none of them, so a
        // relative/global change also re-enables or disables the row scaling options below.
        gradientChooserPanel.setHeatMapColorScheme(heatMapPanel.getColorScheme());
        enableComponents();
        heatMapPanel.invalidateImage();
    }

    /**
     * Creates and lays out all controls, copies the current scheme into them, and only then
     * registers this object as their listener, so the initial selections do not fire
     * actionPerformed; the row field and row value combos start empty until configureValues(true)
     * fills them.
     */
    public  JPanel createPanel() {
        // Disabling the returned panel cascades down to every child control and also to the
        // gradient editor.
        JPanel panel = new JPanel() {
            @Override
            public void setEnabled(boolean b) {
                super.setEnabled(b);
                UIUtil.setChildrenEnabledRecursively(this, b);
                UIUtil.setChildrenEnabledRecursively(gradientChooserPanel, b);
            }

        };
        FormBuilder formBuilder = new FormBuilder(panel);
        formBuilder.addSeparator("Dataset");

        formBuilder.addLabel("Color:");
        colorByDatasetComboBox = UIUtil.createComboBox();
        // Filled from the project's datasets; the selection is synced to the scheme's dataset name
        // only later, by configureValues(true).
        UIUtil.rebuildDatasetCombobox(heatMapPanel.getProject(), colorByDatasetComboBox);
        formBuilder.add(colorByDatasetComboBox);
        formBuilder.nextRow();

        final JButton btn = new JButton("Conditional Rendering…");
        btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The dialog is modal, so show() returns only after the user closes it; it edits
                // the heat map panel directly and nothing here reads a result back from it.
                JDialog dialog = new JDialog(UIUtil.getCurrentFrame());
                dialog.setModal(true);
                dialog.setTitle("Conditional Rendering");
                dialog.getContentPane().add(new ConditionalDrawingOptionsPanel(heatMapPanel));
                dialog.setSize(500, 500);
                dialog.show();
            }
        });
        formBuilder.addFirstColumn(btn);

        formBuilder.addSeparator("Tracks");

        formBuilder.addLabel("Separate color scheme for row annotation field:");
        rowFieldChooser = UIUtil.createComboBox();
                
        formBuilder.add(rowFieldChooser);
        formBuilder.nextRow();
        rowValueChooser = UIUtil.createComboBox();
        
        formBuilder.addLabel("Row annotation value:");
        formBuilder.add(rowValueChooser);

        formBuilder.addSeparator(title);

        // The Relative and Global buttons exist only when relative settings are shown;
        // enableComponents and configureValues check the same flag before touching them.
        if (showRelativeSettings) {
            formBuilder.addLabel("Color scheme:");
            relativeColorButton = new JRadioButton("Relative");
            formBuilder.add(relativeColorButton);
            globalColorButton = new JRadioButton("Global");
            formBuilder.nextSmallRow();
            formBuilder.add(globalColorButton);
            ButtonGroup bg1 = new ButtonGroup();
            bg1.add(relativeColorButton);
            bg1.add(globalColorButton);
        }

        // The gradient editor's min, max and percentile hints come from the whole original
        // dataset, flattened into one float list and recomputed on every call, whichever row value
        // is being edited.
        gradientChooserPanel = new LinearGradientChooserPanel() {
            public float max() {
                return FloatListStatUtils.max(DatasetUtil.asFloatList(heatMapPanel.getProject().getOriginalDataset()));
            }

            public float min() {
                return FloatListStatUtils.min(DatasetUtil.asFloatList(heatMapPanel.getProject().getOriginalDataset()));
            }

            public float percentile(int p) {
                return FloatListStatUtils.percentile(DatasetUtil.asFloatList(heatMapPanel.getProject().getOriginalDataset()), p);
            }
        };
        gradientChooserPanel.setPreUpdateColorSchemeListener(new ActionListener() { // we need to set the current value properly before updating gradientChooserPanel
            public void actionPerformed(ActionEvent e) {
                setCurrentValue();
            }
        });
        gradientChooserPanel.setHeatMapColorScheme(heatMapPanel.getColorScheme());
        // Any thumb move, add, remove or value change rebuilds the full color stop list and writes
        // it into the scheme, so the scheme always mirrors the editor as a whole.
        thumbDataListener = new ThumbDataListener() {
            public void positionChanged(ThumbDataEvent e) {
                update();
            }

            public void thumbAdded(ThumbDataEvent e) {
                update();
            }

            public void thumbRemoved(ThumbDataEvent e) {
                update();
            }

            public void update() {
                setCurrentValue();
                // Stops are copied into two parallel arrays in the editor's order, so colors[i]
                // belongs at fractions[i]; for three thumbs the arrays hold three entries each.
                LinearGradientChooserPanel.FractionColorPair[] pairs = gradientChooserPanel.getFractionColorPairs();
                float[] fractions = new float[pairs.length];
                Color[] colors = new Color[pairs.length];
                for (int i = 0; i < fractions.length; i++) {
                    fractions[i] = pairs[i].getFraction();
                    colors[i] = pairs[i].getColor();
                }

                heatMapPanel.getColorScheme().setColors(colors, fractions);
                heatMapPanel.invalidateImage();
            }

            public void valueChanged(ThumbDataEvent e) {
                update();
            }

        };
        gradientChooserPanel.addThumbDataListener(thumbDataListener);

        formBuilder.nextRow();
        formBuilder.add(gradientChooserPanel);
        formBuilder.nextRow();
        if (showMissingColor) {
            // The button starts with the scheme's missing color, which configureValues later
            // refreshes; without the show flag the button stays null and is never touched.
            missingColorButton = new EditColorButton(heatMapPanel.getColorScheme().getMissingColor());
            missingColorButton.setColor(heatMapPanel.getColorScheme().getMissingColor());

            formBuilder.addLabel("Missing color:");
            formBuilder.add(missingColorButton);
        }
        formBuilder.nextRow();
        logScaleCheckBox = new JCheckBox("Log scale", false);
        formBuilder.addSpanned(logScaleCheckBox);

        discreteCheckBox = new JCheckBox("Discrete colors", false);
        formBuilder.nextRow();
        formBuilder.addSpanned(discreteCheckBox);

        // Shown only while discrete colors are ticked; configureValues and the discrete branch of
        // actionPerformed keep its visibility in step with the checkbox.
        discreteDetailsLabel = UIUtil.createSmallLabel("Intervals include right end point and exclude left end point except for the lowest interval");
        discreteDetailsLabel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));
        formBuilder.nextRowNoSpace();
        formBuilder.addSpanned(discreteDetailsLabel);


        if (showRelativeSettings) {
            formBuilder.addSeparator("Relative Settings");
            ButtonGroupHelper bg = new ButtonGroupHelper();

            // The helper places the three row scaling buttons in one group, and each starts
            // selected only if the scheme's row scaling mode matches its constant.
            zScoreButton = bg.createRadioButton("Subtract row mean, divide by row standard deviation", heatMapPanel.getColorScheme().getRowScalingMode() == HeatMapColorScheme.ROW_Z_SCORE);
            zMADButton = bg.createRadioButton("Subtract row median, divide by row median absolute deviation", heatMapPanel.getColorScheme().getRowScalingMode() == HeatMapColorScheme.ROW_Z_MAD);
            scaleUsingRowMinMax = bg.createRadioButton("Row minimum and row maximum", heatMapPanel.getColorScheme().getRowScalingMode() == HeatMapColorScheme.ROW_MIN_MAX);

            // Column-wise scaling is offered only with relative settings, because enableComponents
            // enables it only while the scheme is relative.
            scaleColumnsSeparatelyCheckBox = new JCheckBox("Scale columns separately by:");
            formBuilder.addFirstColumn(scaleColumnsSeparatelyCheckBox);
            scaleColumnsSeparatelyField = new MetadataComboBoxInputParameter(false);

            formBuilder.add(scaleColumnsSeparatelyField);
            formBuilder.nextRow();
            formBuilder.addLabel("Color values using:");
            formBuilder.add(scaleUsingRowMinMax);
            formBuilder.nextSmallRow();
            formBuilder.add(zScoreButton);
            formBuilder.nextSmallRow();
            formBuilder.add(zMADButton);
        }

        if (showPredefined) {
            formBuilder.addSeparator("Predefined Color Schemes");

            formBuilder.nextRow();
            final JButton saveBtn = new JButton("Save Current Settings…");
            formBuilder.add(saveBtn);
            formBuilder.nextRow();


            // Predefined entries are listed first and saved preference entries after them, so a
            // list index alone tells the two kinds apart.
            final JComboBox saveColorSchemesComboBox = UIUtil.createComboBox();
            populateSavedColorSchemes(saveColorSchemesComboBox);
            formBuilder.addLabel("Predefined Schemes:");

            CellConstraints cc = new CellConstraints();
            // A three-column row that puts the scheme combo, the Load button and the Delete button
            // at columns 1, 3 and 5.
            JPanel panel1 = new JPanel(new FormLayout(UIUtil.createColumnStringForFormLayout("left:p", 3), "p"));
            panel1.add(saveColorSchemesComboBox, cc.xy(1, 1));
            final JButton loadBtn = new JButton("Load");
            final JButton deleteBtn = new JButton("Delete");
            ActionListener btnListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (e.getSource() == saveBtn) {
                        // A null name means the input dialog was cancelled, and nothing is saved;
                        // in every case the list is then rebuilt from the predefined list and
                        // preferences.
                        String name = UIUtil.showInputDialog(formBuilder.getPanel(), "Please enter a name", "");
                        if (name != null) {
                            DefaultHeatMapColorScheme.save(heatMapPanel.getColorScheme(), name, HeatMapColorScheme.class);
                            saveColorSchemesComboBox.addItem(name);
                        }
                        populateSavedColorSchemes(saveColorSchemesComboBox);
                    }  else if (e.getSource() == loadBtn) {
                        setCurrentValue();
                        // Example: the static block adds eight predefined schemes, so indices 0 to
                        // 7 load built-in settings into the existing scheme object, while index 8
                        // and above are names of saved schemes.
                        int index = saveColorSchemesComboBox.getSelectedIndex();
                        if (index < PREDEFINED_SCHEMES.size()) {
                            PREDEFINED_SCHEMES.get(index).load(heatMapPanel.getColorScheme());
                            gradientChooserPanel.setHeatMapColorScheme(heatMapPanel.getColorScheme());
                        } else {
                            // A saved scheme is read back by name as a whole scheme object and
                            // handed to the supplier, unlike a predefined entry, which only
                            // changes chosen settings on the current scheme.
                            HeatMapColorScheme savedScheme = DefaultHeatMapColorScheme.load((String) saveColorSchemesComboBox.getSelectedItem(), HeatMapColorScheme.class);
                            ((HeatMapColorSchemeSupplier)heatMapPanel.getColorScheme()).setColorScheme(savedScheme);
                            gradientChooserPanel.setHeatMapColorScheme(heatMapPanel.getColorScheme());
                        }
                        heatMapPanel.invalidateImage();

                    } else if (e.getSource() == deleteBtn) {
                        // Saved schemes are the child nodes of "color.scheme" under this package's
                        // user preferences node, the same node populateSavedColorSchemes lists, so
                        // removing the child node drops the scheme by name.
                        Preferences prefs = Preferences.userNodeForPackage(HeatMapColorScheme.class);
                        Preferences node = prefs.node("color.scheme");
                        String name = (String) saveColorSchemesComboBox.getSelectedItem();
                        node = node.node(name);
                        try {
                            // If the backing store fails, the stack trace is printed and the item
                            // stays in the list.
                            node.removeNode();
                            saveColorSchemesComboBox.removeItem(name);
                        } catch (BackingStoreException e1) {
                            e1.printStackTrace();
                        }
                    }
                    // After any button, Load is enabled only if the list has items, Delete only
                    // for a saved entry, and configureValues(true) rebuilds all combo lists and
                    // control states from the scheme as it now stands.
                    loadBtn.setEnabled(saveColorSchemesComboBox.getItemCount() > 0);
                    deleteBtn.setEnabled(saveColorSchemesComboBox.getSelectedIndex() >= PREDEFINED_SCHEMES.size());
                    configureValues(true);
                }
            };

            // Keeps Delete disabled while a predefined entry is selected, because those live only
            // in memory and have no preferences node to remove.
            saveColorSchemesComboBox.addItemListener(new ItemListener() {
                 public void itemStateChanged(ItemEvent e) {
                    deleteBtn.setEnabled(saveColorSchemesComboBox.getSelectedIndex() >= PREDEFINED_SCHEMES.size());
                 }
             });

            loadBtn.setEnabled(saveColorSchemesComboBox.getItemCount() > 0);
            // Starts disabled because the list is filled with predefined entries first, and
            // selecting the first of them is not a saved entry.
            deleteBtn.setEnabled(false);
            loadBtn.addActionListener(btnListener);
            deleteBtn.addActionListener(btnListener);
            saveBtn.addActionListener(btnListener);
            panel1.add(loadBtn, cc.xy(3, 1));
            panel1.add(deleteBtn, cc.xy(5, 1));
            formBuilder.add(panel1);

        }


        // The scheme may be null here; in that case the gradient editor keeps only the setup done
        // earlier.
        if (heatMapPanel.getColorScheme() != null) {
            gradientChooserPanel.setHeatMapColorScheme(heatMapPanel.getColorScheme());
        }
        // The relative-settings listeners are attached only when a scheme exists, so with a null
        // scheme those controls never report changes.
        if (showRelativeSettings && heatMapPanel.getColorScheme() != null) {
            relativeColorButton.setSelected(heatMapPanel.getColorScheme().isRelative());
            globalColorButton.setSelected(!heatMapPanel.getColorScheme().isRelative());
            relativeColorButton.addActionListener(this);
            globalColorButton.addActionListener(this);
            scaleColumnsSeparatelyCheckBox.addActionListener(this);
            scaleColumnsSeparatelyField.addActionListener(this);
            zScoreButton.addActionListener(this);
            scaleUsingRowMinMax.addActionListener(this);
            zMADButton.addActionListener(this);
        }
        // Registered here, after the controls hold their initial values, so building the form does
        // not fire actionPerformed.
        if (showMissingColor) {
            missingColorButton.addActionListener(this);
        }
        logScaleCheckBox.addActionListener(this);
        colorByDatasetComboBox.addActionListener(this);
        discreteCheckBox.addActionListener(this);
        // Both row combos are still empty at this point; configureValues(true) fills them later
        // and keeps these listeners in place.
        rowValueChooser.addActionListener(this);
        rowFieldChooser.addActionListener(this);
        // Sets the starting enabled state of the row scaling and column scaling controls from the
        // scheme's relative flag.
        enableComponents();
        return formBuilder.getPanel();
    }

    /**
     * Must be called before createPanel, which is where this flag is read.
     */
    public void setShowMissingColor(boolean showMissingColor) {
        this.showMissingColor = showMissingColor;
    }

    public void setShowPredefined(boolean showPredefined) {
        this.showPredefined = showPredefined;
    }

    public void setShowRelativeSettings(boolean showRelativeSettings) {
        this.showRelativeSettings = showRelativeSettings;
    }

    /**
     * Lists the distinct values of the chosen row annotation field and tries to keep the previous
     * pick; if that value is gone, the first value added stays selected, and selection changes
     * notify this panel through the listener on rowValueChooser.
     */
    private void updateRowValueChooser() {
		Object selectedValue = rowValueChooser.getSelectedItem();

        rowValueChooser.removeAllItems();
        String field = ((HeatMapColorSchemeSupplier)heatMapPanel.getColorScheme()).getSeparateColorSchemesForRowMetadataField();
        // When no vector comes back for the field, the values list stays empty and nothing can be
        // selected.
        Vector vector = heatMapPanel.getProject().getOriginalDataset().getRowMetadata().get(field);
        if (vector != null) {
            Set<?> values = VectorUtil.getValues(vector);
            for (Object val: values) {
                rowValueChooser.addItem(val);            
            }
		}
		rowValueChooser.setSelectedItem(selectedValue);
	}

	/**
	 * Copies the scheme's state into the controls; with rebuild true it also refills the row
	 * field, row value, column field and dataset lists from the project, as after a load, save or
	 * delete.
	 */
	void configureValues(boolean rebuild) {
        // Detached for the whole method so any thumb events raised while the gradient is reloaded
        // do not run update() and write colors back into the scheme.
        gradientChooserPanel.removeThumbDataListener(thumbDataListener);
        if (heatMapPanel.getColorScheme() != null) {
            if (rebuild) {
                // Detached while the list is refilled and reselected, so the refill does not call
                // actionPerformed and change the scheme's row field.
                rowFieldChooser.removeActionListener(this);
                rowFieldChooser.removeAllItems();
                List<String> names = MetadataUtil.getNames(heatMapPanel.getProject().getOriginalDataset().getRowMetadata());
                Collections.sort(names);
                // "(None)" must stay at index 0, because actionPerformed treats index 0 as no row
                // field; the real field names follow in sorted order.
                rowFieldChooser.addItem("(None)");
                for (String name: names) {
                    rowFieldChooser.addItem(name);
                }
                // If the scheme has no row field stored, no listed item matches and the selection
                // stays on the first item added.
                rowFieldChooser.setSelectedItem(((HeatMapColorSchemeSupplier)heatMapPanel.getColorScheme()).getSeparateColorSchemesForRowMetadataField());
                rowFieldChooser.addActionListener(this);
                updateRowValueChooser();
                if (showRelativeSettings) {
                    scaleColumnsSeparatelyCheckBox.setSelected(heatMapPanel.getColorScheme().getSeparateColorSchemesForColumnMetadataField() != null);
                    scaleColumnsSeparatelyField.init(heatMapPanel.getProject());
                    scaleColumnsSeparatelyField.setEnabled(scaleColumnsSeparatelyCheckBox.isSelected());

                    scaleColumnsSeparatelyField.setSelectedItem(heatMapPanel.getColorScheme().getSeparateColorSchemesForColumnMetadataField());
                }

                // The same detach, refill and reattach pattern, so rebuilding the dataset list
                // does not overwrite the scheme's dataset name.
                colorByDatasetComboBox.removeActionListener(this);
                UIUtil.rebuildDatasetCombobox(heatMapPanel.getProject(), colorByDatasetComboBox);
                colorByDatasetComboBox.setSelectedItem(heatMapPanel.getColorScheme().getDatasetName());
                colorByDatasetComboBox.addActionListener(this);

            }
            // Setting the radio buttons by code fires no action events, so this only updates what
            // is shown and does not change the scheme.
            if (showRelativeSettings) {
                globalColorButton.setSelected(!heatMapPanel.getColorScheme().isRelative());
                gradientChooserPanel.setHeatMapColorScheme(heatMapPanel.getColorScheme());
                relativeColorButton.setSelected(heatMapPanel.getColorScheme().isRelative());
                scaleUsingRowMinMax.setSelected(heatMapPanel.getColorScheme().getRowScalingMode() == HeatMapColorScheme.ROW_MIN_MAX);
                zScoreButton.setSelected(heatMapPanel.getColorScheme().getRowScalingMode() == HeatMapColorScheme.ROW_Z_SCORE);
                zMADButton.setSelected(heatMapPanel.getColorScheme().getRowScalingMode() == HeatMapColorScheme.ROW_Z_MAD);
            }
            if (showMissingColor) {
                missingColorButton.setColor(heatMapPanel.getColorScheme().getMissingColor());
            }
            logScaleCheckBox.setSelected(heatMapPanel.getColorScheme().isLogScale());
            discreteCheckBox.setSelected(heatMapPanel.getColorScheme().isDiscrete());
            // Tracks the checkbox just set, so the interval note shows only in discrete mode.
            discreteDetailsLabel.setVisible(discreteCheckBox.isSelected());
            gradientChooserPanel.setHeatMapColorScheme(heatMapPanel.getColorScheme());
            enableComponents();
        }
        // Attached again even when the scheme is null, so the gradient editor keeps writing to the
        // scheme afterwards.
        gradientChooserPanel.addThumbDataListener(thumbDataListener);
    }

    /**
     * Row and column scaling options apply only to relative schemes, so they are enabled only
     * while the scheme is relative; nothing is done when relative settings are hidden or the
     * scheme is null.
     */
    private void enableComponents() {
        if (heatMapPanel.getColorScheme() != null && showRelativeSettings) {

            zScoreButton.setEnabled(heatMapPanel.getColorScheme().isRelative());
            scaleUsingRowMinMax.setEnabled(heatMapPanel.getColorScheme().isRelative());
            zMADButton.setEnabled(heatMapPanel.getColorScheme().isRelative());
            scaleColumnsSeparatelyCheckBox.setEnabled(heatMapPanel.getColorScheme().isRelative());
            // Needs both conditions: a ticked checkbox has no effect while the checkbox itself is
            // disabled for a global scheme.
            scaleColumnsSeparatelyField.setEnabled(scaleColumnsSeparatelyCheckBox.isEnabled() && scaleColumnsSeparatelyCheckBox.isSelected());
        }

    }

    /**
     * Clears the list and adds the predefined long names first and then every saved preferences
     * child name, keeping the index split that the load and delete logic relies on.
     */
    private void populateSavedColorSchemes(JComboBox saveColorSchemesComboBox) {
        saveColorSchemesComboBox.removeAllItems();
        for (PredefinedColorScheme item: PREDEFINED_SCHEMES) {
           saveColorSchemesComboBox.addItem(item.longName);
         }
        try {
             Preferences prefs = Preferences.userNodeForPackage(HeatMapColorScheme.class);
             Preferences node = prefs.node("color.scheme");
             // childrenNames lists only direct children of the node, so each saved scheme appears
             // as one name.
             String[] keys = node.childrenNames();
             for (String key : keys) {
                 saveColorSchemesComboBox.addItem(key);
             }
         } catch (BackingStoreException e1) {
             e1.printStackTrace();
         }

     }

    /**
     * Applies the first predefined scheme whose short name matches; an unknown name leaves the
     * scheme unchanged, and a null name throws NullPointerException.
     */
    public static void loadPredefinedColorScheme(HeatMapColorScheme s, String shortName) {
        for (PredefinedColorScheme item: PREDEFINED_SCHEMES) {
            if (shortName.equals(item.shortName)) {
                item.load(s);
                break;
            }
        }
    }

    /**
     * Each entry only changes the settings it sets, so a load keeps, for example, the current
     * missing color and log scale setting.
     */
    private static void createPredefinedColorSchemes() {
        PREDEFINED_SCHEMES = new ArrayList<PredefinedColorScheme>();

        // Entries are added in list order, which is also the order they appear in the combo box.
        PREDEFINED_SCHEMES.add(new PredefinedColorScheme("non-ratio", "Default color scheme for non-ratio data") {
            public void load(HeatMapColorScheme cs) {
                cs.setDiscrete(false);
                cs.setRelative(true);
                cs.setRowScalingMode(HeatMapColorScheme.ROW_MIN_MAX);
                cs.setColors(new Color[] { Color.BLUE, Color.WHITE, Color.RED });
            }
        });

        // With relative off, the colors run over the fixed range -3 to 3.
        PREDEFINED_SCHEMES.add(new PredefinedColorScheme("ratio", "Default color scheme for ratio data") {
            public void load(HeatMapColorScheme cs) {
                cs.setDiscrete(false);
                cs.setRelative(false);
                cs.setGlobalMin(-3f);
                cs.setGlobalMax(3f);
               
                cs.setColors(new Color[] { Color.BLUE, Color.WHITE, Color.RED });
            }
        });
        
        PREDEFINED_SCHEMES.add(new PredefinedColorScheme("cn", "Default color scheme for copy number data") {
            public void load(HeatMapColorScheme cs) {
                cs.setDiscrete(false);
                cs.setRelative(false);
                cs.setGlobalMin(-1.5f);
                cs.setGlobalMax(1.5f);
                cs.setColors(new Color[] { Color.BLUE, Color.WHITE, Color.RED });
            }
        });
        
        PREDEFINED_SCHEMES.add(new PredefinedColorScheme("z-score", "Default color scheme for z-scored data") {

            public void load(HeatMapColorScheme cs) {
                cs.setDiscrete(false);
                cs.setRelative(false);
                cs.setGlobalMin(-10f);
                cs.setGlobalMax(10f);
                // The two white stops at fractions 0.4 and 0.6 make a white band across the middle
                // fifth of the gradient, with blue below and red above it.
                cs.setColors(new Color[] { Color.BLUE, Color.WHITE, Color.WHITE, Color.RED }, new float[] { 0.0f, 0.4f, 0.6f, 1.0f});

            }
        });


        // Does not touch the relative flag or the global range, so those keep their current
        // values.
        PREDEFINED_SCHEMES.add(new PredefinedColorScheme("jet", "Jet color scheme") {
            public void load(HeatMapColorScheme cs) {
                cs.setDiscrete(true);
                Color[] colors = DiscreteColorSupplier.createJetColors();
                float[] fractions = DiscreteColorSupplier.createFractions(colors);
                cs.setColors(colors, fractions);
            }
        });
  
        // Uses a fixed 0 to 1 range with white and the first color from the qualitative set.
        PREDEFINED_SCHEMES.add(new PredefinedColorScheme("binary", "Binary scheme") {
            public void load(HeatMapColorScheme cs) {
                cs.setDiscrete(true);
                cs.setRelative(false);
                cs.setGlobalMin(0);
                cs.setGlobalMax(1f);
                Color[] colors = new Color[] { Color.WHITE, QualitativeColorSchemes.getTenColor(0)};
                float[] fractions = DiscreteColorSupplier.createFractions(colors);
                cs.setColors(colors, fractions);
            }
        });
        
        // Does not change the discrete flag, so a discrete scheme stays discrete after this load.
        PREDEFINED_SCHEMES.add(new PredefinedColorScheme("synergy", "Synergy scheme") {

            public void load(HeatMapColorScheme cs) {
                cs.setRelative(false);
                cs.setGlobalMin(0.2f);
                cs.setGlobalMax(0.7f);
                cs.setColors(new Color[] {Color.WHITE,  Color.RED}, new float[]{0.0f, 1.0f});
            }
        });
   
        PREDEFINED_SCHEMES.add(new PredefinedColorScheme("viability", "Viability scheme") {

            public void load(HeatMapColorScheme cs) {
                cs.setRelative(false);
                cs.setGlobalMax(100f);
                cs.setGlobalMin(0);
                // Three stops from blue to white, with no red, over a range of 0 to 100.
                cs.setColors(new Color[] { Color.BLUE, Color.WHITE, Color.WHITE });

            }
        });

    }


    /**
     * Holds a short name for lookup by loadPredefinedColorScheme and a long name for display; each
     * entry supplies its own load.
     */
    private abstract static class PredefinedColorScheme {
        private String longName;
        private String shortName;

        public PredefinedColorScheme(String shortName, String longName) {
            this.shortName = shortName;
            this.longName = longName;
        }

        /**
         * Mutates the scheme passed in rather than returning a new one.
         */
        abstract public void load(HeatMapColorScheme cs);

        /**
         * Returning the long name makes the entry show its long name wherever it is rendered as
         * text.
         */
        public String toString() {
            return longName;
        }
    }

    /**
     * Declared below the other members, but used like them: set in createPanel and read by
     * setCurrentValue, configureValues and updateRowValueChooser.
     */
    private JComboBox rowValueChooser;
    private JComboBox rowFieldChooser;
}
