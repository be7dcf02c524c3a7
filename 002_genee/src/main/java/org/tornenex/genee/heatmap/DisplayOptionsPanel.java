/*
 * Builds a Swing form of the display settings for a HeatMapPanel and keeps the form and the heat
 * map in step. These settings cover cell gap, grid, row numbers, sparklines, values, images, color
 * bars and the row and column dendrograms. The constructor lays out rows in call order through one
 * FormBuilder and hands the same builder to HeatMapSizeOptions and ColorBarDisplayOptions for
 * their sections. Edits go from the controls to the heat map: each TimerTextField subclass parses
 * its text in update(), and checkboxes and buttons act on action events, several through one
 * shared listener. configureValues goes the other way, copying the heat map's current state into
 * the controls and enabling the dendrogram controls according to whether each dendrogram panel
 * exists.
 */
package org.tornenex.genee.heatmap;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.compound.painter.ImageElement;
import org.tornenex.genee.compound.painter.ImageElementPainter;
import org.tornenex.genee.gui.EditColorButton;
import org.tornenex.genee.gui.FormBuilder;
import org.tornenex.genee.gui.TimerTextField;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.io.util.ParserHelper;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.table.HeatMapRowTable;

/**
 * The fields hold controls that must be reached again after construction, by the shared listener
 * in addActionListeners or by configureValues.
 */
public class DisplayOptionsPanel extends JPanel {
    private ColorBarDisplayOptions categoryDisplayOptions;
    private TimerTextField columnDendrogramLineThicknessTextField;
    private JCheckBox drawColumnLeafNodes;
    private JCheckBox drawRowLeafNodes;
    private JButton gridColorButton;
    private HeatMapPanel heatMapPanel;
    private HeatMapSizeOptions heatMapSizeOptions;
    private TimerTextField rowDendrogramLineThicknessTextField;
    private JCheckBox rowSparklineCheckBox;
    private JCheckBox showRowNumberCheckbox;
    private JCheckBox showGridCheckBox;
    private JCheckBox showImagesCheckBox;
    private JCheckBox showValuesCheckBox;
    private JCheckBox rowProfileCheckBoxFilled;
    private EditColorButton columnDendrogramColor;
    private EditColorButton rowDendrogramColor;
    private TimerTextField columnDendrogramMin;
    private TimerTextField columnDendrogramMax;
    private TimerTextField rowDendrogramMin;
    private TimerTextField rowDendrogramMax;
    private TimerTextField gapSizeTextField;

    /**
     * Layout follows call order: each nextRow call starts a new form row, and controls are placed
     * where they are added, not where they are created. The anonymous listeners and fields capture
     * the final heatMapPanel parameter.
     */
    public DisplayOptionsPanel(final HeatMapPanel heatMapPanel) {
        this.heatMapPanel = heatMapPanel;

        FormBuilder formBuilder = new FormBuilder(this);

        // Heat Map Settings

        formBuilder.addSeparator("Heat Map Settings");

        // Receives the same builder, so its controls fall under the heading just added and above
        // the gap row.
        heatMapSizeOptions = new HeatMapSizeOptions(heatMapPanel, formBuilder);

        formBuilder.nextRow();

        formBuilder.addLabel("Gap size:");
        // The initial "10" is only shown until configureValues replaces it with the heat map's
        // real space size.
        gapSizeTextField = new TimerTextField("10") {
            @Override
            public void update() {
                try {
                    float value = ParserHelper.parseFloat(getText().trim());
                    // Only positive gaps are applied, so "0" or "-3" is ignored while "12.5" sets
                    // 12.5. Unparsable text is caught below, leaving the previous gap in effect.
                    if (value > 0) {
                        heatMapPanel.setSpaceSize(value);
                    }
                } catch (NumberFormatException e) {
                    // ok, do nothing
                }
            }
        };
        formBuilder.add(gapSizeTextField);

        showGridCheckBox = new JCheckBox("Show grid");

        formBuilder.nextRow();
        formBuilder.addFirstColumn(showGridCheckBox);

        // Grid color panel

        formBuilder.nextRow();

        // Handled by the shared listener, which opens a color dialog. The button is enabled only
        // while the grid checkbox is selected, both here and in configureValues.
        gridColorButton = new JButton("Grid color…");

        // A separate indented sub-form nests the button visually under "Show grid" and takes a
        // single cell in the first column.
        FormBuilder indented1 = new FormBuilder();
        indented1.setIndentedBorder();
        indented1.nextRowNoSpace();
        indented1.add(gridColorButton);

        formBuilder.addFirstColumn(indented1.getPanel());

        showRowNumberCheckbox = new JCheckBox("Show row number");

        formBuilder.nextRow();
        formBuilder.addFirstColumn(showRowNumberCheckbox);

        rowSparklineCheckBox = new JCheckBox("Show row profile sparkline");

        formBuilder.nextRow();
        formBuilder.addFirstColumn(rowSparklineCheckBox);

        // Row profile subpanel

        rowProfileCheckBoxFilled = new JCheckBox("Filled", false);

        formBuilder.nextSmallRow();

        // "Filled" is nested under the sparkline option. The shared listener and configureValues
        // enable it only while the sparkline checkbox is selected.
        formBuilder.addFirstColumn(new FormBuilder().setIndentedBorder().nextRowNoSpace()
                .addFirstColumn(rowProfileCheckBoxFilled).getPanel());


        showValuesCheckBox = new JCheckBox("Show values in heat map");

        // Applied directly to the heat map, without the revalidate done by the shared listener.
        showValuesCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                heatMapPanel.setDrawValues(showValuesCheckBox.isSelected());
            }
        });

        formBuilder.nextRow();
        formBuilder.addFirstColumn(showValuesCheckBox);

        showImagesCheckBox = new JCheckBox("Show images in heat map");

        // The image option is wired and placed in the form only in dev versions. Elsewhere the
        // checkbox still exists, unattached, so configureValues can set it without a null check.
        if (Application.isDevVersion()) {
            showImagesCheckBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (showImagesCheckBox.isSelected()) {
                        // A new painter instance is created on every toggle, so no painter state
                        // carries over between switches.
                        heatMapPanel.setElementPainter(new ImageElementPainter());
                    } else {
                        heatMapPanel.setElementPainter(new DefaultElementPainter());
                    }
                }
            });

            formBuilder.nextRow();
            formBuilder.addFirstColumn(showImagesCheckBox);
            // Starts disabled; configureValues enables it only when the dataset has an
            // ImageElement series.
            showImagesCheckBox.setEnabled(false);
        }

        // Color Bar Settings

        formBuilder.addSeparator("Color Bar Settings");

        categoryDisplayOptions = new ColorBarDisplayOptions(heatMapPanel, formBuilder);

        // Dendrogram Settings

        formBuilder.addSeparator("Dendrogram Settings");

        // Created here but placed in the form later, after the column min and max rows.
        columnDendrogramLineThicknessTextField = new TimerTextField() {

            @Override
            public void update() {
                try {
                    float thickness = ParserHelper.parseFloat(getText().trim());
                    // Zero is an accepted thickness here, unlike the gap field. The value is
                    // applied only when it differs from the current one, so re-entering the same
                    // text causes no repaint or revalidate.
                    if (thickness >= 0 &&
                            heatMapPanel.getColumnDendrogramPanel().getDendrogramLineThickness() != thickness) {
                        heatMapPanel.getColumnDendrogramPanel().setDendrogramLineThickness(thickness);
                        heatMapPanel.getColumnDendrogramPanel().repaintImage();
                        heatMapPanel.revalidate();
                    }
                } catch (NumberFormatException e) {
                    // ok, do nothing
                }
            }
        };

        // Mirrors the column thickness field for the row dendrogram and is likewise placed after
        // the row min and max rows.
        rowDendrogramLineThicknessTextField = new TimerTextField() {

            @Override
            public void update() {
                try {
                    float thickness = ParserHelper.parseFloat(getText().trim());
                    if (thickness >= 0 && heatMapPanel.getRowDendrogramPanel().getDendrogramLineThickness() !=
                            thickness) {
                        heatMapPanel.getRowDendrogramPanel().setDendrogramLineThickness(thickness);
                        heatMapPanel.getRowDendrogramPanel().repaintImage();
                        heatMapPanel.revalidate();
                    }
                } catch (NumberFormatException e) {
                    // ok, do nothing
                }
            }
        };

        // Column Dendrogram Settings subpanel

        formBuilder.addLabel("Column dendrogram minimum:");
        columnDendrogramMin = new TimerTextField() {
            @Override
            public void update() {
                String text = getText().trim();
                try {
                    // Clearing the field passes Float.NaN to setMin instead of being ignored,
                    // while non-numeric text leaves the previous minimum. For example, " 2.5 " is
                    // trimmed and parsed to 2.5.
                    heatMapPanel.getColumnDendrogramPanel().setMin(text.equals("") ? Float.NaN : Float.parseFloat(text));
                    heatMapPanel.getColumnDendrogramPanel().repaintImage();
                } catch (NumberFormatException e) {
                    // ok, do nothing
                }
            }
        };
        formBuilder.add(columnDendrogramMin);

        formBuilder.nextRow();

        formBuilder.addLabel("Column dendrogram maximum:");
        columnDendrogramMax = new TimerTextField() {
            @Override
            public void update() {
                String text = getText().trim();
                try {
                    // Same rule as the minimum: empty text becomes NaN and bad text is ignored.
                    heatMapPanel.getColumnDendrogramPanel().setMax(text.equals("") ? Float.NaN : Float.parseFloat(text));
                    heatMapPanel.getColumnDendrogramPanel().repaintImage();
                } catch (NumberFormatException e) {
                    // ok, do nothing
                }
            }
        };
        formBuilder.add(columnDendrogramMax);

        formBuilder.nextRow();

        formBuilder.addLabel("Column dendrogram thickness:");
        formBuilder.add(columnDendrogramLineThicknessTextField);

        // Starts selected. A toggle only redraws the dendrogram image and does not revalidate the
        // heat map.
        drawColumnLeafNodes = new JCheckBox("Show column dendrogram leaf nodes", true);
        drawColumnLeafNodes.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                heatMapPanel.getColumnDendrogramPanel().setDrawLeafNodes(drawColumnLeafNodes.isSelected());
                heatMapPanel.getColumnDendrogramPanel().repaintImage();
            }
        });

        formBuilder.nextRow();
        formBuilder.addSpanned(drawColumnLeafNodes);

        formBuilder.nextRow();

        formBuilder.addLabel("Column dendrogram color:");
        // Both color buttons start black. configureValues replaces the color with the dendrogram's
        // own when that dendrogram exists.
        columnDendrogramColor = new EditColorButton(Color.BLACK);
        formBuilder.add(columnDendrogramColor);

        formBuilder.nextRow();

        // Row Dendrogram Settings subpanel

        formBuilder.addLabel("Row dendrogram minimum:");
        rowDendrogramMin = new TimerTextField() {
            @Override
            public void update() {
                String text = getText().trim();
                try {
                    // Same empty-to-NaN rule as the column minimum, applied to the row dendrogram.
                    heatMapPanel.getRowDendrogramPanel().setMin(text.equals("") ? Float.NaN : Float.parseFloat(text));
                    heatMapPanel.getRowDendrogramPanel().repaintImage();
                } catch (NumberFormatException e) {
                    // ok, do nothing
                }
            }
        };
        formBuilder.add(rowDendrogramMin);

        formBuilder.nextRow();

        formBuilder.addLabel("Row dendrogram maximum:");
        rowDendrogramMax = new TimerTextField() {
            @Override
            public void update() {
                String text = getText().trim();
                try {
                    // Same empty-to-NaN rule as the column maximum, applied to the row dendrogram.
                    heatMapPanel.getRowDendrogramPanel().setMax(text.equals("") ? Float.NaN : Float.parseFloat(text));
                    heatMapPanel.getRowDendrogramPanel().repaintImage();
                } catch (NumberFormatException e) {
                    // ok, do nothing
                }
            }
        };
        formBuilder.add(rowDendrogramMax);

        formBuilder.nextRow();

        formBuilder.addLabel("Row dendrogram thickness:");
        formBuilder.add(rowDendrogramLineThicknessTextField);

        // Mirrors the column leaf-node checkbox for the row dendrogram.
        drawRowLeafNodes = new JCheckBox("Show row dendrogram leaf nodes", true);
        drawRowLeafNodes.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                heatMapPanel.getRowDendrogramPanel().setDrawLeafNodes(drawRowLeafNodes.isSelected());
                heatMapPanel.getRowDendrogramPanel().repaintImage();
            }
        });

        formBuilder.nextRow();
        formBuilder.addSpanned(drawRowLeafNodes);

        formBuilder.nextRow();

        formBuilder.addLabel("Row dendrogram color:");
        rowDendrogramColor = new EditColorButton(Color.BLACK);
        formBuilder.add(rowDendrogramColor);

        // Must run after every control above exists, because it registers the shared listener on
        // the fields directly.
        addActionListeners();
    }

    /**
     * One listener serves seven controls and picks its branch by comparing the event source by
     * identity. Every branch, and an unmatched source, ends in a heat map revalidate.
     */
    private void addActionListeners() {
        ActionListener listener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                if (ae.getSource() == rowDendrogramColor) {
                    heatMapPanel.getRowDendrogramPanel().setColor(rowDendrogramColor.getColor());
                    heatMapPanel.getRowDendrogramPanel().repaintImage();
                } else if (ae.getSource() == columnDendrogramColor) {
                    heatMapPanel.getColumnDendrogramPanel().setColor(columnDendrogramColor.getColor());
                    heatMapPanel.getColumnDendrogramPanel().repaintImage();
                } else if (ae.getSource() == rowSparklineCheckBox || ae.getSource() == rowProfileCheckBoxFilled) {
                    boolean showProfile = rowSparklineCheckBox.isSelected();
                    rowProfileCheckBoxFilled.setEnabled(showProfile);
                    boolean filled = rowProfileCheckBoxFilled.isSelected();
                    heatMapPanel.setShowRowProfileSparkLines(showProfile, filled);
                } else if (ae.getSource() == showRowNumberCheckbox) {
                    // Assumes the heat map's row table is a HeatMapRowTable; the row-number flag
                    // lives on its model.
                    boolean showRowNumber = showRowNumberCheckbox.isSelected();
                    ((HeatMapRowTable) heatMapPanel.getRowTable()).getHeatMapRowTableModel().
                            setRowNumberVisible(showRowNumber);
                } else if (ae.getSource() == showGridCheckBox) {
                    boolean showGrid = showGridCheckBox.isSelected();
                    heatMapPanel.setDrawGrid(showGrid);
                    // Keeps the grid color button usable only while the grid is drawn.
                    gridColorButton.setEnabled(showGrid);
                } else if (ae.getSource() == gridColorButton) {
                    Color existingColor = heatMapPanel.getGridColor();
                    // The dialog is parented on the window that contains this panel. A null result
                    // leaves the grid color unchanged.
                    Color color = UIUtil.showColorDialog(UIUtil.getWindowForComponent(DisplayOptionsPanel.this),
                            "Grid color", existingColor);
                    if (color != null) {
                        heatMapPanel.setGridColor(color);
                    }
                }

                heatMapPanel.revalidate();
            }
        };

        rowSparklineCheckBox.addActionListener(listener);
        showRowNumberCheckbox.addActionListener(listener);
        rowProfileCheckBoxFilled.addActionListener(listener);
        showGridCheckBox.addActionListener(listener);
        gridColorButton.addActionListener(listener);
        rowDendrogramColor.addActionListener(listener);
        columnDendrogramColor.addActionListener(listener);
    }

    /**
     * The sub-option sections are refreshed first, then this panel's own controls. The gap text is
     * set with setTextNoUpdate, so showing the current value does not trigger update().
     */
    void configureValues() {
        categoryDisplayOptions.configureValues();
        heatMapSizeOptions.configureValues();

        showValuesCheckBox.setSelected(heatMapPanel.isDrawValues());

        gapSizeTextField.setTextNoUpdate(Formatter.format(heatMapPanel.getRowSizesAndPositions().getSpaceSize()));

        showGridCheckBox.setSelected(heatMapPanel.isDrawGrid());
        gridColorButton.setEnabled(heatMapPanel.isDrawGrid());

        rowSparklineCheckBox.setSelected(heatMapPanel.isProfileSparkLinesVisible());
        showRowNumberCheckbox.setSelected(
                ((HeatMapRowTable) heatMapPanel.getRowTable()).getHeatMapRowTableModel().isRowNumberVisible());
        rowProfileCheckBoxFilled.setSelected(heatMapPanel.isProfileSparkLinesFilled());
        // Mirrors the shared listener's rule: "Filled" is usable only when the sparkline is shown.
        rowProfileCheckBoxFilled.setEnabled(rowSparklineCheckBox.isSelected());

        // When a dendrogram is missing, its min and max fields become non-editable rather than
        // disabled, and their text is not refreshed here.
        columnDendrogramMin.setEditable(heatMapPanel.getColumnDendrogramPanel() != null);
        columnDendrogramMax.setEditable(heatMapPanel.getColumnDendrogramPanel() != null);

        rowDendrogramMin.setEditable(heatMapPanel.getRowDendrogramPanel() != null);
        rowDendrogramMax.setEditable(heatMapPanel.getRowDendrogramPanel() != null);

        rowDendrogramLineThicknessTextField.setEnabled(heatMapPanel.getRowDendrogramPanel() != null);
        rowDendrogramColor.setEnabled(heatMapPanel.getRowDendrogramPanel() != null);
        // Thickness and color are loaded only when the row dendrogram exists; otherwise the fields
        // keep whatever they showed before.
        if (heatMapPanel.getRowDendrogramPanel() != null) {
            rowDendrogramLineThicknessTextField.setText(
                    Formatter.toString(heatMapPanel.getRowDendrogramPanel().getDendrogramLineThickness()));
            rowDendrogramColor.setColor(heatMapPanel.getRowDendrogramPanel().getColor());
        }
        drawRowLeafNodes.setEnabled(heatMapPanel.getRowDendrogramPanel() != null);
        drawColumnLeafNodes.setEnabled(heatMapPanel.getColumnDendrogramPanel() != null);
        columnDendrogramLineThicknessTextField.setEnabled(heatMapPanel.getColumnDendrogramPanel() != null);
        columnDendrogramColor.setEnabled(heatMapPanel.getColumnDendrogramPanel() != null);
        // Same rule for the column dendrogram's thickness and color.
        if (heatMapPanel.getColumnDendrogramPanel() != null) {
            columnDendrogramLineThicknessTextField.setText(
                    Formatter.toString(heatMapPanel.getColumnDendrogramPanel().getDendrogramLineThickness()));
            columnDendrogramColor.setColor(heatMapPanel.getColumnDendrogramPanel().getColor());
        }

        // A series index of 0 or more means the original dataset holds an ImageElement series,
        // which is the only case that enables the image option. The selection reflects whether the
        // current painter is an ImageElementPainter.
        showImagesCheckBox.setEnabled(DatasetUtil.getSeriesIndex(
                heatMapPanel.getProject().getOriginalDataset(), ImageElement.class) >= 0);
        showImagesCheckBox.setSelected(heatMapPanel.getElementPainter() instanceof ImageElementPainter);
    }
    
}
