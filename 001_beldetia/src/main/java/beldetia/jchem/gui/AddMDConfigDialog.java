/*
 * Shows a modal dialog that collects a configuration name and an XML file path for one descriptor
 * generator and stores them in the database through MDUtilities. The constructor keeps the
 * connection handler, table name and generator name, then builds the form. When Add is pressed,
 * addConfiguration finds the two text fields again by the names given to them with setName, so
 * those names must match in both places. After a successful add the dialog closes, and
 * getConfigurationName returns the stored name; otherwise it returns null.
 */
package beldetia.jchem.gui;

import beldetia.descriptors.MDGeneratorException;
import beldetia.jchem.db.MDUtilities;
import beldetia.util.ConnectionHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

public class AddMDConfigDialog extends JDialog {
    private ConnectionHandler conh;
    private String tableName;
    private String descName;
    /**
     * Set only after MDUtilities.addConfiguration returns without throwing, so it stays null when
     * the window is closed or the add fails.
     */
    private String confName;
    
    /**
     * Constructor for the <tt>AddMDConfigDialog</tt> class. <tt>tableName</tt> and <tt>descName</tt> 
     * identifies the descriptor generator for which the new configuration should be added.
     * @param parent Parent <tt>Frame</tt> of the dialog
     * @param conh ConnectionHandler, connection parameters to the DB
     * @param tableName Name of the structure table that belongs to the descriptor generator
     * @param descName Name of the descriptor generator
     * @throws SQLException
     */
    public AddMDConfigDialog(Frame parent, ConnectionHandler conh, String tableName, String descName) 
                            throws SQLException {
        // Modal, so setVisible(true) blocks the caller until the dialog is hidden, and the caller
        // can then read getConfigurationName.
        super(parent, true);
        setTitle("Add configuration");
        setResizable(false);
        // Closing the window hides and disposes the dialog without touching confName.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                setVisible(false);
                dispose();
            }
        });
        this.conh = conh;
        this.tableName = tableName;
        this.descName = descName;
        displayAddConfigPanel();
        // Called after the panel is added so the window is sized to the preferred sizes set on the
        // fields and buttons.
        pack();
    }
    
    /**
     * Returns the name of the configuration that has been added to the DB.
     * @return Name of the configuration
     */
    public String getConfigurationName() {
        return confName;
    }
    
    
    /**
     * Builds a four-row grid: the name label and field; the file label; the file field beside the
     * Browse button in column 2; and the Add button spanning three columns, anchored east.
     */
    private void displayAddConfigPanel() throws SQLException {
        JPanel addConfigPanel = new JPanel();
        GridBagConstraints gc = new GridBagConstraints();
        
        addConfigPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
        addConfigPanel.setLayout(new GridBagLayout());
        
        //first line
        gc.gridx = 0;
        gc.gridy = 0;
        gc.gridwidth = 1;
        gc.anchor = gc.WEST;
        gc.insets = new Insets(5, 5, 5, 5);
        gc.insets = new Insets(20, 10, 5, 5);
        JLabel confNameLabel = new JLabel("Configuration Name:");
        addConfigPanel.add(confNameLabel, gc);
        gc.gridx = 1;
        gc.gridwidth = 3;
        JTextField nameTextField = new JTextField();
        // addConfiguration looks this field up by this exact name; renaming it here breaks the
        // lookup.
        nameTextField.setName("ConfigNameTextField");
        nameTextField.setToolTipText("Name of the configuration");
        nameTextField.setText("");
        nameTextField.setPreferredSize(new Dimension(130, 20));
        addConfigPanel.add(nameTextField, gc);
        
        //second line
        gc.gridy++;
        gc.gridx = 0;
        gc.gridwidth = 2;
        gc.insets = new Insets(10, 10, 5, 5);
        JLabel fileLabel = new JLabel("Configuration XML file:");
        addConfigPanel.add(fileLabel, gc);
        
        gc.insets = new Insets(5, 10, 5, 5);
        gc.gridy++;
        // Final so the Browse listener can write the chosen path into it.
        final JTextField fileNameTextField = new JTextField();
        fileNameTextField.setName("ConfigFileNameTextField");
        fileNameTextField.setToolTipText("Path of configuration file");
        fileNameTextField.setText("");
        fileNameTextField.setPreferredSize(new Dimension(150, 20));
        // Disabled, so the path can only be set through the chooser; getText still returns it for
        // addConfiguration.
        fileNameTextField.setEnabled(false);
        addConfigPanel.add(fileNameTextField, gc);

        gc.gridx = 2;
        gc.anchor = gc.WEST;
        JButton browseButton = new JButton();
        browseButton.setName("BrowseButton");
        browseButton.setText("Browse");
        browseButton.setPreferredSize(new Dimension(80, 25));
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                JFileChooser fc = new JFileChooser();
                fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                StructureFileFilter filter = 
                    new StructureFileFilter(new String[] {"xml"}, "Molecular descriptor configurtation files");
                fc.addChoosableFileFilter(filter);
                // Any exception here is swallowed so the chooser still opens.
                try {
                    fc.setAcceptAllFileFilterUsed(false);
                }
                catch (Exception ex) {
                }
                fc.showOpenDialog(null);
                // Cancelling the chooser leaves the selected file null, so the field keeps its
                // previous path.
                if (fc.getSelectedFile() != null) {
                    fileNameTextField.setText(fc.getSelectedFile().getPath());
                }
            }
        });
        addConfigPanel.add(browseButton, gc);
        
        gc.gridy++;
        gc.gridwidth = 3;
        gc.anchor = gc.EAST;
        gc.insets = new Insets(25, 5, 5, 5);
        JButton addButton = new JButton();
        addButton.setName("AddButton");
        addButton.setText("Add");
        addButton.setPreferredSize(new Dimension(60, 25));
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // On any exception the dialog stays open so the user can correct the input; it
                // closes only after a successful add.
                try {
                    addConfiguration();
                    MessageDialog.showMessage(getParent(), 
                        "Configuration has been added successfully.");
                    setVisible(false);
                    dispose();
                }
                catch(MDGeneratorException ege) {
                    ege.printStackTrace();
                    MessageDialog.showMessage(getParent(), ege.getMessage());
                }
                catch (SQLException eOracle) {
                    eOracle.printStackTrace();
                    MessageDialog.showMessage(getParent(), eOracle.getMessage());
                }
                catch (IllegalArgumentException iae) {
                    // Empty fields raise this exception, and its message is shown without a stack
                    // trace.
                    MessageDialog.showMessage(getParent(), iae.getMessage());
                }
                catch (Exception ex) {
                    MessageDialog.showErrorMessage(getParent(), ex);
                }
            }
        }); 
        addConfigPanel.add(addButton, gc);
        
        getContentPane().add(addConfigPanel, BorderLayout.NORTH);
    }
    
    private void addConfiguration() 
                            throws MDGeneratorException, SQLException, IOException {
        // The cast assumes the component found under this name is the JTextField created in
        // displayAddConfigPanel.
        Component comp = JChemFrame.getComponentByName(this, "ConfigNameTextField");
        String configName = ((JTextField)comp).getText();
        // Only an exactly empty string is rejected; a name made of spaces passes through.
        if (configName.equals("")) {
            throw new IllegalArgumentException("Configuration name is empty");
        }
        comp = JChemFrame.getComponentByName(this, "ConfigFileNameTextField");
        String filePath = ((JTextField)comp).getText();
        if (filePath.equals("")) {
            throw new IllegalArgumentException("Descriptor file is not given");
        }
        // A new MDUtilities is built for each add, bound to the table given to the constructor.
        MDUtilities mdu = new MDUtilities(conh, tableName);
        mdu.addConfiguration(descName, configName, filePath);
        confName = configName;
    }
}
