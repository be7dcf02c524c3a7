/*
 * Panel for a file chooser offering a page size list, with A4 preselected, and a
 * keep-view-settings check box. Each change is reported as a property change event on this panel.
 * PROPERTY_KEY_PAGE_SIZE carries the chosen PageInfo as its new value. PROPERTY_KEY_KEEP_VIEW
 * carries the old and new check state.
 */
package beldetia.calculations.ui.nmr.report;

import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ReportPageFormatAccessory extends JPanel {

  /**
   * Event property names; listeners must use these exact strings to receive the changes.
   */
  public static String PROPERTY_KEY_PAGE_SIZE = "pageSize";
  public static String PROPERTY_KEY_KEEP_VIEW = "keepView";

  private JComboBox pageSizeBox;
  private JCheckBox keepViewSettingsBox;

  /**
   * Array order sets the list order, and initialize preselects index 5, which is A4.
   */
  private static final PageInfo[] PAGE_SIZES = {
      new PageInfo("11 X 17", PageSize._11X17),
      new PageInfo("A0", PageSize.A0),
      new PageInfo("A1", PageSize.A1),
      new PageInfo("A2", PageSize.A2),
      new PageInfo("A3", PageSize.A3),
      new PageInfo("A4", PageSize.A4),
      new PageInfo("A5", PageSize.A5),
      new PageInfo("B0", PageSize.B0),
      new PageInfo("B1", PageSize.B1),
      new PageInfo("B2", PageSize.B2),
      new PageInfo("B3", PageSize.B3),
      new PageInfo("B4", PageSize.B4),
      new PageInfo("B5", PageSize.B5),
      new PageInfo("B6", PageSize.B6),
      new PageInfo("Executive", PageSize.EXECUTIVE),
      new PageInfo("Half letter", PageSize.HALFLETTER),
      new PageInfo("Ledger", PageSize.LEDGER),
      new PageInfo("Legal", PageSize.LEGAL),
      new PageInfo("Letter", PageSize.LETTER),
      new PageInfo("Postcard", PageSize.POSTCARD),
      new PageInfo("Tabloid", PageSize.TABLOID)
  };

  public ReportPageFormatAccessory(JFileChooser jFileChooser) {
    DefaultComboBoxModel model = new DefaultComboBoxModel(PAGE_SIZES);
    pageSizeBox = new JComboBox(model);
    pageSizeBox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        // With a null old value, every call fires, even when the same item is reported again.
        firePropertyChange(PROPERTY_KEY_PAGE_SIZE, null, pageSizeBox.getSelectedItem());
      }
    });

    keepViewSettingsBox = new JCheckBox("Keep view settings");

    keepViewSettingsBox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        // The old value is the negation of the new one, so the two always differ and the event
        // always fires.
        firePropertyChange(PROPERTY_KEY_KEEP_VIEW,
            !keepViewSettingsBox.isSelected(),
            keepViewSettingsBox.isSelected());

      }
    });

    initialize();
  }

  private void initialize() {
    // Selecting A4 here also fires a page size event, but this happens during construction, before
    // any outside listener can be registered.
    pageSizeBox.setSelectedItem(PAGE_SIZES[5]);
    setLayout(new BorderLayout());

    JPanel content = new JPanel(new BorderLayout());
    content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

    JLabel label = new JLabel("Page Size:");
    label.setAlignmentX(LEFT_ALIGNMENT);
    content.add(label, BorderLayout.NORTH);

    content.add(pageSizeBox, BorderLayout.CENTER);
    content.add(keepViewSettingsBox, BorderLayout.SOUTH);

    add(content, BorderLayout.NORTH);
  }


  /**
   * Pairs the name shown by the combo box, through toString, with the page Rectangle.
   */
  public static class PageInfo {
    private String text;
    private Rectangle size;

    public PageInfo(String text, Rectangle size) {
      this.text = text;
      this.size = size;
    }

    public String toString() {
      return text;
    }

    public Rectangle getSize() {
      return size;
    }
  }
}
