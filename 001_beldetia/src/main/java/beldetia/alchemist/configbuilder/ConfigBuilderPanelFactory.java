package beldetia.alchemist.configbuilder;

import beldetia.alchemist.AlchemistProfile;
import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigurationWriter;
import beldetia.alchemist.configbuilder.structurechecker.StructureCheckerConfigBuilderAlchemist;
import beldetia.alchemist.utils.AlchemistErrorDialog;
import beldetia.alchemist.utils.AlchemistFileChooserForJChem;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.filefilters.XMLFileFilter;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

/**
 * Factory Class for Standardizer and StructureChecker ConfigBuilderPanels
 *
 */
public class ConfigBuilderPanelFactory {

    /**
     * Profile key under which the last used folder is stored. Renaming it makes folders saved
     * under the old key unreachable.
     */
    private static final String PROPERTY_KEY_LAST_CONFIGBUILDER_FOLDER = "LastUsedConfibuilderDir";
    /**
     * Classpath resource listing the Standardizer elements a panel offers.
     * ConfigurationReaderFactory reads it too, so panels and readers share one element set.
     */
    public static final String DEFAULT_STANDARDIZER_ELEMENT_CONFIGURATION_PATH = "/beldetia/alchemist/configbuilder/standardizer/StandardizerConfiguration.xml";
    /**
     * Classpath resource listing the StructureChecker elements offered by the default panels.
     */
    public static final String DEFAULT_STRUCTURECHECKER_ELEMENT_CONFIGURATION_PATH= "/beldetia/checkers/resource/defaultcheckerconfig.xml";

    /**
     * Returns the default ConfigBuilderPanel for editing Standardizer
     * configurations.
     * @return panel showing configuration elements.
     */
    public static ConfigBuilderPanel createStandardizerPanel()
                            throws MarshalException, ValidationException, FileNotFoundException {
        // Every no-flag overload passes false, so file open and save stay off unless asked for.
        return createStandardizerPanel(false);
    }

    /**
     * Returns the default ConfigBuilderPanel for editing Standardizer
     * configurations.
     * @return panel showing configuration elements.
     */
    public static ConfigBuilderPanel createStandardizerPanel(AlchemistProfile profile)
                            throws MarshalException, ValidationException, FileNotFoundException {
        return createStandardizerPanel(profile, false);
    }

        /**
     * Returns a ConfigBuilderPanel for editing Standardizer
     * configurations where a set of elements are excluded from the list of
     supported elements.
     * @return panel showing configuration elements.
     */
    public static ConfigBuilderPanel createStandardizerPanel(String[] excludedElements)
                            throws MarshalException, ValidationException, FileNotFoundException {
        return createStandardizerPanel(excludedElements, false);
    }


        /**
     * Returns a ConfigBuilderPanel for editing Standardizer
     * configurations where a set of elements are excluded from the list of
     supported elements.
     * @return panel showing configuration elements.
     */
    public static ConfigBuilderPanel createStandardizerPanel(String[] excludedElements, AlchemistProfile profile)
                            throws MarshalException, ValidationException, FileNotFoundException {
        return createStandardizerPanel(excludedElements, profile, false);
    }

    /**
     * Returns the default ConfigBuilderPanel for editing Standardizer
     * configurations.
     * @return panel showing configuration elements.
     */
    public static ConfigBuilderPanel createStandardizerPanel(boolean fileOpenSaveSupport)
                            throws MarshalException, ValidationException, FileNotFoundException {
        // Overloads without an element path fall back to the default Standardizer element list.
        return createStandardizerPanel(DEFAULT_STANDARDIZER_ELEMENT_CONFIGURATION_PATH,
            fileOpenSaveSupport);
    }

    /**
     * Returns the default ConfigBuilderPanel for editing Standardizer
     * configurations.
     * @return panel showing configuration elements.
     */
    public static ConfigBuilderPanel createStandardizerPanel(AlchemistProfile profile, boolean fileOpenSaveSupport)
                            throws MarshalException, ValidationException, FileNotFoundException {
        return createStandardizerPanel(DEFAULT_STANDARDIZER_ELEMENT_CONFIGURATION_PATH,
            profile, fileOpenSaveSupport);
    }

        /**
     * Returns a ConfigBuilderPanel for editing Standardizer
     * configurations where a set of elements are excluded from the list of
     supported elements.
     * @return panel showing configuration elements.
     */
    public static ConfigBuilderPanel createStandardizerPanel(String[] excludedElements,
                            boolean fileOpenSaveSupport)
                            throws MarshalException, ValidationException, FileNotFoundException {
        // Like the overloads without an excluded list, this overload creates a fresh profile.
        return createStandardizerPanel(DEFAULT_STANDARDIZER_ELEMENT_CONFIGURATION_PATH,
            excludedElements, new AlchemistProfile(), fileOpenSaveSupport);
    }

    /**
     * Returns a ConfigBuilderPanel for editing Standardizer
     * configurations where a set of elements are excluded from the list of
     supported elements.
     * @return panel showing configuration elements.
     */
    public static ConfigBuilderPanel createStandardizerPanel(String[] excludedElements,
                            AlchemistProfile profile,
                            boolean fileOpenSaveSupport)
                            throws MarshalException, ValidationException, FileNotFoundException {
        return createStandardizerPanel(DEFAULT_STANDARDIZER_ELEMENT_CONFIGURATION_PATH,
            excludedElements, profile, fileOpenSaveSupport);
    }
    
    /**
     * Returns a ConfigBuilderPanel for editing Standardizer
     * configurations where the supported elements are specified
     * in the give resource file.
     * @param elementConfigurationPath path to the xml containing supported elements
     * @return panel showing configuration elements.
     */
    public static ConfigBuilderPanel createStandardizerPanel(String elementConfigurationPath)
                            throws MarshalException, ValidationException, FileNotFoundException {
        return createStandardizerPanel(elementConfigurationPath, false);
    }

    /**
     * Returns a ConfigBuilderPanel for editing Standardizer
     * configurations where the supported elements are specified
     * in the give resource file.
     * @param elementConfigurationPath path to the xml containing supported elements
     * @return panel showing configuration elements.
     */
    public static ConfigBuilderPanel createStandardizerPanel(String elementConfigurationPath,
            AlchemistProfile profile)
            throws MarshalException, ValidationException, FileNotFoundException {
        return createStandardizerPanel(elementConfigurationPath,
                profile, false);
    }

    /**
     * Returns a ConfigBuilderPanel for editing Standardizer
     * configurations where the supported elements are specified
     * in the give resource file.
     * @param elementConfigurationPath path to the xml containing supported elements
     * @return panel showing configuration elements.
     */
    public static ConfigBuilderPanel createStandardizerPanel(String elementConfigurationPath,
            boolean fileOpenSaveSupport)
            throws MarshalException, ValidationException, FileNotFoundException {
        // A new profile is made per panel, so the remembered folder lasts only as long as this
        // panel's profile.
        return createStandardizerPanel(elementConfigurationPath,
            new AlchemistProfile(), fileOpenSaveSupport);
    }

    /**
     * Returns a ConfigBuilderPanel for editing Standardizer
     * configurations where the supported elements are specified
     * in the give resource file.
     * @param elementConfigurationPath path to the xml containing supported elements
     * @return panel showing configuration elements.
     */
    public static ConfigBuilderPanel createStandardizerPanel(String elementConfigurationPath,
            AlchemistProfile alchemistProfile,
            boolean fileOpenSaveSupport)
            throws MarshalException, ValidationException, FileNotFoundException {
        // A null excluded list means every element from the resource is kept.
        return createStandardizerPanel(elementConfigurationPath, null, alchemistProfile, fileOpenSaveSupport);
    }

        /**
     * Returns a ConfigBuilderPanel for editing Standardizer
     * configurations where the supported elements are specified
     * in the give resource file.
     * @param elementConfigurationPath path to the xml containing supported elements
     * @return panel showing configuration elements.
     */
    private static ConfigBuilderPanel createStandardizerPanel(String elementConfigurationPath,
                            String[] excludedElements, AlchemistProfile profile,
                            boolean fileOpenSaveSupport)
                            throws MarshalException, ValidationException, FileNotFoundException {
        // The panel takes its element list from the resource path and reads and writes the
        // profile.
        ConfigBuilderPanel panel = new ConfigBuilderPanel(elementConfigurationPath, profile);
        panel.setLicenseSupport(new MarvinLicenseSupport());
        // Null skips removal. Names in the array are dropped from the panel's supported elements.
        if(excludedElements != null) {
            panel.removeConfigElements(excludedElements);
        }
        if(fileOpenSaveSupport) {
            try {
                // One chooser serves both actions. Its current directory carries over between open
                // and save, and each action resets the dialog title before showing it.
                final AlchemistFileChooserForJChem fileChooser = new AlchemistFileChooserForJChem(false);
                // A stored folder is used only if it can still be read. Otherwise the chooser
                // keeps its own starting directory.
                String lastPath = (String) profile.get(PROPERTY_KEY_LAST_CONFIGBUILDER_FOLDER);
                if(lastPath != null) {
                    File file = new File(lastPath);
                    if(file.canRead()) {
                        fileChooser.setCurrentDirectory(file);
                    }
                }
                fileChooser.setFileFilter(new XMLFileFilter());
                fileChooser.setMultiSelectionEnabled(false);
                // The anonymous actions below capture these final references.
                final ConfigBuilderPanel configBuilderPanel = panel;
                final AlchemistProfile profileRef = profile;

                Action openFileAction = new AbstractAction() {

                    private static final long serialVersionUID = -7222996678969846074L;

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        fileChooser.setDialogTitle("Open Standardizer configuration file");
                        if (fileChooser.showOpenDialog(configBuilderPanel) == JFileChooser.APPROVE_OPTION) {
                            // The folder is remembered only after an approved open. Saving does
                            // not update it.
                            profileRef.put(PROPERTY_KEY_LAST_CONFIGBUILDER_FOLDER,
                                    fileChooser.getCurrentDirectory().getAbsolutePath());
                            try {
                                // The file is parsed through the reader factory against the
                                // default Standardizer element list. Only a missing or unopenable
                                // file is reported here.
                                configBuilderPanel.readConfiguration(ConfigurationReaderFactory.createStandardizerConfigurationReader(fileChooser.getSelectedFile()));
                            } catch (FileNotFoundException e1) {
                                AlchemistErrorDialog.showError("Could not open file", e1);
                            }
                        }
                    }
                };
                Action saveFileAction = new AbstractAction() {

                    private static final long serialVersionUID = 4727775378533727484L;

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        fileChooser.setDialogTitle("Save Standardizer configuration");
                        if (fileChooser.showSaveDialog(configBuilderPanel) == JFileChooser.APPROVE_OPTION) {
                            try {
                                // The chosen file is opened for writing from the start, so an
                                // existing file's contents are replaced.
                                configBuilderPanel.writeConfiguration(new StandardizerConfigurationWriter(new FileOutputStream(fileChooser.getSelectedFile())));
                            } catch (IOException e1) {
                                AlchemistErrorDialog.showError("Could not save file", e1);
                            }
                        }
                    }
                };

                openFileAction.putValue(Action.SHORT_DESCRIPTION, "Open configuration file");
                // Toolbar icons are loaded as classpath resources.
                openFileAction.putValue(Action.SMALL_ICON, AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/opendocument.gif"));
                saveFileAction.putValue(Action.SHORT_DESCRIPTION, "Save configuration file");
                saveFileAction.putValue(Action.SMALL_ICON, AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/savedocument.gif"));

                panel.setOpenFileAction(openFileAction);
                panel.setSaveFileAction(saveFileAction);
                // File support is switched on only after both actions are fully built and
                // attached.
                panel.setFileSupportEnabled(true);
            } catch (Exception e) {
                // Any exception during chooser or action setup leaves the panel without file
                // support instead of failing panel creation.
                panel.setFileSupportEnabled(false);
            }
        }
        // The panel is returned whether or not file support could be set up.
        return panel;
    }

    
    /**
     * Returns the default ConfigBuilderPanel for editing StructureChecker
     * configurations.
     * @return panel showing configuration elements.
     */
    public static ConfigBuilderPanel createStructureCheckerPanel()
            throws MarshalException, ValidationException, FileNotFoundException {
        return createStructureCheckerPanel(false);
    }

    /**
     * Returns the default ConfigBuilderPanel for editing StructureChecker
     * configurations.
     * @return panel showing configuration elements.
     */
    public static ConfigBuilderPanel createStructureCheckerPanel(AlchemistProfile profile)
            throws MarshalException, ValidationException, FileNotFoundException {
        return createStructureCheckerPanel(profile, false);
    }

    /**
     * Returns a ConfigBuilderPanel for editing StructureChecker
     * configurations where a set of elements are excluded from the list of
     supported elements.
     * @return panel showing configuration elements.
     */
    public static ConfigBuilderPanel createStructureCheckerPanel(String[] excludedElements)
            throws MarshalException, ValidationException, FileNotFoundException {
        return createStructureCheckerPanel(excludedElements, false);
    }

    /**
     * Returns a ConfigBuilderPanel for editing StructureChecker
     * configurations where a set of elements are excluded from the list of
     supported elements.
     * @return panel showing configuration elements.
     */
    public static ConfigBuilderPanel createStructureCheckerPanel(String[] excludedElements, AlchemistProfile profile)
            throws MarshalException, ValidationException, FileNotFoundException {
        return createStructureCheckerPanel(excludedElements, profile, false);
    }

    /**
     * Returns the default ConfigBuilderPanel for editing StructureChecker
     * configurations.
     * @return panel showing configuration elements.
     */
    public static ConfigBuilderPanel createStructureCheckerPanel(boolean fileOpenSaveSupport)
            throws MarshalException, ValidationException, FileNotFoundException {
        // Overloads without an element path fall back to the default StructureChecker element
        // list.
        return createStructureCheckerPanel(DEFAULT_STRUCTURECHECKER_ELEMENT_CONFIGURATION_PATH,
                fileOpenSaveSupport);
    }

    /**
     * Returns the default ConfigBuilderPanel for editing StructureChecker
     * configurations.
     * @return panel showing configuration elements.
     */
    public static ConfigBuilderPanel createStructureCheckerPanel(AlchemistProfile profile, boolean fileOpenSaveSupport)
            throws ValidationException, FileNotFoundException, MarshalException {
        return createStructureCheckerPanel(DEFAULT_STRUCTURECHECKER_ELEMENT_CONFIGURATION_PATH,
                profile, fileOpenSaveSupport);
    }

        /**
     * Returns a ConfigBuilderPanel for editing StructureChecker
     * configurations where a set of elements are excluded from the list of
     supported elements.
     * @return panel showing configuration elements.
     */
    public static ConfigBuilderPanel createStructureCheckerPanel(String[] excludedElements,
                            boolean fileOpenSaveSupport)
                            throws MarshalException, ValidationException, FileNotFoundException {
        // Overloads that take an excluded list hand off to StructureCheckerConfigBuilderAlchemist
        // rather than to this class's own chain.
        return StructureCheckerConfigBuilderAlchemist.createStructureCheckerPanel(DEFAULT_STRUCTURECHECKER_ELEMENT_CONFIGURATION_PATH,
            excludedElements, null, fileOpenSaveSupport);
    }

    /**
     * Returns a ConfigBuilderPanel for editing StructureChecker
     * configurations where a set of elements are excluded from the list of
     supported elements.
     * @return panel showing configuration elements.
     */
    public static ConfigBuilderPanel createStructureCheckerPanel(String[] excludedElements,
                            AlchemistProfile profile, boolean fileOpenSaveSupport)
                            throws MarshalException, ValidationException, FileNotFoundException {
        return StructureCheckerConfigBuilderAlchemist.createStructureCheckerPanel(DEFAULT_STRUCTURECHECKER_ELEMENT_CONFIGURATION_PATH,
            excludedElements, profile, fileOpenSaveSupport);
    }
        


    /**
     * Returns a ConfigBuilderPanel for editing StructureChecker
     * configurations where the supported elements are specified
     * in the give resource file.
     * @param elementConfigurationPath path to the xml containing supported elements
     * @return panel showing configuration elements.
     */
    public static ConfigBuilderPanel createStructureCheckerPanel(String elementConfigurationPath)
            throws MarshalException, ValidationException, FileNotFoundException {
        return createStructureCheckerPanel(elementConfigurationPath, false);
    }

    /**
     * Returns a ConfigBuilderPanel for editing StructureChecker
     * configurations where the supported elements are specified
     * in the give resource file.
     * @param elementConfigurationPath path to the xml containing supported elements
     * @return panel showing configuration elements.
     */
    public static ConfigBuilderPanel createStructureCheckerPanel(String elementConfigurationPath, AlchemistProfile profile)
            throws ValidationException, FileNotFoundException, MarshalException {
        return createStructureCheckerPanel(elementConfigurationPath, profile, false);
    }

    /**
     * Returns a ConfigBuilderPanel for editing StructureChecker
     * configurations where the supported elements are specified
     * in the give resource file.
     * @param elementConfigurationPath path to the xml containing supported elements
     * @return panel showing configuration elements.
     */
    public static ConfigBuilderPanel createStructureCheckerPanel(String elementConfigurationPath, boolean fileOpenSaveSupport)
            throws ValidationException, FileNotFoundException, MarshalException {
        // A new profile is made per panel, so a remembered folder is not shared with other panels.
        return createStructureCheckerPanel(elementConfigurationPath, new AlchemistProfile(), fileOpenSaveSupport);
    }

    /**
     * Returns a ConfigBuilderPanel for editing StructureChecker
     * configurations where the supported elements are specified
     * in the give resource file.
     * @param elementConfigurationPath path to the xml containing supported elements
     * @return panel showing configuration elements.
     */
    public static ConfigBuilderPanel createStructureCheckerPanel(String elementConfigurationPath,
            AlchemistProfile alchemistProfile, boolean fileOpenSaveSupport)
            throws ValidationException, FileNotFoundException, MarshalException {
        // All StructureChecker panels built from a path are created by
        // StructureCheckerConfigBuilderAlchemist, with no elements excluded.
        return StructureCheckerConfigBuilderAlchemist.createStructureCheckerPanel(
            elementConfigurationPath, null, alchemistProfile, fileOpenSaveSupport);
    }

}
