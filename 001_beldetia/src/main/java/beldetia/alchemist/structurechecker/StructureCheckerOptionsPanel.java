package beldetia.alchemist.structurechecker;

import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistFileTextBox;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.alchemist.utils.AlchemistUtilities;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Options page of the Structure Checker wizard: the run method (whether fixers are applied and
 * whether the user is asked about remaining problems), the report (none, a file or a field of the
 * structures) and the error handling. Leaving the page stores "IgnoreFixers", "AskOnProblem",
 * "OperationMode", "LogFilePath", "LogFieldName", "IgnoreErrors" and "IgnoreOCRErrors".
 */
public class StructureCheckerOptionsPanel extends AlchemistPage implements PropertyChangeListener {

    private static final long serialVersionUID = 1L;

    private static final String PROPERTY_KEY_REPORT_FILE = "StructureCheckerOptionsPanel_ReportFile";
    private static final String[] MODES = {
        "Fix automatically, ask for manual fix of remaining problems",
        "Fix automatically, do not ask",
        "Check only, ask for manual fix",
        "Check only"
    };

    private final JRadioButton[] modeButtons = new JRadioButton[MODES.length];
    private final JRadioButton noReport = new JRadioButton("No report", true);
    private final JRadioButton fileReport = new JRadioButton("Write report to file");
    private final JRadioButton fieldReport = new JRadioButton("Write report to a field of the structures");
    private final AlchemistFileTextBox reportFile;
    private final JTextField reportField = new JTextField("StructureCheckerReport", 20);
    private final JCheckBox ignoreErrors = new JCheckBox("Ignore errors and continue with next molecule", true);
    private final JCheckBox ignoreOCRErrors = new JCheckBox("Discard incorrectly scanned molecules", false);

    public StructureCheckerOptionsPanel() {
        setLayout(new BorderLayout());
        getNotifier().addPropertyChangeListener(this);
        JPanel modes = new JPanel(new GridLayout(0, 1));
        modes.setBorder(BorderFactory.createTitledBorder("Run method"));
        ButtonGroup modeGroup = new ButtonGroup();
        for (int i = 0; i < MODES.length; i++) {
            modeButtons[i] = new JRadioButton(MODES[i], i == 0);
            modeGroup.add(modeButtons[i]);
            modes.add(modeButtons[i]);
        }
        reportFile = new AlchemistFileTextBox(AlchemistFileTextBox.SAVE, new AlchemistFileChooser(), getNotifier(),
                "Report file", false, PROPERTY_KEY_REPORT_FILE);
        JPanel report = new JPanel(new GridLayout(0, 1));
        report.setBorder(BorderFactory.createTitledBorder("Report"));
        ButtonGroup reportGroup = new ButtonGroup();
        reportGroup.add(noReport);
        reportGroup.add(fileReport);
        reportGroup.add(fieldReport);
        report.add(noReport);
        report.add(fileReport);
        report.add(reportFile);
        report.add(fieldReport);
        report.add(reportField);
        ActionListener update = e -> changed();
        noReport.addActionListener(update);
        fileReport.addActionListener(update);
        fieldReport.addActionListener(update);
        reportField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                changed();
            }

            public void removeUpdate(DocumentEvent e) {
                changed();
            }

            public void changedUpdate(DocumentEvent e) {
                changed();
            }
        });
        JPanel errors = new JPanel(new GridLayout(0, 1));
        errors.setBorder(BorderFactory.createTitledBorder("Errors"));
        errors.add(ignoreErrors);
        errors.add(ignoreOCRErrors);
        JPanel all = new JPanel();
        all.setLayout(new javax.swing.BoxLayout(all, javax.swing.BoxLayout.Y_AXIS));
        all.add(modes);
        all.add(report);
        all.add(errors);
        add(all, BorderLayout.NORTH);
        setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        changed();
    }

    private void changed() {
        reportFile.setEnabled(fileReport.isSelected());
        reportField.setEnabled(fieldReport.isSelected());
        getNotifier().firePropertyChange(PROPERTY_KEY_PAGE_CHANGED, null, Boolean.valueOf(isCorrect()));
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (PROPERTY_KEY_REPORT_FILE.equals(evt.getPropertyName())) {
            getNotifier().firePropertyChange(PROPERTY_KEY_PAGE_CHANGED, null, Boolean.valueOf(isCorrect()));
        }
    }

    /**
     * Correct unless a report destination is chosen but not given.
     */
    @Override
    public boolean isCorrect() {
        if (fileReport.isSelected()) {
            return !AlchemistUtilities.isEmpty(reportFile.getFilePath());
        }
        if (fieldReport.isSelected()) {
            return !AlchemistUtilities.isEmpty(reportField.getText());
        }
        return true;
    }

    @Override
    public void enterPage(AlchemistState state) {
    }

    @Override
    public void leavePage(AlchemistState state) {
        int mode = 0;
        for (int i = 0; i < modeButtons.length; i++) {
            if (modeButtons[i].isSelected()) {
                mode = i;
            }
        }
        state.setProperty("IgnoreFixers", Boolean.valueOf(mode >= 2));
        state.setProperty("AskOnProblem", Boolean.valueOf(mode == 0 || mode == 2));
        state.setProperty("OperationMode", MODES[mode]);
        state.setProperty("LogFilePath", fileReport.isSelected() ? reportFile.getFilePath() : null);
        state.setProperty("LogFieldName", fieldReport.isSelected() ? reportField.getText().trim() : null);
        state.setProperty("IgnoreErrors", Boolean.valueOf(ignoreErrors.isSelected()));
        state.setProperty("IgnoreOCRErrors", Boolean.valueOf(ignoreOCRErrors.isSelected()));
    }
}
