/*
 * Builds a form with a bin-count field, a log 2 checkbox and optional custom minimum and maximum
 * fields, and forwards each edit to the abstract setters a subclass implements. The text fields
 * are TimerTextFields whose update method parses the text and calls the matching setter.
 * Unparsable text is ignored, leaving the last applied value in place. The min and max fields
 * start disabled; their checkboxes enable them and switch between sending the typed value and NaN,
 * which stands for no custom bound.
 */
package org.tornenex.genee.chart;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;

import org.tornenex.genee.gui.FormBuilder;
import org.tornenex.genee.gui.TimerTextField;
import org.tornenex.genee.io.util.ParserHelper;

/**
 * Histogram panel for setting the number of bins, log scale, min, and max for the x axis.
 */
public abstract class HistogramOptionsPanel {
  private FormBuilder formBuilder;

  public abstract void setNumberOfBins(int numberOfBins);

  public abstract void setLogScale(boolean logScale);

  public abstract void setMax(float max);

  public abstract void setMin(float min);

  public HistogramOptionsPanel(int initialNumberOfBins) {
    this(initialNumberOfBins, new FormBuilder());
  }

  public HistogramOptionsPanel(int initialNumberOfBins, FormBuilder builder) {
    this(initialNumberOfBins, builder, 200);
  }

  /**
   * delay is passed to every TimerTextField; the shorter constructors use 200 and a new
   * FormBuilder.
   */
  public HistogramOptionsPanel(int initialNumberOfBins, FormBuilder builder, int delay) {
    formBuilder = builder;

    builder.getPanel().setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 0));

    builder.nextSmallRow();

    // Only positive integers reach setNumberOfBins; zero, negative numbers and unparsable text are
    // dropped.
    final TimerTextField binWidthTextField = new TimerTextField(initialNumberOfBins + "", delay) {
      @Override
      public void update() {
        try {
          int tmp = ParserHelper.parseInt(getText().trim());
          if (tmp > 0) {
            setNumberOfBins(tmp);
          }
        } catch (NumberFormatException nfe) {
        }
      }
    };

    final JCheckBox logScaleValuesCheckBox = new JCheckBox("Log 2 values");

    logScaleValuesCheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setLogScale(logScaleValuesCheckBox.isSelected());
      }
    });

    builder.addLabel("Number of bins:");
    builder.add(binWidthTextField);

    builder.nextSmallRow();
    builder.add(logScaleValuesCheckBox);

    builder.nextSmallRow();

    // Empty text sends NaN, the same as unchecking the custom-minimum box.
    final TimerTextField minTextField = new TimerTextField(delay) {
      @Override
      public void update() {
        try {
          String text = getText().trim();
          setMin(text.equals("") ? Float.NaN : Float.parseFloat(text));
        } catch (NumberFormatException nfe) {
        }
      }
    };

    final TimerTextField maxTextField = new TimerTextField(delay) {
      @Override
      public void update() {
        try {
          String text = getText().trim();
          setMax(text.equals("") ? Float.NaN : Float.parseFloat(text));
        } catch (NumberFormatException nfe) {
        }
      }
    };

    // Checking applies the field's current text at once, so the bound takes effect without editing
    // the field; unchecking sends NaN whatever the field holds.
    final JCheckBox minCheckBox = new JCheckBox("Custom minimum:");
    builder.addFirstColumn(minCheckBox);
    minCheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        boolean selected = minCheckBox.isSelected();
        if (!selected) {
          setMin(Float.NaN);
        } else {
          try {
            String text = minTextField.getText().trim();
            setMin(text.equals("") ? Float.NaN : Float.parseFloat(text));
          } catch (NumberFormatException nfe) {
          }
        }
        minTextField.setEnabled(selected);
      }
    });
    // Stays disabled until the checkbox is checked, matching the checkbox's unchecked start state.
    minTextField.setEnabled(false);
    builder.add(minTextField);

    final JCheckBox maxCheckBox = new JCheckBox("Custom maximum:");
    maxCheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        boolean selected = maxCheckBox.isSelected();
        if (!selected) {
          setMax(Float.NaN);
        } else {
          try {
            String text = maxTextField.getText().trim();
            setMax(text.equals("") ? Float.NaN : Float.parseFloat(text));
          } catch (NumberFormatException nfe) {
          }
        }
        maxTextField.setEnabled(selected);
      }
    });
    maxTextField.setEnabled(false);

    // The rows end up as bins, log scale, minimum, then maximum; the max checkbox goes on its own
    // row after the min field.
    builder.nextSmallRow();
    builder.addFirstColumn(maxCheckBox);
    builder.add(maxTextField);
  }

  public FormBuilder getFormBuilder() {
    return formBuilder;
  }
}
