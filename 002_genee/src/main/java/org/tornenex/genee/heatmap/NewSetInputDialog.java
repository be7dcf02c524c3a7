/*
 * Builds and shows an OK/Cancel form for naming a new set of rows or columns, choosing its color
 * and choosing whether it goes into an existing category annotation or a new one. On OK it writes
 * the set name into the chosen metadata vector of the project's original dataset at each given
 * index. It then maps that name to the chosen color in the row or column color model, fires the
 * matching metadata-changed event and calls the callback. The whole exchange runs inside the
 * constructor, so creating the object is what shows the form.
 */
package org.tornenex.genee.heatmap;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.tornenex.genee.category.QualitativeColorSchemes;
import org.tornenex.genee.gui.ButtonGroupHelper;
import org.tornenex.genee.gui.EditColorButton;
import org.tornenex.genee.gui.FormBuilder;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.io.util.ParserHelper;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;

/**
 * A dialog to input the name of a new set.
 */
public class NewSetInputDialog {
    /**
     * Controls are fields so the radio-button listener can toggle them; the existing-annotation
     * controls stay null when there are no category annotations.
     */
    private EditColorButton editColorButton;
    private JRadioButton existingGroupButton;
    private JLabel existingGroupLabel;
    private JComboBox groupComboBox;
    private JTextField setNameTextField;
    private JRadioButton newVector;
    private JLabel newGroupLabel;
    private JTextField newMetadataNameTextField;

    /**
     * @param callable This is called after the set has been added.
     */
    public NewSetInputDialog(Project project, int[] ixs, boolean row, String defaultSetName,
                             Callable<?> callable) {
        FormBuilder fb = new FormBuilder();
        fb.nextRow();
        fb.addLabel("Name:");
        setNameTextField = new JTextField(14);
        setNameTextField.setText(defaultSetName);
        fb.add(setNameTextField);
        fb.nextRow();
        // Set default color.
        int count = 0;
        // Values are written to the original dataset's metadata, while the annotation choices come
        // from the category columns of the sorted, filtered view.
        MetadataModel metadataModel = row ? project.getOriginalDataset().getRowMetadata()
                : project.getOriginalDataset().getColumnMetadata();
        MetadataModel filteredMetadataModel = MetadataUtil
                .getCategoryColumns(row ? project.getSortedFilteredDataset().getRowMetadata()
                        : project.getSortedFilteredDataset().getColumnMetadata());
        int n = filteredMetadataModel.getMetadataCount();
        // The default color indexes a palette by the total number of distinct category values: up
        // to 9 values uses the ten-color list and more uses the twenty-color list, wrapped by
        // modulo, so a count of 4 takes index 4 mod the ten-color list's length.
        for (int i = 0; i < n; i++) {
            Vector vector = filteredMetadataModel.get(i);
            Set<Object> values = VectorUtil.getValues(vector);
            count += values.size();
        }
        Color defaultColor = count > 9 ? QualitativeColorSchemes.TWENTY_COLORS[count
                % QualitativeColorSchemes.TWENTY_COLORS.length]
                : QualitativeColorSchemes.TEN_COLORS[count
                % QualitativeColorSchemes.TEN_COLORS.length];
        editColorButton = new EditColorButton(defaultColor);
        fb.addLabel("Color:");
        fb.add(editColorButton);
        fb.nextRow();
        // The choice between an existing and a new annotation appears only when some category
        // annotation exists; otherwise the new-name field is shown alone.
        if (filteredMetadataModel.getMetadataCount() > 0) {
            fb.addLabel("Add set to:");
            ButtonGroupHelper group = new ButtonGroupHelper();
            existingGroupButton = group.createRadioButton("Existing Annotation", true);
            newVector = group.createRadioButton("New Annotation");
            fb.add(existingGroupButton);
            fb.nextSmallRow();
            fb.add(newVector);
            fb.nextRow();
            existingGroupLabel = fb.addLabel("Annotation:");
            groupComboBox = UIUtil.createComboBox();
            n = filteredMetadataModel.getMetadataCount();
            for (int i = 0; i < n; i++) {
                Vector vector = filteredMetadataModel.get(i);
                groupComboBox.addItem(vector.getName());
            }
            fb.add(groupComboBox);
            // The last annotation is preselected.
            groupComboBox.setSelectedIndex(groupComboBox.getItemCount() - 1);
            fb.nextRow();
            // Toggles which row is visible: the annotation picker when Existing is selected, the
            // name field when New is selected.
            group.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    boolean selected = existingGroupButton.isSelected();
                    existingGroupLabel.setVisible(selected);
                    groupComboBox.setVisible(selected);
                    newGroupLabel.setVisible(!selected);
                    newMetadataNameTextField.setVisible(!selected);
                }
            });
        }
        // The default new name counts the existing category annotations, so two of them give
        // "Annotation 3".
        newGroupLabel = fb.addLabel("Annotation name:");
        newMetadataNameTextField = new JTextField(14);
        newMetadataNameTextField
                .setText("Annotation " + (filteredMetadataModel.getMetadataCount() + 1));
        fb.add(newMetadataNameTextField);
        // Hidden at first because Existing starts selected.
        if (filteredMetadataModel.getMetadataCount() > 0) {
            newGroupLabel.setVisible(false);
            newMetadataNameTextField.setVisible(false);
        }
        if (UIUtil.showOkCancelDialog(UIUtil.getCurrentFrame(), fb.getPanel(), "")) {
            Object name = setNameTextField.getText().trim();
            String vectorName = null;
            // A null newVector means no radio buttons were built, so a new annotation is always
            // created in that case.
            if (newVector == null || newVector.isSelected()) {
                vectorName = newMetadataNameTextField.getText().trim();
                // The new annotation is a String column, and its index is looked up by name after
                // it is added.
                MetadataUtil.addColumnVector(metadataModel, vectorName, String.class);
                int ix = metadataModel.getColumnIndex(vectorName);
                n = ixs.length;
                for (int j = 0; j < n; j++) {
                    metadataModel.setValue(ixs[j], ix, name);
                }
            } else {
                vectorName = (String) groupComboBox.getSelectedItem();
                int ix = metadataModel.getColumnIndex(vectorName);
                // For numeric annotations the name is parsed as a number; a parse failure shows
                // the message and aborts with an unchecked exception, so nothing is written or
                // colored.
                boolean isNumeric = java.lang.Number.class.isAssignableFrom(metadataModel.get(ix)
                        .getColumnClass());
                if (isNumeric) {
                    try {
                        name = ParserHelper.parseFloatNaN((String) name);
                    } catch (NumberFormatException ex) {
                        UIUtil.showErrorDialog(editColorButton, ex.getMessage());
                        throw new RuntimeException();
                    }
                }
                n = ixs.length;
                for (int j = 0; j < n; j++) {
                    metadataModel.setValue(ixs[j], ix, name);
                }
            }
            // The color is mapped for the name as stored, so a numeric annotation maps the parsed
            // number.
            Vector vector = metadataModel.get(metadataModel.getColumnIndex(vectorName));
            if (row) {
                project.getRowColorModel().setMappedValue(vector, name, editColorButton.getColor());
                project.fireRowMetadataChanged();
            } else {
                project.getColumnColorModel().setMappedValue(vector, name,
                        editColorButton.getColor());
                project.fireColumnMetadataChanged();
            }
            // Callback failures are printed, not thrown, and by then the metadata and colors have
            // already been updated.
            try {
                callable.call();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
