/*
 * Lets the user jump to a page of a paged hit list, either by typing a page number or by typing an
 * ID that is looked up in the hits. The page count comes from the number of hits and the cells per
 * page. OK checks the input, stores a 1-based page and hides the dialog, after which the caller
 * reads the choice through getSelectedPage.
 */
package beldetia.jchem.gui;

import beldetia.common.util.IntVector;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SelectPageDialog13 extends JDialog {
  /**
   * Hit IDs in display order; an ID's position in this vector decides which page it is on.
   */
  private IntVector hits      = null;
  private int cellPerPage     = 0;
  private int currentPage     = 0;
  private JRadioButton pageRadioButton = null;
  private JRadioButton idRadioButton = null;
  private JTextField pageSpinner = null;
  private JTextField idTextField = null;
  /**
   * 1-based page set only by a successful OK; it stays 0 if the dialog is closed any other way.
   */
  private int selectedPage = 0;
  private int maxPage = 0;
  
  public SelectPageDialog13(IntVector hits, int cellPerPage, int currentPage) {
    // Any exception during setup is only printed, so the caller still gets a dialog object,
    // possibly with missing parts.
    try {
        this.hits = hits;
        this.cellPerPage = cellPerPage;
        this.currentPage = currentPage;
        
        init();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  
  public int getSelectedPage() {
    return selectedPage;
  }
  
  
  private void init() throws Exception {
    setTitle("Go to");
    
    // Rounded up so a partial last page counts: 25 hits at 10 per page give ceil(2.5) = 3 pages.
    maxPage = (int)Math.ceil(((double)hits.size() / (double)cellPerPage));
    
    Container cp = getContentPane();
    cp.setLayout(new GridBagLayout());
    
    GridBagConstraints gc = new GridBagConstraints();
    gc.fill    = GridBagConstraints.HORIZONTAL;
    gc.gridx   = 0;
    gc.gridy   = 0;
    gc.weightx = 0.0;
    gc.weighty = 0.0;
    cp.add(pageRadioButton = new JRadioButton("Page", true), gc);
    gc.gridy++;
    cp.add(idRadioButton = new JRadioButton("ID  ", false), gc);
    gc.gridy++;
    
    ButtonGroup bg = new ButtonGroup();
    bg.add(pageRadioButton);
    bg.add(idRadioButton);
    // Both radio buttons share this listener, so each toggle re-syncs which input field is
    // editable.
    ChangeListener listener = new ChangeListener() {
      public void stateChanged(ChangeEvent event) {
        updateEnabled();
      }
    };
    pageRadioButton.addChangeListener(listener);
    idRadioButton.addChangeListener(listener);

    gc.gridy   = 0;
    gc.gridx   = 1;
    gc.weightx = 1.0;
    gc.weighty = 0.0;
    
    // Prefilled with the current page, so pressing OK right away keeps the user on the same page.
    pageSpinner = new JTextField(""+currentPage, 6);
    cp.add(pageSpinner, gc);
    gc.gridy++;
    idTextField = new JTextField();
    cp.add(idTextField, gc);
    gc.gridy++;
    
    // The OK button goes in row 2 of column 1, anchored bottom-right, and takes all spare vertical
    // space.
    gc.fill    = GridBagConstraints.NONE;
    gc.anchor  = GridBagConstraints.SOUTHEAST;
    gc.weighty = 1.0;
    
    cp.add(getOKButton(), gc);

    // Called once here because the change listeners fire only on later toggles, not for the
    // initial selection.
    updateEnabled();
    
    pack();
    
    // The fixed size replaces the size that pack computed.
    setSize(new Dimension(200, 100));
    setResizable(false);
  }

  
  private JButton getOKButton() {
    JButton button = new JButton("OK");
    
    button.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        okPressed();
      }
    });
    
    return button;
  }
  
  
  private void updateEnabled() {
    pageSpinner.setEnabled(pageRadioButton.isSelected());
    idTextField.setEnabled(idRadioButton.isSelected());
  }
  
  
  private void okPressed() {
    if (pageRadioButton.isSelected()) {
      int page = 0;
      String pageString = pageSpinner.getText().trim();
      try {
        page = (new Integer(pageString)).intValue();
      } catch (NumberFormatException nfe) {
        MessageDialog.showMessage(this, "Wrong number format for page : "+pageString);
        return;
      }
      // The valid range is 1 to maxPage inclusive; with no hits maxPage is 0, so every page number
      // is rejected.
      if (page < 1 || page > maxPage) {
        MessageDialog.showMessage(this, "Page number must be between 1 and "+maxPage);
        return;
      }
      
      selectedPage = page;
      hide();
    } else if (idRadioButton.isSelected()) {
      String idText = idTextField.getText();
      int id = 0;
      try {
        // A parse failure leaves id at 0, so bad text ends up in the invalid-ID message below.
        id = new Integer(idText).intValue();
      } catch (NumberFormatException nfe) {
      }
      if (id < 1) {
        MessageDialog.showMessage(this, "Invalid ID specified: "+idText);
        return;
      }
      
      int idx = hits.indexOf(id);
      if (idx != -1) {
        // Converts the 0-based index to a 1-based page: index 23 at 10 cells per page gives 23/10
        // + 1 = 3.
        selectedPage = ((1 + (idx / cellPerPage)));
        hide();
      } else {
        MessageDialog.showMessage(this, "ID not found: "+id);
      }
    }
  }
    
    
}
