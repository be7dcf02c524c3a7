/*
 * Builds a panel for choosing between default standardization and a custom standardizer
 * configuration file, and exposes the result through getConfig. The choice lives in stConfig: null
 * means default, otherwise it holds the text ConfigTools produced from a file for which a
 * Standardizer could be built. A file comes either from a browse dialog or from a separate editor
 * dialog that opens and saves configuration files. Each of these paths runs standardizeCheck and
 * updates the same file name field. When a connection and table are given, the initial radio
 * selection shows whether the table already has a standardizer configuration.
 */
package beldetia.jchem.gui;

import beldetia.alchemist.configbuilder.ConfigBuilderPanel;
import beldetia.alchemist.configbuilder.ConfigBuilderPanelFactory;
import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.alchemist.configbuilder.ConfigurationReaderFactory;
import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigurationWriter;
import beldetia.alchemist.utils.AlchemistErrorDialog;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.config.struct.XMLFileFilter;
import beldetia.jchem.db.TableInfo;
import beldetia.reaction.Standardizer;
import beldetia.util.ConfigTools;
import beldetia.util.ConnectionHandler;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

//-- Chooser for standardizer configuration
//------------------------------------------------------------
class StandardizationChooser {
	// ---- private properties ----------------------
	final Dialog owner;
    // parameters to return (single values)
    private String stConfig;
    // use in case of molecule tables
    // (default value for chemical terms category: "molecule")
    private String category;
    

  //------------------------------------------------------------
  public StandardizationChooser(Dialog owner) {
    // Without a connection and table name, setSelectedRadioButton always falls back to default
    // standardization.
    this.owner = owner;
    this.category = "molecule";
  }
  
  
  //------------------------------------------------------------
  public StandardizationChooser(Dialog owner, 
      ConnectionHandler conh, String tableName)
  {
    // The connection and table name are used only to look up an existing standardizer
    // configuration for the initial radio selection.
    this.owner = owner;
    this.conh = conh;
    this.tableName = tableName;
    this.category = "molecule";
  }
  
  
  //-------------------------------------------
  public StandardizationChooser(Dialog owner, 
      ConnectionHandler conh, String tableName, String category) 
  {
    this.owner = owner;
    this.conh = conh;
    this.tableName = tableName;
    this.category = category;
  }
  
  
  /**
   * Snapshot of the editor's configuration as last opened or saved; the close handler compares
   * against it to decide whether to ask about saving. It is a field, so it carries over between
   * editor sessions.
   */
  protected ConfigElement[] lastConfig;
  
  //-------------------------------------------
  public void setCategory(String category) {
    // Read only when the editor dialog is opened, so a change affects editors opened afterwards.
    this.category = category;
  }
  
  
  //-------------------------------------------
  public void setTableName(String tableName) {
    // Re-evaluates the radio selection at once; the buttons are created in getPanel, so that must
    // have run before this is called.
    this.tableName = tableName;
    setSelectedRadioButton();
  }
  
  
  /** builds the panel for choosing default or custom standardization
   */
  public JPanel getPanel() {
    // Creates a fresh set of buttons and a fresh file name field on each call, replacing the
    // fields used by the other methods.
    JPanel panel = new JPanel();
    panel.setBorder(new BevelBorder(BevelBorder.RAISED));
    panel.setLayout(new GridBagLayout());
    GridBagConstraints gc = new GridBagConstraints();
    gc.fill = GridBagConstraints.BOTH;
    gc.weightx = 1.0;
    gc.weighty = 1.0;
    gc.gridx = 0;
    gc.gridy = 0;
    gc.anchor = GridBagConstraints.WEST;
    JTextField fileNameTextField = new JTextField();
    customStandRadioButton = getCustomStandRadioButton();
    defaultStandRadioButton = new JRadioButton("Default standardization");
    // Chosen when the user clicks Default standardization.
    defaultStandRadioButton.addActionListener(new ActionListener() {
    	public void actionPerformed(ActionEvent e) {
        	// While the editor dialog is open, switching to default is undone so the selection
        	// stays on custom.
        	if (stEditor!=null && stEditor.isShowing()) {
                defaultStandRadioButton.setSelected(false);
                customStandRadioButton.setSelected(true);        		
        	}
          	// After that revert this is false, so the configuration is cleared only when no editor
          	// is showing.
          	if (defaultStandRadioButton.isSelected()) {
            	stConfig = null;
            	fileNameTextField.setText("");
            	browseButton.setEnabled(false);
            	editorButton.setEnabled(false);
          	}
      }
    });
    ButtonGroup bg = new ButtonGroup();
    bg.add(customStandRadioButton);
    bg.add(defaultStandRadioButton);
    fileNameTextField.setName("FileNameTextField");
    fileNameTextField.setToolTipText("Path of standardizer configuration file");
    fileNameTextField.setText("");
    fileNameTextField.setPreferredSize(new Dimension(110, 20));
    // Disabled so the path can be set only through a browse or the editor, both of which validate
    // the file first.
    fileNameTextField.setEnabled(false);
    
    browseButton = new JButton();
    browseButton.setName("BrowseButton");
    browseButton.setText("Browse");
    browseButton.setPreferredSize(new Dimension(80, 25));      
    browseButton.addActionListener(new ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        try {
        	fileBrowseActionPerformed(fileNameTextField);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
    
    editorButton = new JButton();
    editorButton.setText("Open Standardizer Editor");
    editorButton.addActionListener(new ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        try {
          configureStandardizationActionPerformed(owner, fileNameTextField);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
    
    // Must run after both radio buttons and both action buttons exist, because it sets all four.
    setSelectedRadioButton();
    gc.gridwidth = 2;
    panel.add(new JLabel("Standardization"), gc);
    gc.gridy = 1;
    gc.gridwidth = 1;
    gc.gridheight = 2;
    panel.add(Box.createRigidArea(new Dimension(30, 10)), gc);
    gc.gridy = 1;
    gc.gridx = 1;
    gc.gridheight = 1;
    panel.add(defaultStandRadioButton, gc);
    gc.gridy++;
    panel.add(customStandRadioButton, gc);
    gc.gridx = 0;
    gc.gridy++;
    gc.gridwidth = 2;
    gc.anchor = java.awt.GridBagConstraints.WEST;
    gc.insets = new Insets(10,10,0,100);
    panel.add(fileNameTextField, gc);
    gc.anchor = java.awt.GridBagConstraints.EAST;
    gc.insets = new Insets(10,220,0,10);
    panel.add(browseButton,gc);
    gc.gridy++;
    gc.insets = new Insets(10,60,5,60);
    gc.anchor = java.awt.GridBagConstraints.CENTER;
    panel.add(editorButton,gc);
    
    return panel;
  }
  
  //-------------------------------------------
  public String getConfig() {
    // Null means default standardization; otherwise it is the validated configuration text.
    return stConfig;
  }
  
  //
  // ---- private stuff --------------------------------------------------------
  //
  private JRadioButton customStandRadioButton; 
  private JRadioButton defaultStandRadioButton;
  private JButton browseButton;
  private JButton editorButton;
  /**
   * Last editor dialog opened, checked by the default button to block switching while it is
   * showing.
   */
  private JDialog stEditor;
  
  private ConnectionHandler conh = null;
  private String tableName = null;
  
  //-------------------------------------------
  private void setSelectedRadioButton() {
    try {
      // A configuration stored for the table selects custom standardization and enables its
      // buttons; otherwise default is selected.
      if (conh != null && tableName != null && 
          TableInfo.getStandardizerConfig(conh, tableName) != null) 
      {
        defaultStandRadioButton.setSelected(false);
        customStandRadioButton.setSelected(true);
        browseButton.setEnabled(true);
        editorButton.setEnabled(true);
      } else {
        defaultStandRadioButton.setSelected(true);
        customStandRadioButton.setSelected(false);
        browseButton.setEnabled(false);
        editorButton.setEnabled(false);
      }
    } catch(SQLException e) {
      // A failed lookup is printed and treated like a table without a configuration.
      e.printStackTrace();
      defaultStandRadioButton.setSelected(true);
      customStandRadioButton.setSelected(false);
      browseButton.setEnabled(false);
      editorButton.setEnabled(false);
    }
  }
  
  //-------------------------------------------
  private JRadioButton getCustomStandRadioButton() {
    JRadioButton button = new JRadioButton("Custom standardization");
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        try {
          // Selecting custom only enables browsing and editing; stConfig stays as it was until a
          // file is picked.
          browseButton.setEnabled(true);
          editorButton.setEnabled(true);
        } catch (Exception 	e) {
          e.printStackTrace();
        }
      }
    });    
    return button;
  }
  
  
  //-------------------------------------------
  private String standardizeCheck(File configFile) {
    // Returns null for a missing file, an unreadable file or a configuration the Standardizer
    // rejects, so every caller treats null as default.
    String config = null;
    if (configFile != null) {
      try {
        // The file is converted to configuration text first; constructing a Standardizer from it
        // is the validity test, and the instance is discarded.
        config = ConfigTools.convertStructures(configFile);
          try {
            new Standardizer(config);
          } catch (Exception e) {
            MessageDialog.showMessage(owner, "Invalid standardizer configuration file.");
            config = null;
          }
      } catch (IOException e) {
        MessageDialog.showMessage(owner, "Error while reading custom standardizer configuration from file: "+e.getMessage());
        config = null;
      }
    }
    return config;
  }
  
  
  //-------------------------------------------
  private void fileBrowseActionPerformed(JTextField fileNameTextField) {
    // A new chooser is built on each click, limited to files matching the xml filter.
    JFileChooser fc = new JFileChooser();
    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    StructureFileFilter filter = new StructureFileFilter(
        new String[]{"xml"}, "Standardizer configuration files");
    fc.addChoosableFileFilter(filter);
    try {
    	fc.setAcceptAllFileFilterUsed(false);
    } catch (Exception e) 
    {}
    fc.showOpenDialog(null);
    // Whatever file the chooser reports is validated; with no file, standardizeCheck returns null,
    // which resets to default and clears the field.
    File configFile = fc.getSelectedFile();
    stConfig = standardizeCheck(configFile);
    if (stConfig != null) {
      fileNameTextField.setText(configFile.getPath());
    } else {
      fileNameTextField.setText("");
    }
  }
   
  
  //-------------------------------------------
  private void configureStandardizationActionPerformed(Dialog owner, 
      final JTextField fileNameTextField) throws MarshalException, ValidationException, FileNotFoundException 
  {    
    // Built without a modality flag, so setVisible returns at once and the dialog stays open
    // alongside its owner.
    final JDialog dialog = new JDialog(owner, "Configure standardization");
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    dialog.setLayout(new BorderLayout());
    
    final ConfigBuilderPanel panel = ConfigBuilderPanelFactory.createStandardizerPanel();
    // Passes the current category to the editor panel as its default tag.
    panel.setDefaultTag(category);
    
    final AlchemistFileChooser fc = new AlchemistFileChooser();
    fc.setFileFilter(new XMLFileFilter());
      fc.setMultiSelectionEnabled(false);
      
      // Loads the chosen file into the editor, validates it as the active configuration and
      // records the loaded state as unchanged.
      Action openFileAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
          fc.setDialogTitle("Open Standardizer configuration file");
          if (fc.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
            try {
              panel.readConfiguration(
                  ConfigurationReaderFactory.createStandardizerConfigurationReader(fc.getSelectedFile()));
              File configFile = fc.getSelectedFile();
              stConfig = standardizeCheck(configFile);
              if (stConfig != null) {
                fileNameTextField.setText(configFile.getPath());
              } else {
                fileNameTextField.setText("");
              }
              // Taken after loading, so closing right after an open does not prompt to save.
              lastConfig = panel.getConfiguration();
            } catch (FileNotFoundException e1) {
              AlchemistErrorDialog.showError("Could not open file", e1);
            }
          }
        }
      };
    
    Action saveFileAction = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        saveConfiguration(panel, fc, fileNameTextField);
      }
    };
    
    openFileAction.putValue(
        Action.SHORT_DESCRIPTION, "Open configuration file");
    openFileAction.putValue(
        Action.SMALL_ICON, AlchemistIconFactory.getIcon(
            "/beldetia/alchemist/images/toolbar/opendocument.gif"));
    saveFileAction.putValue(
        Action.SHORT_DESCRIPTION, "Save configuration file");
    saveFileAction.putValue(
        Action.SMALL_ICON, AlchemistIconFactory.getIcon(
            "/beldetia/alchemist/images/toolbar/savedocument.gif"));
    
    panel.setOpenFileAction(openFileAction);
    panel.setSaveFileAction(saveFileAction);
    panel.setFileSupportEnabled(true);

    dialog.add(panel, BorderLayout.CENTER);
    // On close, a non-empty configuration that differs element by element from lastConfig prompts
    // a save. Before any open or save lastConfig is null, so any non-empty configuration counts as
    // changed. The dialog is disposed after this handler whatever the answer.
    dialog.addWindowListener(new WindowListener() {

      public void windowClosing(WindowEvent e) {
        ConfigElement[] config = panel.getConfiguration();
        if ((config.length > 0) && (!Arrays.equals(config, lastConfig))) {
          if (JOptionPane.showConfirmDialog(dialog, "Configuration has changed.\nDo you want to save the current configuration?", "", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            saveConfiguration(panel, fc, fileNameTextField);
          }
        }       
      }
      
      public void windowActivated(WindowEvent e) {}
      public void windowClosed(WindowEvent e) {}
      public void windowDeactivated(WindowEvent e) {}
      public void windowDeiconified(WindowEvent e) {}
      public void windowIconified(WindowEvent e) {}
      public void windowOpened(WindowEvent e) {}
    });
    dialog.pack();
    dialog.setLocationRelativeTo(null);
    dialog.setVisible(true);
    // Recorded after showing so the default radio button can see the editor is open.
    stEditor = dialog;
  }
  
  
  //-------------------------------------------
  private void saveConfiguration(ConfigBuilderPanel panel,  
      AlchemistFileChooser fc, final JTextField fileNameTextField) 
  {
    // Shares the editor's chooser, so the save dialog starts where the last open or save left off.
    fc.setDialogTitle("Save Standardizer configuration");
    if (fc.showSaveDialog(panel) == JFileChooser.APPROVE_OPTION) {
      try {
        // Writes the editor's configuration to the chosen file, which is then read back and
        // validated like any other selected file.
        panel.writeConfiguration(
            new StandardizerConfigurationWriter(new FileOutputStream(fc.getSelectedFile())));
        File configFile = fc.getSelectedFile();
        // An invalid saved file leaves stConfig null and clears the field, even though the write
        // itself succeeded.
        stConfig = standardizeCheck(configFile);
        if (stConfig != null) {
          fileNameTextField.setText(configFile.getPath());
        } else {
          fileNameTextField.setText("");
        }
        // Updated only after a successful write, so a failed save still counts as unsaved changes
        // on close.
        lastConfig = panel.getConfiguration();
      } catch (IOException e1) {
        AlchemistErrorDialog.showError("Could not save file", e1);
      }
    }
  }
  
}
