/*
 * Builds a Swing form that switches a heat map between a default cell painter and a curve painter,
 * and edits the curve painter's drawing flags, background colour and per-axis scaling. The
 * constructor reads the heat map's current painter once to set the initial checkboxes, colour and
 * scale choices. One shared listener on the checkboxes and scale radio buttons calls
 * updatePainter, which copies every control into a painter, installs it on the heat map panel and
 * then calls updateComponents to re-sync enabled states. The colour button and the custom min/max
 * fields bypass that path: they write straight into the installed painter and invalidate the heat
 * map image.
 */
package org.tornenex.genee.chart;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.tornenex.genee.gui.ButtonGroupHelper;
import org.tornenex.genee.gui.EditColorButton;
import org.tornenex.genee.gui.FormBuilder;
import org.tornenex.genee.gui.TimerTextField;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.heatmap.CurveElementPainter;
import org.tornenex.genee.heatmap.DefaultElementPainter;
import org.tornenex.genee.heatmap.ElementPainter;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.io.util.ParserHelper;
import org.tornenex.genee.matrix.DatasetUtil;

/**
 * UI for specifying curve options
 */
public class CurveOptionsPanel extends JPanel
{
    private JCheckBox drawCurvesCheckBox;
    private JCheckBox drawPoints;
    private JCheckBox drawIC50CheckBox;
    private JCheckBox drawFitCheckBox;
    private JCheckBox fillCurvesCheckBox;
    private JCheckBox drawErrorBars;
    /**
     * Shared target of every listener; handlers call getElementPainter on it at event time instead
     * of keeping a painter reference, so they always act on the painter most recently installed.
     */
    private HeatMapPanel heatMapPanel;
    private EditColorButton backgroundColorButton;
    private Scaling xScaling;
    private Scaling yScaling;

    public CurveOptionsPanel(HeatMapPanel heatMapPanel)
    {
        this.heatMapPanel = heatMapPanel;
        // Used only to seed initial control states; later changes go through heatMapPanel rather
        // than this local.
        ElementPainter painter = heatMapPanel.getElementPainter();

        FormBuilder formBuilder = new FormBuilder(this);

        formBuilder.nextRow();
        // Checked exactly when the heat map already uses a curve painter, so unchecking it is how
        // the panel falls back to the default painter.
        drawCurvesCheckBox = new JCheckBox("Draw curves in heat map", painter instanceof CurveElementPainter);
        formBuilder.addFirstColumn(drawCurvesCheckBox);

        formBuilder.nextRow();
        // Each option checkbox starts cleared unless the painter is a curve painter whose matching
        // flag is set.
        drawPoints = new JCheckBox("Draw points", (painter instanceof CurveElementPainter) && ((CurveElementPainter)painter).isDrawPoints());
        formBuilder.addFirstColumn(drawPoints);

        formBuilder.nextRow();
        drawErrorBars = new JCheckBox("Draw error bars", (painter instanceof CurveElementPainter) && ((CurveElementPainter)painter).isDrawErrorBars());
        formBuilder.addFirstColumn(drawErrorBars);

        formBuilder.nextRow();
        drawIC50CheckBox = new JCheckBox("Draw IC\u2085\u2080", (painter instanceof CurveElementPainter) && ((CurveElementPainter)painter).isDrawIC50());
        formBuilder.addFirstColumn(drawIC50CheckBox);

        formBuilder.nextRow();
        drawFitCheckBox = new JCheckBox("Draw Fit", (painter instanceof CurveElementPainter) && ((CurveElementPainter)painter).isDrawFit());
        formBuilder.addFirstColumn(drawFitCheckBox);

        formBuilder.nextRow();
        fillCurvesCheckBox = new JCheckBox("Fill Curves", (painter instanceof CurveElementPainter) && ((CurveElementPainter)painter).isFilled());
        formBuilder.addFirstColumn(fillCurvesCheckBox);

        formBuilder.nextRow();
        formBuilder.nextRow();
        formBuilder.addLabel("Background color:");
        Color backgroundColor = Color.WHITE;
        if (painter instanceof CurveElementPainter)
        {
            backgroundColor = ((CurveElementPainter) painter).getBackgroundColor();
        }
        // The curve painter may report a null background colour, in which case white is shown, the
        // same as when there is no curve painter.
        backgroundColorButton = new EditColorButton(backgroundColor != null ? backgroundColor : Color.WHITE);
        formBuilder.add(backgroundColorButton);
        backgroundColorButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The cast relies on the button being enabled only while the installed painter is
                // a CurveElementPainter, which the lines below and updateComponents enforce.
                CurveElementPainter painter = (CurveElementPainter)CurveOptionsPanel.this.heatMapPanel.getElementPainter();
                painter.setBackgroundColor(backgroundColorButton.getColor());
                // Invalidates the heat map image so the new colour takes effect without a full
                // updatePainter pass.
                CurveOptionsPanel.this.heatMapPanel.invalidateImage();
            }
        });
        backgroundColorButton.setEnabled(painter instanceof CurveElementPainter);

        // The X section is built before the Y section, which fixes their order below the colour
        // row.
        xScaling = new Scaling(formBuilder, painter, heatMapPanel, true);
        yScaling = new Scaling(formBuilder, painter, heatMapPanel, false);

        // A single listener means any toggle rebuilds the whole painter configuration from all
        // controls, not just the one that changed.
        ActionListener listener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                CurveOptionsPanel.this.updatePainter();
            }
        };
        drawCurvesCheckBox.addActionListener(listener);
        drawIC50CheckBox.addActionListener(listener);
        drawFitCheckBox.addActionListener(listener);
        fillCurvesCheckBox.addActionListener(listener);
        drawPoints.addActionListener(listener);
        drawErrorBars.addActionListener(listener);
        // Registers on the five radio buttons of each axis only; the min/max text fields push
        // their own values.
        xScaling.addActionListener(listener);
        yScaling.addActionListener(listener);
        // Runs last so the initial enabled states agree with the draw-curves checkbox, e.g. with
        // it unchecked every other control is disabled.
        updateComponents();
    }

    /**
     * Update the visibility and enabled state of components in the panel to agree with the selected options
     */
    private void updateComponents()
    {
        boolean drawCurves = drawCurvesCheckBox.isSelected();
        // Enables or disables every descendant at once; the master checkbox is then re-enabled so
        // curves can always be switched back on.
        UIUtil.setChildrenEnabledRecursively(this, drawCurves);
        drawCurvesCheckBox.setEnabled(true);
        // Runs after the recursive pass, so while curves are drawn the custom min/max fields
        // follow whether Custom is selected rather than the blanket setting.
        if (drawCurves)
        {
            xScaling.setEnabled();
            yScaling.setEnabled();
        }
        // Follows the installed painter rather than the checkbox; because updatePainter installs
        // its painter before calling this method, the two agree after a change.
        backgroundColorButton.setEnabled(heatMapPanel.getElementPainter() instanceof CurveElementPainter);
    }

    /**
     * Configure a painter appropriate for the selected options and display it in the heat map panel
     */
    private void updatePainter()
    {
        if (!drawCurvesCheckBox.isSelected())
        {
            // Leaving curve mode turns relative colouring off and sets the colour scale to the min
            // and max of the project's original dataset before installing a new default painter.
            heatMapPanel.getColorScheme().setRelative(false);
            heatMapPanel.getColorScheme().setGlobalMin(DatasetUtil.min(heatMapPanel.getProject().getOriginalDataset()));
            heatMapPanel.getColorScheme().setGlobalMax(DatasetUtil.max(heatMapPanel.getProject().getOriginalDataset()));
            heatMapPanel.setElementPainter(new DefaultElementPainter());
        }
        else
        {
            CurveElementPainter painter;
            // Reusing an existing curve painter keeps settings this method does not write, such as
            // custom min/max values set by the text fields; a new painter is created only when
            // switching from another painter type.
            if (heatMapPanel.getElementPainter() instanceof CurveElementPainter)
                painter = (CurveElementPainter) heatMapPanel.getElementPainter();
            else
                painter = new CurveElementPainter();
            painter.setDrawErrorBars(drawErrorBars.isSelected());
            painter.setDrawPoints(drawPoints.isSelected());
            painter.setXScalingMode(xScaling.getScalingMode());
            painter.setYScalingMode(yScaling.getScalingMode());
            // The colour is re-applied here as well, so a new painter picks up the colour shown on
            // the button.
            painter.setBackgroundColor(backgroundColorButton.getColor());
            painter.setDrawFit(drawFitCheckBox.isSelected());
            painter.setDrawIC50(drawIC50CheckBox.isSelected());
            painter.setFilled(fillCurvesCheckBox.isSelected());
            heatMapPanel.setElementPainter(painter);
        }
        // Re-syncs enabled states after the painter change.
        updateComponents();
    }

    /** Utility class for the "X Scale" or "Y Scale" UI component */
    private static class Scaling
    {
        private JRadioButton scaleColumnMinMax;
        private JRadioButton scaleGlobalMinMax;
        private AbstractButton scaleRowMinMax;
        private AbstractButton scaleElementMinMax;
        private JRadioButton customScaleButton;
        private TimerTextField customMinTextField;
        private TimerTextField customMaxTextField;

        /**
         * Adds a labelled group of five mutually exclusive radio buttons plus an indented
         * Minimum/Maximum sub-form to the shared form. The initial mode is SCALE_ELEMENT unless
         * the painter is a curve painter, in which case its X or Y mode is used according to
         * xAxis.
         */
        private Scaling(FormBuilder formBuilder, ElementPainter painter, HeatMapPanel heatMapPanel, final boolean xAxis)
        {
            int initialScaling = CurveElementPainter.SCALE_ELEMENT;
            if (painter instanceof CurveElementPainter)
            {
                CurveElementPainter p = (CurveElementPainter) painter;
                initialScaling = xAxis ? p.getXScalingMode() : p.getYScalingMode();
            }
            formBuilder.nextRow();
            formBuilder.addLabel((xAxis ? "X" : "Y") + " Scale:");
            ButtonGroupHelper scaleButtonGroup = new ButtonGroupHelper();
            scaleColumnMinMax = scaleButtonGroup.createRadioButton("Scale to column minimum and maximum", initialScaling == CurveElementPainter.SCALE_COLUMN);
            // Each scale button starts disabled when there is no curve painter, matching the
            // colour button.
            scaleColumnMinMax.setEnabled(painter instanceof CurveElementPainter);
            scaleRowMinMax = scaleButtonGroup.createRadioButton("Scale to row minimum and maximum", initialScaling == CurveElementPainter.SCALE_ROW);
            scaleRowMinMax.setEnabled(painter instanceof CurveElementPainter);
            scaleGlobalMinMax = scaleButtonGroup.createRadioButton("Scale to dataset minimum and maximum", initialScaling == CurveElementPainter.SCALE_DATASET);
            scaleGlobalMinMax.setEnabled(painter instanceof CurveElementPainter);
            scaleElementMinMax = scaleButtonGroup.createRadioButton("Scale each element individually", initialScaling == CurveElementPainter.SCALE_ELEMENT);
            scaleElementMinMax.setEnabled(painter instanceof CurveElementPainter);
            customScaleButton = scaleButtonGroup.createRadioButton("Custom", initialScaling == CurveElementPainter.SCALE_CUSTOM);
            customScaleButton.setEnabled(painter instanceof CurveElementPainter);
            formBuilder.add(scaleColumnMinMax);
            formBuilder.nextSmallRow();
            formBuilder.add(scaleRowMinMax);
            formBuilder.nextSmallRow();
            formBuilder.add(scaleGlobalMinMax);
            formBuilder.nextSmallRow();
            formBuilder.add(scaleElementMinMax);
            formBuilder.nextSmallRow();
            // Starts at "0" whatever the painter holds; update parses the trimmed text and writes
            // it as the custom X or Y minimum of the painter installed at that moment.
            customMinTextField = new TimerTextField("0")
            {
                @Override
                public void update()
                {
                    float customMinValue = ParserHelper.parseFloat(getText().trim());
                    // Cast at update time, so the value goes to whichever curve painter is
                    // installed when the timer fires.
                    CurveElementPainter painter = (CurveElementPainter)heatMapPanel.getElementPainter();
                    if (xAxis)
                        painter.setCustomXMin(customMinValue);
                    else
                        painter.setCustomYMin(customMinValue);
                    heatMapPanel.invalidateImage();
                }
            };
            // Starts disabled; setEnabled enables it only while Custom is selected and curves are
            // drawn.
            customMinTextField.setEnabled(false);
            // Starts at "100"; like the minimum field it writes into the painter installed at
            // update time.
            customMaxTextField = new TimerTextField("100")
            {
                @Override
                public void update()
                {
                    String value = getText();
                    // With null text the update is skipped entirely and the image is not
                    // invalidated.
                    if (value != null)
                    {
                        float customMaxValue = ParserHelper.parseFloat(value.trim());
                        CurveElementPainter painter = (CurveElementPainter) heatMapPanel.getElementPainter();
                        if (xAxis)
                            painter.setCustomXMax(customMaxValue);
                        else
                            painter.setCustomYMax(customMaxValue);
                        heatMapPanel.invalidateImage();
                    }
                }
            };
            customMaxTextField.setEnabled(false);
            formBuilder.add(customScaleButton);
            // A separate indented form keeps both fields together so they sit under the Custom
            // button as one component.
            FormBuilder customForm = new FormBuilder();
            customForm.setIndentedBorder();
            customForm.nextRow();
            customForm.addLabel("Minimum:");
            customForm.add(customMinTextField);
            customForm.nextSmallRow();
            customForm.addLabel("Maximum:");
            customForm.add(customMaxTextField);
            formBuilder.nextSmallRow();
            formBuilder.add(customForm.getPanel());
        }

        /** Set enabled flag on all components according to which button is selected */
        public void setEnabled()
        {
            // Both fields follow the Custom button; updateComponents calls this after its blanket
            // pass so the fields are not left enabled under another mode.
            customMinTextField.setEnabled(customScaleButton.isSelected());
            customMaxTextField.setEnabled(customScaleButton.isSelected());
        }

        /** Add the given listener to each of the button components in the UI */
        public void addActionListener(ActionListener listener)
        {
            // Only the radio buttons are wired; typing in the min/max fields does not trigger the
            // shared listener.
            scaleColumnMinMax.addActionListener(listener);
            scaleRowMinMax.addActionListener(listener);
            scaleGlobalMinMax.addActionListener(listener);
            scaleElementMinMax.addActionListener(listener);
            customScaleButton.addActionListener(listener);
        }

        /** Set up the button components according to the specified values */
        public void configure(int scalingMode, float min, float max)
        {
            // Selects the button whose constant equals scalingMode; a mode matching none of the
            // five constants leaves them all cleared.
            scaleColumnMinMax.setSelected(scalingMode == CurveElementPainter.SCALE_COLUMN);
            scaleRowMinMax.setSelected(scalingMode == CurveElementPainter.SCALE_ROW);
            scaleGlobalMinMax.setSelected(scalingMode == CurveElementPainter.SCALE_DATASET);
            scaleElementMinMax.setSelected(scalingMode == CurveElementPainter.SCALE_ELEMENT);
            customScaleButton.setSelected(scalingMode == CurveElementPainter.SCALE_CUSTOM);
            // NaN means no value supplied, so the field's existing text is kept; otherwise the
            // value is formatted into the field.
            if (!Float.isNaN(min))
                customMinTextField.setText(Formatter.format(min));
            if (!Float.isNaN(max))
                customMaxTextField.setText(Formatter.format(max));
        }


        /** @return the selected scaling mode */
        public int getScalingMode()
        {
            int scaling;
            // Checks in the order column, row, dataset, custom, element. If no button is selected,
            // for example when the painter's stored mode matched none of the five constants at
            // construction, a RuntimeException is thrown.
            if (scaleColumnMinMax.isSelected())
                scaling = CurveElementPainter.SCALE_COLUMN;
            else if (scaleRowMinMax.isSelected())
                scaling = CurveElementPainter.SCALE_ROW;
            else if (scaleGlobalMinMax.isSelected())
                scaling = CurveElementPainter.SCALE_DATASET;
            else if (customScaleButton.isSelected())
                scaling = CurveElementPainter.SCALE_CUSTOM;
            else if (scaleElementMinMax.isSelected())
                scaling = CurveElementPainter.SCALE_ELEMENT;
            else
                throw new RuntimeException();
            return scaling;
        }
    }
}
