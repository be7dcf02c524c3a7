/*
 * Provides the wizard page where the user chooses the file that standardization results are
 * written to and whether errors should be skipped. enterPage reads the last used directory and the
 * input file list from the shared AlchemistState. The panel listens on its notifier for the
 * PROPERTY_KEY_SINGLE_FILE_PATH event, the same key handed to the file text box. On that event it
 * takes the output format from the save dialog's selected filter, rebroadcasts it and warns if the
 * path equals an input file. isCorrect reports whether the chosen path is usable, and leavePage
 * writes the path, format, ignore-errors flag and dialog directory back into the state.
 */
package beldetia.alchemist.standardizer;

import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.utils.AlchemistFileChooserForJChem;
import beldetia.alchemist.utils.AlchemistFileTextBox;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.marvin.common.swing.modules.MolFileFilter;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class StandardizerOutputConfigPanel extends AlchemistPage implements PropertyChangeListener {

    private static final long serialVersionUID = -4286949568521426112L;
    private static final String OUTPUT_MATCHES_INPUT_TITLE = "Invalid output file",
	    OUTPUT_MATCHES_INPUT_MESSAGE = "One of the input files is the same as the output file.";
    public static final String PROPERTY_KEY_LAST_USED_DIR = "StandardizerOutputConfigPanel_LastUsedDir",
	    PROPERTY_KEY_SINGLE_FILE_PATH = "StandardizerOutputConfigPanel_SingleFilePath",
	    PROPERTY_KEY_FILE_FORMAT = "StandardizerOutputConfigPanel_FileFormat",
	    PROPERTY_KEY_IGNORE_ERRORS = "StandardizerOutputConfigPanel_IgnoreErrors";

    /**
     * Stays "smiles" until a path-change event copies the format from the save dialog's filter, so
     * leavePage stores "smiles" if no such event arrived.
     */
    private String outputFormat = "smiles";
    private AlchemistFileChooserForJChem saveDialog = null;
    private JPanel pnlContainer = null;
    private AlchemistFileTextBox alchemistFileTextBox = null;
    private JCheckBox ignoreErrorsCheck = null;
    /**
     * Null until enterPage reads it from the state; while null, isOutputMatchesInput finds no
     * match.
     */
    private Object[] inputFiles = null;

    /**
     * This method initializes
     * 
     */
    public StandardizerOutputConfigPanel() {
	super();
	getNotifier().addPropertyChangeListener(this);
	initialize();
    }

    /**
     * This method initializes this
     * 
     */
    private void initialize() {
	try {
	    this.saveDialog = new AlchemistFileChooserForJChem();
	    this.saveDialog.addDefaultSaveFileFilters();
	    this.saveDialog.setDialogTitle("Save Results");
	} catch (Exception e) {
	    // do nothing
	}
	this.setLayout(new BorderLayout());
	this.setSize(380, 380);
	this.setPreferredSize(new java.awt.Dimension(380, 380));
	this.setMinimumSize(new java.awt.Dimension(380, 380));
	this.add(getPnlContainer(), java.awt.BorderLayout.CENTER);
    }

    public java.lang.String getOutputFormat() {
	return outputFormat;
    }

    public java.lang.String getOutputPath() {
	return alchemistFileTextBox.getFilePath();
    }

    @Override
    public boolean isCorrect() {
	// Rejects, in this order: an empty path, a directory, an existing file that cannot be written,
	// and a path equal to one of the input files.
	if (this.alchemistFileTextBox.getFilePath().length() == 0)
	    return false;

	File myFile = new File(this.alchemistFileTextBox.getFilePath());
	if (myFile.isDirectory())
	    return false;

	// A path that does not exist yet passes, because write permission is only checked for existing
	// files.
	if ((myFile.exists()) && (!myFile.canWrite()))
	    return false;

	if (isOutputMatchesInput())
	    return false;

	return true;
    }

    /**
     * This method initializes pnlContainer
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getPnlContainer() {
	if (pnlContainer == null) {
	    pnlContainer = new JPanel();

	    // One stretching column and two rows: the file box at its natural height, then the
	    // checkbox row, which takes the remaining height and is aligned to the top.
	    pnlContainer.setLayout(new FormLayout("fill:default:grow", "default, top:default:grow"));
	    pnlContainer.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

	    CellConstraints cc = new CellConstraints();
	    pnlContainer.add(getAlchemistFileTextBox(), cc.xy(1, 1));
	    pnlContainer.add(getIgnoreErrorsCheck(), cc.xy(1, 2));
	}
	return pnlContainer;
    }

    /**
     * This method initializes ignoreErrorsCheck
     * 
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getIgnoreErrorsCheck() {
	if (ignoreErrorsCheck == null) {
	    ignoreErrorsCheck = new JCheckBox("Ignore errors and continue with next molecule");
	    ignoreErrorsCheck.setSelected(true);
	}
	return ignoreErrorsCheck;
    }

    @Override
    public void enterPage(AlchemistState state) {
	String path = (String) state.getProperty(PROPERTY_KEY_LAST_USED_DIR);
	// Each element is later turned into a File through toString when compared with the output
	// path.
	this.inputFiles = (Object[]) state.getProperty("FileListHandlerPanel_InputFileList");
	if (path != null) {
	    this.saveDialog.setCurrentDirectory(new File(path));
	}
    }

    @Override
    public void leavePage(AlchemistState state) {
	// Stored as a persistent property, so a later enterPage can reopen the dialog in the same
	// directory.
	state.setPersistentProperty(PROPERTY_KEY_LAST_USED_DIR, saveDialog.getCurrentDirectory().getAbsolutePath());
	state.setProperty(PROPERTY_KEY_SINGLE_FILE_PATH, alchemistFileTextBox.getFilePath());
	state.setProperty(PROPERTY_KEY_FILE_FORMAT, outputFormat);
	// The checkbox state is stored as a Boolean through autoboxing.
	state.setProperty(PROPERTY_KEY_IGNORE_ERRORS, getIgnoreErrorsCheck().isSelected());
    }

    private AlchemistFileTextBox getAlchemistFileTextBox() {
	if (alchemistFileTextBox == null) {
	    // The text box gets the shared notifier and the single-file-path key, which is the event
	    // name propertyChange reacts to.
	    alchemistFileTextBox = new AlchemistFileTextBox(AlchemistFileTextBox.SAVE, saveDialog,
		    getNotifier(), "Output File", false, PROPERTY_KEY_SINGLE_FILE_PATH);
	}
	return alchemistFileTextBox;
    }

    /**
     * Compares with File.equals on the pathnames as written, without resolving them, and returns
     * at the first input that matches.
     */
    private boolean isOutputMatchesInput() {
	if (this.inputFiles != null) {
	    File output = new File(getAlchemistFileTextBox().getFilePath());
	    for (int i = 0; i < this.inputFiles.length; i++) {
		File input = new File(this.inputFiles[i].toString());

		if (output.equals(input)) {
		    return true;
		}
	    }
	}
	return false;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
	// The event name is matched case-insensitively. The old format is sent before the field is
	// updated, so listeners receive both the old and the new value.
	if (evt.getPropertyName().equalsIgnoreCase(PROPERTY_KEY_SINGLE_FILE_PATH)) {
	    // firing up outputformat change
	    getNotifier().firePropertyChange(PROPERTY_KEY_FILE_FORMAT, this.outputFormat,
		    ((MolFileFilter) saveDialog.getFileFilter()).getFormat());
	    this.outputFormat = ((MolFileFilter) saveDialog.getFileFilter()).getFormat();
	    // The warning only informs the user; isCorrect still rejects the page while the paths
	    // match.
	    if (isOutputMatchesInput()) {
		JOptionPane.showMessageDialog(null, OUTPUT_MATCHES_INPUT_MESSAGE, OUTPUT_MATCHES_INPUT_TITLE,
			JOptionPane.WARNING_MESSAGE);
	    }
	}
    }

}
