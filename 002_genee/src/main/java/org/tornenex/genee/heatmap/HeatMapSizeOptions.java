package org.tornenex.genee.heatmap;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

import org.tornenex.genee.gui.FormBuilder;
import org.tornenex.genee.gui.TimerTextField;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.io.util.ParserHelper;

/**
 * The row height, column width and square-cells controls of the display options. The rows are
 * added to the given form; each change is applied to the heat map as it is typed.
 */
public class HeatMapSizeOptions {

    private HeatMapPanel heatMapPanel;
    private TimerTextField rowSizeTextField;
    private TimerTextField columnSizeTextField;
    private JCheckBox squareCheckBox;

    public HeatMapSizeOptions(final HeatMapPanel heatMapPanel, FormBuilder formBuilder) {
        this.heatMapPanel = heatMapPanel;
        rowSizeTextField = new TimerTextField() {
            @Override
            public void update() {
                float value = parse(getText());
                if (value > 0) {
                    heatMapPanel.setRowSize(value);
                    if (heatMapPanel.isSquareAspect()) {
                        columnSizeTextField.setTextNoUpdate(getText());
                    }
                }
            }
        };
        columnSizeTextField = new TimerTextField() {
            @Override
            public void update() {
                float value = parse(getText());
                if (value > 0) {
                    heatMapPanel.setColumnSize(value);
                    if (heatMapPanel.isSquareAspect()) {
                        rowSizeTextField.setTextNoUpdate(getText());
                    }
                }
            }
        };
        squareCheckBox = new JCheckBox("Square cells");
        squareCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                heatMapPanel.setSquareAspect(squareCheckBox.isSelected());
                configureValues();
            }
        });

        formBuilder.nextRow();
        formBuilder.addLabel("Row size:");
        formBuilder.add(rowSizeTextField);
        formBuilder.nextRow();
        formBuilder.addLabel("Column size:");
        formBuilder.add(columnSizeTextField);
        formBuilder.nextRow();
        formBuilder.addFirstColumn(squareCheckBox);
    }

    public void configureValues() {
        rowSizeTextField.setTextNoUpdate(Formatter.format(heatMapPanel.getRowSize()));
        columnSizeTextField.setTextNoUpdate(Formatter.format(heatMapPanel.getColumnSize()));
        squareCheckBox.setSelected(heatMapPanel.isSquareAspect());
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
