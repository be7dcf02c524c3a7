/*
 * Drives a five-step batch wizard: pick input files, build a checker list, set options, choose
 * output, then run a checking task. The checker configuration is serialized to XML when the
 * checklist page is left and stored in the shared wizard state, where the task, the status bar
 * checker and the Accept action read it. While the task runs, it fires an event with a molecule
 * when it needs a manual fix. The listener loads that molecule into one shared sketch pane, shown
 * either in an inner dialog or in the progress page's editor area. Accept, Discard or Cancel
 * record the decision on the task and then wake it through disposeSketch by notifying on the task
 * object.
 */
package beldetia.alchemist.structurechecker;

import beldetia.alchemist.Alchemist;
import beldetia.alchemist.AlchemistController;
import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.AlchemistProfile;
import beldetia.alchemist.commonpages.FileListHandlerPanel;
import beldetia.alchemist.commonpages.ProgressPanel;
import beldetia.alchemist.configbuilder.ConfigBuilderPanel;
import beldetia.alchemist.configbuilder.ConfigurationWriter;
import beldetia.alchemist.configbuilder.structurechecker.StructureCheckerConfigBuilderAlchemist;
import beldetia.alchemist.configbuilder.structurechecker.StructureCheckerConfigurationWriter;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistInnerDialog;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.BasicCheckerRunner;
import beldetia.checkers.runner.CheckerRunner;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import beldetia.license.LicenseManager;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.modules.checker.CheckerStatusbarComponent;
import beldetia.marvin.version.VersionInfo;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class StructureCheckerController extends AlchemistController {

	private static final String PROPERTY_VALUE_PRESS_NEXT_TO_CONTINUE = "Press 'Next' to continue...";

	/**
	 * Dot-file location where the wizard's properties persist, resolved by getPropertiesFile.
	 */
	public static final String PERSISTENT_PROPERTY_PATH = "/alchemist/.structurechecker";

    public static final String PROPERTY_KEY_CHECKER_COUNT = "CheckerPanel_CheckerCount";

    public static final String DEFAULT_TITLE = "Structure Checker " + VersionInfo.MARVIN_VERSION;

    public static final String PROPERTY_KEY_CONFIGURATION = "StructureChecker_ConfigBuilderConfiguration";
    /**
     * Checklist profile file, read when the pages are built and rewritten each time the checklist
     * page is left.
     */
    private static final String DEFAULT_PROFILE_PATH = DotfileUtil.getDotFile("/alchemist/structurechecker_configbuilder.profile").getAbsolutePath();

    private String elementConfigurationPath = null;
    private ConfigBuilderPanel configBuilderPanel = null;

    /**
     * The final progress page; its current task is the one the three manual-fix actions act on.
     */
    private StructureCheckerProgressPanel page5 = null;
    private StructureCheckerTask task = null;

    private AlchemistInnerDialog userInputDialog = null;
    /**
     * A single sketch pane placed in either the inner dialog or the editor panel, chosen once by
     * useInnerDialog.
     */
    private final MSketchPane sketch;
    private final UserSettings sketchUserSettings = new UserSettings("StructureChecker_Marvin.properties");
    /**
     * Null when the sketch's molecule panel is not a SketchPanel, so every use checks for null
     * first.
     */
    private final CheckerStatusbarComponent checkerStatusComponent;
    private final boolean useInnerDialog;

    private JCheckBox doNotAskAgainCheck = null;
    /**
     * Cancels the running batch, not the wizard; the wizard's own cancel is the superclass's
     * CANCEL_ACTION.
     */
    private final Action CANCEL_ACTION = new AbstractAction("Cancel") {

        public void actionPerformed(ActionEvent e) {

            // Nothing changes unless the user confirms with Yes.
            if (JOptionPane.showConfirmDialog(getAlchemist().getApplicationFrame(), "Do you want to cancel calculation?", "Cancel Structure Checker", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                // All three buttons are disabled before stopping, so the decision cannot be made
                // twice.
                ACCEPT_ACTION.setEnabled(false);
                DISCARD_ACTION.setEnabled(false);
                CANCEL_ACTION.setEnabled(false);
                page5.getCurrentTask().stop();
                disposeSketch();
            }
        }
    };
    private final Action DISCARD_ACTION = new AbstractAction("Discard") {
        public void actionPerformed(ActionEvent e) {

            ACCEPT_ACTION.setEnabled(false);
            DISCARD_ACTION.setEnabled(false);
            CANCEL_ACTION.setEnabled(false);

            // With the check box selected, Discard also becomes the task's default operation
            // instead of a one-off choice.
            if (getDoNotAskAgainCheck().isSelected()) {
                page5.getCurrentTask().setDefaultUserOperation(StructureCheckerTask.UserOperation.DISCARD);
            }
            page5.getCurrentTask().setUserOperation(StructureCheckerTask.UserOperation.DISCARD);
            disposeSketch();
        }
    };
    private final Action ACCEPT_ACTION = new AbstractAction("Accept") {

        public void actionPerformed(ActionEvent e) {

            ACCEPT_ACTION.setEnabled(false);
            DISCARD_ACTION.setEnabled(false);
            CANCEL_ACTION.setEnabled(false);

            // Built by the checklist page's leavePage; the edited structure is checked again with
            // the same rules.
            final String configuration = (String) state.getProperty(PROPERTY_KEY_CONFIGURATION);
            CheckerRunner runner = new BasicCheckerRunner(new XMLBasedConfigurationReader(new ByteArrayInputStream(configuration.getBytes())));
            runner.setMolecule(sketch.getMol());
            // Runs synchronously on the event dispatch thread, so the window does not respond
            // until checking finishes.
            final List<StructureCheckerResult> resultList = runner.checkAndWait();

            // Saving goes ahead with no problems found, or on any dialog answer other than Cancel;
            // closing the confirm dialog also counts as saving.
            if (resultList.isEmpty() || (JOptionPane.showConfirmDialog(getAlchemist().getApplicationFrame(),
                    "The structure still contains problem.\nDo you want to save it?", "Confirm structure save",
                    JOptionPane.OK_CANCEL_OPTION) != JOptionPane.CANCEL_OPTION)) {

                if (getDoNotAskAgainCheck().isSelected()) {
                    page5.getCurrentTask().setDefaultUserOperation(StructureCheckerTask.UserOperation.ACCEPT);
                }

                page5.getCurrentTask().setUserOperation(StructureCheckerTask.UserOperation.ACCEPT);
                // The edited molecule from the sketch is handed to the task as the accepted
                // result.
                page5.getCurrentTask().setUserStructure(sketch.getMol());
                disposeSketch();
            } else {
                // The user chose Cancel, so the buttons come back and editing continues.
                ACCEPT_ACTION.setEnabled(true);
                DISCARD_ACTION.setEnabled(true);
                CANCEL_ACTION.setEnabled(true);
            }
        }
    };
    /**
     * Attached to each task in finishPressed; reacts to the task asking for a manual fix and to
     * cancellation.
     */
    private final PropertyChangeListener listener = new PropertyChangeListener() {

        public void propertyChange(final PropertyChangeEvent evt) {

            if (evt.getPropertyName().equals("StructureCheckerTask_WaitingForManualFix")) {

                // Only a molecule payload opens the editor; other values of this event are
                // ignored.
                if (evt.getNewValue() instanceof Molecule) {

                    // invokeLater moves all Swing work onto the event dispatch thread, whatever
                    // thread fired the event.
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            page5.setBottomText(page5.getCurrentTask().getStatusText());
                            // The buttons stay disabled until the sketch panel reports that its
                            // checker has stopped running; the listener added in the constructor
                            // then enables them.
                            ACCEPT_ACTION.setEnabled(false);
                            DISCARD_ACTION.setEnabled(false);
                            CANCEL_ACTION.setEnabled(false);

                            // Clearing history first stops undo from reaching the previous
                            // structure.
                            sketch.clearHistory();
                            sketch.setMol((Molecule) evt.getNewValue());

                            if (useInnerDialog) {
                                AlchemistInnerDialog.setCentered(getUserInputDialog());
                                // The main window is disabled while the inner dialog is
                                // modal-like; disposeSketch enables it again.
                                getAlchemist().setEnabled(false);
                                getUserInputDialog().setVisible(true);
                            } else {
                                page5.showEditorPanel();
                            }

                            if (checkerStatusComponent != null) {
                                final String configString = (String) state.getProperty(PROPERTY_KEY_CONFIGURATION);
                                if (configString != null) {
                                    // Any check still running on the previous molecule is
                                    // cancelled before the reader is swapped for the current
                                    // configuration and a new check starts.
                                    checkerStatusComponent.cancelCheck();
                                    checkerStatusComponent.getRunner().setConfigurationReader(new XMLBasedConfigurationReader(new ByteArrayInputStream(configString.getBytes())));
                                    checkerStatusComponent.performCheck();
                                }
                            }
                        }
                    });
                }
            }
            else if (evt.getPropertyName().equals("canceled") && checkerStatusComponent != null) {
                checkerStatusComponent.cancelCheck();
            }
        }
    };

    public StructureCheckerController() {
        this(DEFAULT_TITLE);
    }

    public StructureCheckerController(String title) {

        this(title, "/beldetia/checkers/resource/defaultcheckerconfig.xml");
    }

    public StructureCheckerController(String title, String elementConfigurationPath) {
        this(title, AlchemistIconFactory.getImage("/beldetia/alchemist/images/structurechecker.png"), elementConfigurationPath);
    }

    /**
     * Uses the editor panel on the progress page rather than an inner dialog.
     */
    public StructureCheckerController(String title, Image image, String elementConfigurationPath) {
        this(title, image, elementConfigurationPath, false);
    }

    public StructureCheckerController(String title, Image image, String elementConfigurationPath, boolean useInnerDialog) {

        super(title, image);

        // Anonymous subclass that only fixes the minimum window size at 935 by 700 pixels.
        alchemist = new Alchemist(title, image, this) {

            @Override
            protected int getMinimumWindowHeight() {
                return 700;
            }

            @Override
            protected int getMinimumWindowWidth() {
                return 935;
            }
        };

        initializeProperties();

        sketchUserSettings.setCheckerConfigFileName("StructureCheckerWizard_Marvin_checkerconfig.xml");
        sketchUserSettings.setProperty("CheckerConfigurationPanelEnabled", "false", false);
        // Settings are configured before the pane is created so the pane picks them up, with the
        // checker configuration panel turned off.
        sketch = new MSketchPane(sketchUserSettings);
        checkerStatusComponent = sketch.getMolPanel() instanceof SketchPanel
                ? CheckerStatusbarComponent.getInstance((SketchPanel) sketch.getMolPanel()) : null;

        // Both fields must be set before initializePages, which reads useInnerDialog and
        // elementConfigurationPath.
        this.useInnerDialog = useInnerDialog;
        this.elementConfigurationPath = elementConfigurationPath;

        initializePages();
        initAlchemist();

        sketch.getMolPanel().addPropertyChangeListener(new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                // A false StructureCheckerRunning value means the sketch's check has finished, so
                // the manual-fix buttons become usable again.
                if (evt.getPropertyName().equals("StructureCheckerRunning") && !(Boolean)evt.getNewValue()) {
                    DISCARD_ACTION.setEnabled(true);
                    ACCEPT_ACTION.setEnabled(true);
                    CANCEL_ACTION.setEnabled(true);
                }
            }
        });
	}

	@Override
	protected void licenseManagerInvoked() {
		super.licenseManagerInvoked();
		// configBuilderPanel stays null if building the checklist page failed.
		if (configBuilderPanel != null) {
			configBuilderPanel.refreshLicenses();
		}
	}

    /**
     * Builds the pages in wizard order. A failure while building the checklist page is printed and
     * that page is left out, so the wizard then has four pages. The editor layout is chosen by
     * useInnerDialog.
     */
    private void initializePages() {

        final StructureCheckerController controller = this;

        AlchemistPage page = new FileListHandlerPanel(true);
        page.setTopText("Select files", "Choose files you want to be checked and fixed.");
        page.setTopTextVisible(true);
        page.setBottomText(PROPERTY_VALUE_PRESS_NEXT_TO_CONTINUE);
        page.setBottomTextVisible(true);
        addPage("Select input files", page);

        page = null;
        // The checklist page is added only if everything in this try block succeeds.
        try {
            AlchemistProfile profile = new AlchemistProfile();
            try {
                // A missing profile file is ignored and the newly created profile is used unread;
                // other read errors fall through to the outer catch.
                FileInputStream profileStream = new FileInputStream(DEFAULT_PROFILE_PATH);
                try {
                    profile.read(profileStream);
                } finally {
                    profileStream.close();
                }
            } catch (FileNotFoundException e) {
            }
            configBuilderPanel = StructureCheckerConfigBuilderAlchemist.createStructureCheckerPanel(
                    elementConfigurationPath, null, profile, true);
            configBuilderPanel.addElementPropertyChangeListener(controller);

            page = new AlchemistPage() {

				private static final long serialVersionUID = -5987964303687862823L;

				@Override
                public void enterPage(AlchemistState state) {
                }

				@Override
				public boolean isCorrect() {
					// Blocks moving on until the built configuration is valid.
					return configBuilderPanel.isValidConfiguration();
				}

				@Override
                public void performLeavePage() {
                    // Saves with the controller's state before the superclass's leave handling
                    // runs.
                    leavePage(StructureCheckerController.this.state);
                    super.performLeavePage();
                }

                @Override
                public void leavePage(AlchemistState state) {
                    configBuilderPanel.updateProfile();
                    try {
                        FileOutputStream profileStream = new FileOutputStream(DEFAULT_PROFILE_PATH);
                        try {
                            // The profile is written back to the same file it was read from, so
                            // the next run starts from the last checklist.
                            configBuilderPanel.getProfile().write(profileStream);
                        } finally {
                            profileStream.close();
                        }
                    } catch (FileNotFoundException e) {
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    ByteArrayOutputStream ostream = new ByteArrayOutputStream();
                    ConfigurationWriter writer = new StructureCheckerConfigurationWriter(ostream);
                    try {
                        configBuilderPanel.writeConfiguration(writer);
                        ostream.flush();
                        // The XML string stored here is what the task, the Accept action and the
                        // status bar checker parse later.
                        state.setProperty(PROPERTY_KEY_CONFIGURATION, ostream.toString());
                        ostream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Stores the number of configured checkers alongside the XML.
                    state.setProperty(PROPERTY_KEY_CHECKER_COUNT, configBuilderPanel.getConfiguration().length);
                }
            };
            page.setLayout(new BorderLayout());
            page.add(configBuilderPanel, BorderLayout.CENTER);
            page.setBottomText(PROPERTY_VALUE_PRESS_NEXT_TO_CONTINUE);
            page.setBottomTextVisible(true);
            addPage("Create checklist", page);
        } catch (Exception e) {
            e.printStackTrace();
        }

        page = new StructureCheckerOptionsPanel();
        page.setTopText("Set options", "Choose a run method determining how to handle the identified issues, and select a report generation option.");
        page.setTopTextVisible(true);
        page.setBottomText(PROPERTY_VALUE_PRESS_NEXT_TO_CONTINUE);
        page.setBottomTextVisible(true);
        addPage("Set options", page);

        page = new StructureCheckerOutputPanel();
        page.setTopText("Specify output", "Specify the location and name of the output files. You can save all structures in a single file, or you can separate the accepted and discarded ones in two files.");
        page.setTopTextVisible(true);
        page.setBottomText(PROPERTY_VALUE_PRESS_NEXT_TO_CONTINUE);
        page.setBottomTextVisible(true);
        addPage("Specify output", page);

        // A single task object shares the wizard state; page5 may swap in a different current task
        // later, so actions ask page5 for it.
        task = new StructureCheckerTask(state);
        page5 = new StructureCheckerProgressPanel(DONE_ACTION, task);
        addPage("Check", page5);

        if (useInnerDialog) {
            getUserInputDialog().pack();
            getAlchemist().addInnerDialog(getUserInputDialog());
        } else {

            CellConstraints cc = new CellConstraints();
            FormLayout layout = new FormLayout(
                    "4dlu, fill:min:grow, pref, 4dlu, pref, 4dlu, pref, fill:min:grow, 4dlu",
                    "4dlu, fill:min:grow, 2dlu, min, 4dlu, min, 4dlu"
            );

            // Columns 2 and 8 grow equally, centring the buttons, and columns 3, 5 and 7 share one
            // width so the three buttons match.
            layout.setColumnGroups(new int[][]{{2, 8}, {3, 5, 7}});

            JPanel editor = new JPanel(layout);
            // The sketch spans columns 2 through 8, the full width between the outer gaps.
            editor.add(sketch, cc.xyw(2, 2, 7));
            editor.add(getDoNotAskAgainCheck(), cc.xy(2, 4));
            editor.add(new JButton(ACCEPT_ACTION), cc.xy(3, 6));
            editor.add(new JButton(DISCARD_ACTION), cc.xy(5, 6));
            editor.add(new JButton(CANCEL_ACTION), cc.xy(7, 6));

            page5.setEditorComponent(editor);
        }
    }

    /**
     * Lazily created and shared by both layouts; finishPressed clears it at the start of each run.
     */
    private JCheckBox getDoNotAskAgainCheck() {
        if (doNotAskAgainCheck == null) {
            doNotAskAgainCheck = new JCheckBox("Do not ask again", false);
        }
        return doNotAskAgainCheck;
    }

    /**
     * Built once on first use; the sketch and check box are added to it, so it is only called when
     * useInnerDialog is true.
     */
    private AlchemistInnerDialog getUserInputDialog() {
        if (userInputDialog == null) {
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(sketch, BorderLayout.CENTER);
            panel.add(getDoNotAskAgainCheck(), BorderLayout.SOUTH);
            userInputDialog = AlchemistInnerDialog.createCustomBox("Manual structure fix", panel, new Action[]{ACCEPT_ACTION, DISCARD_ACTION, CANCEL_ACTION});
            userInputDialog.setCloseAction(null);
            userInputDialog.setMaximizable(true);
            userInputDialog.setVisible(false);
        }
        return userInputDialog;
    }

    /**
     * Closes the manual-fix editor and then wakes the task thread. It must run after the decision
     * is recorded on the task, since the task reads it once it resumes.
     */
    private void disposeSketch() {
        if (useInnerDialog) {
            getUserInputDialog().setVisible(false);
            alchemist.setEnabled(true);
        } else {
            page5.hideEditorPanel();
        }

        sketch.closeWindows();
        if (sketch.getMolPanel() instanceof SketchPanel) {
            // The status bar checker is looked up again from the panel; a check is cancelled only
            // when a configuration was ever stored.
            final CheckerStatusbarComponent component = CheckerStatusbarComponent.getInstance((SketchPanel) sketch.getMolPanel());
            if (component != null) {
                final String configString = (String) state.getProperty(PROPERTY_KEY_CONFIGURATION);
                if (configString != null) {
                    component.cancelCheck();
                }
            }
        }

        // notify needs the task's monitor held, or it throws IllegalMonitorStateException; it
        // wakes a thread waiting on that object.
        synchronized (page5.getCurrentTask()) {
            page5.getCurrentTask().notify();
        }
    }

    @Override
    protected void cancelPressed() {
        try {
            // Sketch settings are saved first; an IOException there is dropped so saveProperties
            // still runs.
            sketchUserSettings.save("Save");
        } catch (IOException ex) {
        }
        saveProperties();
    }

    @Override
    protected void finishPressed() {

        // Without a license the wizard buttons are enabled again, so the user can go back or
        // retry. The wizard's Cancel is the superclass's; this class's CANCEL_ACTION cancels a
        // manual fix.
        if (!LicenseManager.isLicensed("Structure Checker")) {
            getAlchemist().showMessageBox("License Error", "No Structure Checker License found.", JOptionPane.ERROR_MESSAGE);
            FINISH_ACTION.setEnabled(true);
            super.CANCEL_ACTION.setEnabled(true);
            BACK_ACTION.setEnabled(true);
            return;
        }

        // Resets the previous run's "do not ask again" choice so each run starts by asking.
        getDoNotAskAgainCheck().setSelected(false);
        page5.setDefaultOperation(null);
        // Expects the output page to have stored OutputFilePath; a null value would make the File
        // constructor throw.
        File outFile = new File((String) state.getProperty("OutputFilePath"));
        // Declining to overwrite re-enables the wizard buttons and returns without starting a run.
        if (outFile.exists() && JOptionPane.showConfirmDialog(null, outFile.getAbsolutePath() + " exists.\nDo you want to overwrite?", "Output file exists", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            FINISH_ACTION.setEnabled(true);
            super.CANCEL_ACTION.setEnabled(true);
            BACK_ACTION.setEnabled(true);
            return;
        }

        StructureCheckerTask currentTask = page5.getCurrentTask();
        if (currentTask != null) {
            // Removing the listener from the previous task prevents duplicate registration, which
            // would handle each manual-fix event twice.
            currentTask.getPropertyChangeSupport().removePropertyChangeListener(listener);
        }

        page5.setPanelState(ProgressPanel.STATE_RUNNING);

        // runTask is deferred until after the running state is applied to the panel.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                page5.runTask(4, listener);
            }
        });
    }

    public File getPropertiesFile() {
        return DotfileUtil.getDotFile(PERSISTENT_PROPERTY_PATH);
    }

    public String getHelpURL() {
        return "http://www.vendor.example/jchem/doc/user/structurechecker.html";
    }
}
