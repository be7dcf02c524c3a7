package org.tornenex.genee.heatmap;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

import org.tornenex.genee.category.ColorPanel;
import org.tornenex.genee.gui.FormBuilder;
import org.tornenex.genee.gui.TimerTextField;
import org.tornenex.genee.io.util.ParserHelper;

/**
 * The color bar (annotation track) controls of the display options: the thickness of a row and
 * of a column color bar and whether their grid is drawn. The rows are added to the given form.
 */
public class ColorBarDisplayOptions {

    private HeatMapPanel heatMapPanel;
    private TimerTextField rowSizeTextField;
    private TimerTextField columnSizeTextField;
    private JCheckBox showGridCheckBox;

    public ColorBarDisplayOptions(final HeatMapPanel heatMapPanel, FormBuilder formBuilder) {
        this.heatMapPanel = heatMapPanel;
        rowSizeTextField = new TimerTextField() {
            @Override
            public void update() {
                setSizePerClass(heatMapPanel.getRowCategoryPanel(), getText());
            }
        };
        columnSizeTextField = new TimerTextField() {
            @Override
            public void update() {
                setSizePerClass(heatMapPanel.getColumnCategoryPanel(), getText());
            }
        };
        showGridCheckBox = new JCheckBox("Show color bar grid");
        showGridCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                heatMapPanel.getRowCategoryPanel().setGridVisible(showGridCheckBox.isSelected());
                heatMapPanel.getColumnCategoryPanel().setGridVisible(showGridCheckBox.isSelected());
            }
        });

        formBuilder.nextRow();
        formBuilder.addLabel("Row color bar width:");
        formBuilder.add(rowSizeTextField);
        formBuilder.nextRow();
        formBuilder.addLabel("Column color bar height:");
        formBuilder.add(columnSizeTextField);
        formBuilder.nextRow();
        formBuilder.addFirstColumn(showGridCheckBox);
    }

    private void setSizePerClass(ColorPanel panel, String text) {
        float value = parse(text);
        if (value > 0) {
            panel.setSizePerClass((int) value);
            heatMapPanel.revalidate();
        }
    }

    public void configureValues() {
        rowSizeTextField.setTextNoUpdate(String.valueOf(heatMapPanel.getRowCategoryPanel().getSizePerClass()));
        columnSizeTextField.setTextNoUpdate(String.valueOf(heatMapPanel.getColumnCategoryPanel().getSizePerClass()));
        showGridCheckBox.setSelected(heatMapPanel.getRowCategoryPanel().isGridVisible());
    }

    /**
     * @return the number typed, or NaN while the text is not a number
     */
    private static float parse(String text) {
        try {
            return ParserHelper.parseFloat(text.trim());
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }
}
