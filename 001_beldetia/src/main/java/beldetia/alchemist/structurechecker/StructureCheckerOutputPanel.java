package beldetia.alchemist.structurechecker;

import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.utils.AlchemistFileChooserForJChem;
import beldetia.alchemist.utils.AlchemistFileTextBox;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.alchemist.utils.AlchemistUtilities;
import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.common.swing.modules.MolFileFilter;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Output page of the Structure Checker wizard: all structures to one file, or the accepted and
 * the discarded ones to two files. The format of a file is the one of the filter it was chosen
 * with, else the one of its extension, else SMILES. Leaving the page stores "OutputFilePath", "OutputFormat",
 * "ProblemFilePath" and "ProblemFormat" (both null for a single file).
 */
public class StructureCheckerOutputPanel extends AlchemistPage implements PropertyChangeListener {

    private static final long serialVersionUID = 1L;

    private static final String PROPERTY_KEY_OUTPUT = "StructureCheckerOutputPanel_OutputFile";
    private static final String PROPERTY_KEY_PROBLEM = "StructureCheckerOutputPanel_ProblemFile";
    private static final String DEFAULT_FORMAT = "smiles";

    private final JRadioButton single = new JRadioButton("Save all structures to a single file", true);
    private final JRadioButton separated = new JRadioButton("Save accepted and discarded structures separately");
    private final AlchemistFileChooserForJChem outputChooser = new AlchemistFileChooserForJChem();
    private final AlchemistFileChooserForJChem problemChooser = new AlchemistFileChooserForJChem();
    private final AlchemistFileTextBox outputFile;
    private final AlchemistFileTextBox problemFile;
    private Object[] inputFiles = null;

    public StructureCheckerOutputPanel() {
        setLayout(new BorderLayout());
        outputChooser.addDefaultSaveFileFilters();
        problemChooser.addDefaultSaveFileFilters();
        getNotifier().addPropertyChangeListener(this);
        outputFile = new AlchemistFileTextBox(AlchemistFileTextBox.SAVE, outputChooser, getNotifier(),
                "Output file", false, PROPERTY_KEY_OUTPUT);
        problemFile = new AlchemistFileTextBox(AlchemistFileTextBox.SAVE, problemChooser, getNotifier(),
                "Discarded file", false, PROPERTY_KEY_PROBLEM);
        ButtonGroup group = new ButtonGroup();
        group.add(single);
        group.add(separated);
        ActionListener update = e -> changed();
        single.addActionListener(update);
        separated.addActionListener(update);
        JPanel panel = new JPanel(new GridLayout(0, 1, 4, 4));
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        panel.add(single);
        panel.add(separated);
        panel.add(outputFile);
        panel.add(problemFile);
        add(panel, BorderLayout.NORTH);
        changed();
    }

    private void changed() {
        problemFile.setEnabled(separated.isSelected());
        getNotifier().firePropertyChange(PROPERTY_KEY_PAGE_CHANGED, null, Boolean.valueOf(isCorrect()));
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (PROPERTY_KEY_OUTPUT.equals(evt.getPropertyName()) || PROPERTY_KEY_PROBLEM.equals(evt.getPropertyName())) {
            getNotifier().firePropertyChange(PROPERTY_KEY_PAGE_CHANGED, null, Boolean.valueOf(isCorrect()));
        }
    }

    /**
     * Correct if the files are given, are no folders, differ from each other and from the input
     * files.
     */
    @Override
    public boolean isCorrect() {
        if (!isUsable(outputFile.getFilePath())) {
            return false;
        }
        if (separated.isSelected()) {
            return isUsable(problemFile.getFilePath())
                    && !new File(problemFile.getFilePath()).equals(new File(outputFile.getFilePath()));
        }
        return true;
    }

    private boolean isUsable(String path) {
        if (AlchemistUtilities.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        if (file.isDirectory()) {
            return false;
        }
        if (inputFiles != null) {
            for (Object input : inputFiles) {
                if (file.getAbsoluteFile().equals(new File(input.toString()).getAbsoluteFile())) {
                    return false;
                }
            }
        }
        return true;
    }

    private static String getFormat(AlchemistFileChooserForJChem chooser, String path) {
        if (chooser.getSelectedFile() != null && chooser.getSelectedFile().getAbsolutePath().equals(path)
                && chooser.getFileFilter() instanceof MolFileFilter) {
            return ((MolFileFilter) chooser.getFileFilter()).getFormat();
        }
        int dot = path.lastIndexOf('.');
        MFileFormat format = dot < 0 ? null : MFileFormatUtil.getFormatByExtension(path.substring(dot + 1));
        return format != null && format.isExportable() ? format.getName() : DEFAULT_FORMAT;
    }

    @Override
    public void enterPage(AlchemistState state) {
        inputFiles = (Object[]) state.getProperty("FileListHandlerPanel_InputFileList");
        changed();
    }

    @Override
    public void leavePage(AlchemistState state) {
        state.setProperty("OutputFilePath", outputFile.getFilePath());
        state.setProperty("OutputFormat", getFormat(outputChooser, outputFile.getFilePath()));
        if (separated.isSelected()) {
            state.setProperty("ProblemFilePath", problemFile.getFilePath());
            state.setProperty("ProblemFormat", getFormat(problemChooser, problemFile.getFilePath()));
        } else {
            state.setProperty("ProblemFilePath", null);
            state.setProperty("ProblemFormat", null);
        }
    }
}
