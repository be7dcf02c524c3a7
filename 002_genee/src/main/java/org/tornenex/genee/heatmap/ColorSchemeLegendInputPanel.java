/*
 * Holds the minimum, mean and maximum of a colour scale legend in three float fields, each
 * mirrored in a text field. The setters write both the float and its text field. The Update button
 * parses all three texts and checks that minimum < mean < maximum. It then stores the values and
 * passes its click event on to every listener added through addActionListener, so listeners can
 * read the accepted values back through the getters.
 */
package org.tornenex.genee.heatmap;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.tornenex.genee.gui.ActionListenerHelper;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.io.util.ParserHelper;

class ColorSchemeLegendInputPanel extends JPanel
{
  /**
   * Adds and removes listeners in the listenerList inherited from JComponent, the same list the
   * Update handler fires.
   */
  private ActionListenerHelper actionListenerHelper = new ActionListenerHelper();
  
  private float min;
  private float mid;
  private float max;

  private JTextField minimumTextField = new JTextField(10);
  private JTextField maximumTextField = new JTextField(10);
  private JTextField meanTextField = new JTextField(10);
  
  ColorSchemeLegendInputPanel()
  {
    // Defaults go through the setters so the text fields show -3.0, 0.0 and 3.0 from the start.
    setMin(-3.0f);
    setMid(0.0f);
    setMax(3.0f);
    
    CellConstraints cc = new CellConstraints();
    
    // Three columns (label, 4dlu gap, field) and content rows 1, 3, 5 and 7 separated by 2dlu gap
    // rows, matching the cc.xy calls below.
    setLayout(new FormLayout("pref, 4dlu, pref", "pref, 2dlu, pref, 2dlu, pref, 2dlu, pref"));
    
    JButton updateButton = new JButton("Update");
    updateButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // Each value is parsed into a local first. The fields change only after all three parse
          // and the range is accepted.
          float newMin, newMax, newMid;
          try
          {
            newMin = ParserHelper.parseFloat(minimumTextField.getText().trim());
          }
          catch (NumberFormatException e1)
          {
            UIUtil.showErrorDialog(ColorSchemeLegendInputPanel.this, "Minimum is not a number.");
            return;
          }
          try
          {
            newMax = ParserHelper.parseFloat(maximumTextField.getText().trim());
          }
          catch (NumberFormatException e1)
          {
            UIUtil.showErrorDialog(ColorSchemeLegendInputPanel.this, "Maximum is not a number.");
            return;
          }
          try
          {
            newMid = ParserHelper.parseFloat(meanTextField.getText().trim());
          }
          catch (NumberFormatException e1)
          {
            UIUtil.showErrorDialog(ColorSchemeLegendInputPanel.this, "Mean is not a number.");
            return;
          }

          // Only the mean is compared against each bound; minimum < maximum follows once both
          // checks pass, e.g. min 2 and mean 1 stop here, while min -3, mean 0 and max 3 pass
          // both.
          if (newMid <= newMin)
          {
            UIUtil.showErrorDialog(ColorSchemeLegendInputPanel.this, "Mean must be greater than minimum.");
            return;
          }

          if (newMid >= newMax)
          {
            UIUtil.showErrorDialog(ColorSchemeLegendInputPanel.this, "Mean must be less than than maximum.");
            return;
          }
          
          min = newMin;
          mid = newMid;
          max = newMax;
          // The button's own event is forwarded with this panel as source, only after the new
          // values are stored.
          ActionListenerHelper.fireActionPerformed(listenerList, ColorSchemeLegendInputPanel.this, e);
        }
      });

    add(new JLabel("Minimum"), cc.xy(1, 1));
    add(minimumTextField, cc.xy(3, 1));
    add(new JLabel("Maximum"), cc.xy(1, 3));
    add(maximumTextField, cc.xy(3, 3));
    add(new JLabel("Mean"), cc.xy(1, 5));
    add(meanTextField, cc.xy(3, 5));
    add(updateButton, cc.xy(1, 7));
  }

  public void addActionListener(ActionListener l)
  {
    actionListenerHelper.addActionListener(listenerList, l);
  }
  
  public float getMax()
  {
    return max;
  }

  public float getMid()
  {
    return mid;
  }

  public float getMin()
  {
    return min;
  }
  
  public void removeActionListener(ActionListener l)
  {
    actionListenerHelper.removeActionListener(listenerList, l);
  }

  /**
   * Setters store the value and rewrite the text field but neither validate nor notify listeners;
   * e.g. setMax(3.0f) shows "3.0".
   */
  public void setMax(float max)
  {
    this.max = max;
    maximumTextField.setText("" + max);
  }

  public void setMid(float mid)
  {
    this.mid = mid;
    meanTextField.setText("" + mid);
  }

  public void setMin(float min)
  {
    this.min = min;
    minimumTextField.setText("" + min);
  }
}
