/*
 * Drives a four-page Standardizer wizard: input files, an action-list page built around a
 * ConfigBuilderPanel, output file settings, and a progress page running StandardizerAlchemistTask.
 * The pages and the task share the controller's `state`. Page 2 serialises the configuration into
 * `state` under `PROPERTY_KEY_CONFIGURATION` when it is left, and the task reads it from there.
 * The configuration profile is loaded from a dot file when the pages are built and saved when page
 * 2 is left. If page 2 cannot be built, a placeholder page that is never correct takes its place.
 * Finish asks before overwriting an existing output file and then starts the task.
 */
package beldetia.alchemist.standardizer;

import beldetia.alchemist.AlchemistController;
import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.AlchemistProfile;
import beldetia.alchemist.commonpages.FileListHandlerPanel;
import beldetia.alchemist.commonpages.ProgressPanel;
import beldetia.alchemist.configbuilder.AbstractConfigurationWriter;
import beldetia.alchemist.configbuilder.ConfigBuilderPanel;
import beldetia.alchemist.configbuilder.ConfigBuilderPanelFactory;
import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigurationWriter;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.jchem.version.VersionInfo;
import beldetia.util.DotfileUtil;

import java.awt.BorderLayout;
import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JOptionPane;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

public class StandardizerAlchemistController extends AlchemistController {
    private static final String PERSISTENT_PROPERTY_PATH = "/alchemist/.standardizer";
    /**
     * Resolved once when the class loads. It is read while the pages are built and rewritten each
     * time page 2 is left.
     */
    private static final String DEFAULT_PROFILE_PATH = DotfileUtil.getDotFile("/alchemist/standardizer_configbuilder.profile").getAbsolutePath();
    /**
     * Public because StandardizerAlchemistTask reads the serialised configuration under this same
     * key.
     */
    public static final String PROPERTY_KEY_CONFIGURATION = "StandardizerAlchemist_ConfigBuilderConfiguration";
    public static final String DEFAULT_TITLE = "Standardizer " + VersionInfo.JCHEM_VERSION;

    private FileListHandlerPanel page1;
    private AlchemistPage page2;
    private StandardizerOutputConfigPanel page3;
    private ProgressPanel page4;

    private String elementConfigurationPath = null;
    /**
     * Stays null when panel creation throws. `licenseManagerInvoked` checks for that case.
     */
    private ConfigBuilderPanel configBuilderPanel = null;

    //** constructor ***************************************************************

    public StandardizerAlchemistController() {
        this(DEFAULT_TITLE);
    }

    public StandardizerAlchemistController(String title) {
        this(title, "/beldetia/alchemist/configbuilder/standardizer/StandardizerConfiguration.xml");
    }

    public StandardizerAlchemistController(String title, String elementConfigurationPath) {
        this(title, AlchemistIconFactory.getImage("/beldetia/alchemist/images/standardizer.png"), elementConfigurationPath);
    }

    public StandardizerAlchemistController(String title, Image image, String elementConfigurationPath) {
        super(title, image);
        // Must be set before `initializePages`, because panel creation there reads it.
        this.elementConfigurationPath = elementConfigurationPath;
        initializePages();
        initAlchemist();
    }

    /**
     * Runs the base licence handling first, then lets the configuration panel refresh its
     * licence-dependent content. The null check covers a failed panel creation.
     */
    protected void licenseManagerInvoked() {
        super.licenseManagerInvoked();
        if(configBuilderPanel != null) {
            configBuilderPanel.refreshLicenses();
        }
    }

    private void initializePages() {
        page1 = new FileListHandlerPanel(true);
        page1.setTopText("Select files", "Choose files you want standardizer to operate with.");
        page1.setTopTextVisible(true);
        page1.setBottomText("Press 'Next' to continue...");
        page1.setBottomTextVisible(true);
        addPage("Select input files", page1);

        try {
            AlchemistProfile profile = new AlchemistProfile();
            try {
                // The profile is optional. A missing file leaves the freshly constructed profile
                // as it is, and other read errors are only printed, so the panel is still built.
                FileInputStream profileStream = new FileInputStream(DEFAULT_PROFILE_PATH);
                try {
                    profile.read(profileStream);
                } finally {
                    profileStream.close();
                }
            } catch (FileNotFoundException fnfex) {
                //do nothing
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Exceptions of the three kinds caught after this block skip every remaining step in
            // it, which leaves `page2` null for the fallback below.
            configBuilderPanel = ConfigBuilderPanelFactory.createStandardizerPanel(elementConfigurationPath, profile, true);
            // Element property changes in the panel are delivered to this controller.
            configBuilderPanel.addElementPropertyChangeListener(this);
            page2 = new AlchemistPage() {
                private static final long serialVersionUID = -5987964303687862823L;

                @Override
                public void enterPage(AlchemistState state) {
                    //do nothing
                }

                @Override
                public boolean isCorrect() {
                    // The page reports itself correct only while the panel holds a valid
                    // configuration.
                    return configBuilderPanel.isValidConfiguration();
                }

                @Override
                public void performLeavePage() {
                    // `performLeavePage` has no state argument, so the controller's own `state` is
                    // passed explicitly before the default handling.
                    leavePage(StandardizerAlchemistController.this.state);
                    super.performLeavePage();
                }

                @Override
                public void leavePage(AlchemistState state) {
                    // Copies the panel's current choices into its profile before the profile is
                    // written out.
                    configBuilderPanel.updateProfile();
                    try {
                        // If the profile file cannot be opened, the profile is not saved, but the
                        // configuration below is still written to `state`.
                        FileOutputStream profileStream = new FileOutputStream(DEFAULT_PROFILE_PATH);
                        try {
                            configBuilderPanel.getProfile().write(profileStream);
                        } finally {
                            profileStream.close();
                        }
                    } catch (FileNotFoundException fnfex) {
                        //do nothing
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The configuration is written into memory, then stored as a string decoded
                    // with the platform default charset.
                    ByteArrayOutputStream ostream = new ByteArrayOutputStream();
                    AbstractConfigurationWriter writer = new StandardizerConfigurationWriter(ostream);

                    try {
                        configBuilderPanel.writeConfiguration(writer);
                        ostream.flush();
                        // StandardizerAlchemistTask reads this value in `initializeTask` to build
                        // its Standardizer.
                        state.setProperty(StandardizerAlchemistController.PROPERTY_KEY_CONFIGURATION, ostream.toString());
                        ostream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            };
            page2.setLayout(new BorderLayout());
            page2.add(configBuilderPanel, BorderLayout.CENTER);
        } catch (MarshalException e) {
            e.printStackTrace();
        } catch (ValidationException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // `page2` is null only when one of the catches above fired. The replacement page always
        // reports incorrect, and it keeps the page slot and title in the same position.
        if (page2 == null) {
            page2 = new AlchemistPage() {
                @Override
                public void enterPage(AlchemistState state) {
                    //do nothing
                }

                @Override
                public boolean isCorrect() {
                    return false;
                }

                @Override
                public void leavePage(AlchemistState state) {
                    //do nothing
                }
            };
        }
        page2.setBottomText("Press 'Next' to continue...");
        page2.setBottomTextVisible(true);
        addPage("Create action list", page2);

        page3 = new StandardizerOutputConfigPanel();
        page3.setTopText("Select output file and format", "Choose a file to save results into. You will be prompted if output file exists.");
        page3.setTopTextVisible(true);
        page3.setBottomText("Press 'Next' to continue...");
        page3.setBottomTextVisible(true);

        addPage("Specify output file", page3);

        // The task receives the same `state` object that the pages fill in, so it sees their
        // values when it initialises.
        page4 = new StandardizerProgressPanel(DONE_ACTION, new StandardizerAlchemistTask(state));
        addPage("Standardize",page4);
    }

    protected void cancelPressed() {
        // Cancel only persists the properties. It does not stop a task.
        saveProperties();
    }

    protected void finishPressed() {
        // The output path is the value page 3 stored in the shared state.
        File outFile = new File((String)state.getProperty("StandardizerOutputConfigPanel_SingleFilePath"));
        if (outFile.exists()) {
            int option = JOptionPane.showConfirmDialog(null, outFile.getAbsolutePath() + " exists.\nDo you want to overwrite?",
                                                       "Output file exists", JOptionPane.YES_NO_OPTION);
            // Only an explicit Yes continues; otherwise the buttons are re-enabled so another file
            // can be chosen.
            if (option != JOptionPane.YES_OPTION) {
                // Declining restores Finish, Cancel and Back and returns without starting the
                // task, so another output file can be chosen.
                FINISH_ACTION.setEnabled(true);
                CANCEL_ACTION.setEnabled(true);
                BACK_ACTION.setEnabled(true);
                return;
            }
        }
        // Starts the task on the progress page and switches the page to its running display.
        page4.runTask(4);
        page4.setPanelState(ProgressPanel.STATE_RUNNING);
    }

    public File getPropertiesFile() {
        return DotfileUtil.getDotFile(PERSISTENT_PROPERTY_PATH);
    }

    public String getHelpURL() {
        return "http://docs.example/user/Standardizer.html";
    }
}
