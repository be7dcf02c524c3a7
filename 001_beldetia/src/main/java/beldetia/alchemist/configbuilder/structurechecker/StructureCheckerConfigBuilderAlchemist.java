/*
 * Swing application for choosing structure checkers from a name-sorted list, arranging them into
 * an ordered checking queue, and loading or saving that queue as an XML configuration. The static
 * createStructureCheckerPanel builds the panel. It asks a StructureCheckerFactory for the
 * available checkers, sorts them, and wraps each one according to whether it is a
 * SubstructureChecker. It can also attach its own open and save actions. The application instance
 * builds that panel lazily with those actions switched off and uses the frame's open, save and
 * exit handlers instead. Load and save run on background threads that disable the content until
 * they finish, and the profile read at start-up is written back on exit.
 */
package beldetia.alchemist.configbuilder.structurechecker;

import beldetia.alchemist.AlchemistProfile;
import beldetia.alchemist.MarvinBasedAlchemistApplication;
import beldetia.alchemist.configbuilder.ConfigBuilderPanel;
import beldetia.alchemist.configbuilder.ConfigurationReader;
import beldetia.alchemist.configbuilder.ConfigurationWriter;
import beldetia.alchemist.configbuilder.structurechecker.configelements.StructureCheckerWrapper;
import beldetia.alchemist.configbuilder.structurechecker.configelements.SubstructureCheckerWrapper;
import beldetia.alchemist.utils.AboutDialogFactory;
import beldetia.alchemist.utils.AlchemistErrorDialog;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistLaunchable;
import beldetia.alchemist.utils.filefilters.XMLFileFilter;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerFactory;
import beldetia.checkers.SubstructureChecker;
import beldetia.marvin.version.VersionInfo;
import beldetia.util.DotfileUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

/**
 * GUI tool for structure checkers: configure, order and save as file
 */
public class StructureCheckerConfigBuilderAlchemist extends MarvinBasedAlchemistApplication implements AlchemistLaunchable {

	public static final String DEFAULT_STRUCTURECHECKER_ELEMENT_CONFIGURATION_PATH = "/beldetia/checkers/resource/defaultcheckerconfig.xml";
	/**
	 * Profile key for the folder the panel's own file chooser last opened from. It is read when
	 * the panel is built and updated only by the open action, never by the save action.
	 */
	private static final String PROPERTY_KEY_LAST_CONFIGBUILDER_FOLDER = "LastUsedConfibuilderDir";
	private static final String APPLICATION_TITLE = "Structure Checker Editor " + VersionInfo.MARVIN_VERSION;
	private static final String SAVE_FILE_CHOOSER_TITLE = "Save Structure Checker Configuration File";
	private static final String OPEN_FILE_CHOOSER_TITLE = "Open Structure Checker Configuration File";
	/**
	 * One shared array is returned as both the open and the save filters.
	 */
	private static final FileFilter[] FILE_FILTERS = { new XMLFileFilter() };
	private static final String MENU_CONFIGURATION_PATH = "beldetia/alchemist/configbuilder/structurechecker/StructureCheckerConfigBuilderAlchemistMenuConfiguration.xml";

	/**
	 * Resolved once when the class loads. getConfigBuilderPanel reads the profile from this path
	 * and exitProgramActionHandler writes it back.
	 */
	private static final String DEFAULT_PROFILE_PATH = DotfileUtil.getDotFile("/alchemist/structurechecker_configbuilder.profile").getAbsolutePath();
	private static final String DEFAULT_PROPERTIES_PATH = DotfileUtil.getDotFile("/alchemist/structurechecker_configbuilder_properties.xml").getAbsolutePath();
	
	/**
	 * Built lazily by getConfigBuilderPanel. It stays null if building fails, which is why the
	 * exit and license handlers check for null.
	 */
	private ConfigBuilderPanel configBuilderPanel = null;
	private JToolBar toolBar = null;
	private static final String MAIN_TOOLBAR_ID = "mainToolBar";

	/**
	 * Method to create a ConfigBuilderPanel with a list of {@link StructureChecker}s
	 * @param elementConfigurationPath
	 * @param excludedElements
	 * @param profile profile object
	 * @param fileOpenSaveSupport
	 * @return
	 * @throws MarshalException
	 * @throws ValidationException
	 * @throws FileNotFoundException
	 */
	public static ConfigBuilderPanel createStructureCheckerPanel(
			String elementConfigurationPath, String[] excludedElements,
			AlchemistProfile profile, boolean fileOpenSaveSupport
		) throws MarshalException, ValidationException, FileNotFoundException {

		// Delegates using the absolute path of the "userdefinedcheckers.xml" dotfile as the
		// external configuration path.
		return createStructureCheckerPanel(elementConfigurationPath, DotfileUtil.getDotFile("userdefinedcheckers.xml").getAbsolutePath(), excludedElements, profile, fileOpenSaveSupport);
	}
	
	/**
	 * Method to create a ConfigBuilderPanel with a list of {@link StructureChecker}s
	 * @param elementConfigurationPath
	 * @param externalConfigurationPath
	 * @param excludedElements
	 * @param profile profile object
	 * @param fileOpenSaveSupport
	 * @return
	 * @throws MarshalException
	 * @throws ValidationException
	 * @throws FileNotFoundException
	 */
	public static ConfigBuilderPanel createStructureCheckerPanel(
			final String elementConfigurationPath, final String externalConfigurationPath, final String[] excludedElements,
			AlchemistProfile profile, boolean fileOpenSaveSupport
	) throws MarshalException, ValidationException, FileNotFoundException {
		// The cast makes the null argument select the String-typed constructor overload.
		final ConfigBuilderPanel panel = new ConfigBuilderPanel((String) null, profile);
		final StructureCheckerFactory factory = new StructureCheckerFactory(elementConfigurationPath, externalConfigurationPath);
		List<StructureChecker> checkers = factory.getAvailableCheckers();
		Collections.sort(checkers, new Comparator<StructureChecker>() {

			@Override
			public int compare(StructureChecker o1, StructureChecker o2) {
				// Orders by descriptor name with String.compareTo, which is case-sensitive, so
				// "Zinc" sorts before "aromatic". The panel therefore lists checkers in that
				// order.
				return o1.getDescriptor().getName().compareTo(o2.getDescriptor().getName());
			}
			
		});
		
		for (StructureChecker checker : checkers) {
			StructureCheckerWrapper wrapper = null;
			String editorClassName = null;
			// The runtime type picks both the wrapper and the editor. Editors are named by fully
			// qualified class-name strings, so renaming those editor classes means updating these
			// strings.
			if (checker instanceof SubstructureChecker) {
				wrapper = new SubstructureCheckerWrapper();
				editorClassName = "beldetia.alchemist.configbuilder.structurechecker.editors.SubstructureCheckerWrapperEditor";
			} else {
				wrapper = new StructureCheckerWrapper();
				editorClassName = "beldetia.alchemist.configbuilder.structurechecker.editors.StructureCheckerWrapperEditor";
			}
			wrapper.setItem(checker);
			panel.addConfigElement(wrapper, editorClassName);
		}

		panel.setDefaultHelpText("Select a checker from the list on the left, and press 'Add >' button to append it "
				+ "to the checking queue on the right. You can change the order of checkers with the up and down "
				+ "arrow buttons on the right side. The current configuration can be saved for future use.\n\n"
				+ "Some checkers have options that can be set if you select the corresponding checkers in the "
				+ "checking queue on the right. You can also select what action to perform in case of an issue. "
				+ "Automatic fixers are provided for many cases, but manual modification is available as an option "
				+ "as well.");
		// Exclusion runs after every checker has been added. A null array removes nothing.
		if (excludedElements != null) {
			panel.removeConfigElements(excludedElements);
		}
		
		// When this is false, no chooser or actions are created and the file-support flag is left
		// untouched here.
		if (fileOpenSaveSupport) {
			Action openFileAction;
			Action saveFileAction;

			// Any exception while setting up the chooser or actions, including a null profile
			// failing at profile.get, switches file support off instead of propagating, and the
			// panel is still returned.
			try {
				final AlchemistFileChooser fileChooser = new AlchemistFileChooser();

				String lastPath = (String) profile.get(PROPERTY_KEY_LAST_CONFIGBUILDER_FOLDER);
				if (lastPath != null) {
					File file = new File(lastPath);
					// A stored folder is restored only if it is readable, so a deleted folder
					// leaves the chooser's default directory.
					if (file.canRead()) {
						fileChooser.setCurrentDirectory(file);
					}
				}
				fileChooser.setFileFilter(new XMLFileFilter());
				fileChooser.setMultiSelectionEnabled(false);
					
				// Define actions
				openFileAction = new AbstractAction() {

					private static final long serialVersionUID = 3217071483141808308L;

					@Override
					public void actionPerformed(ActionEvent e) {
						// Both actions share one chooser, so each sets its own title, and the
						// directory last browsed carries over between open and save.
						fileChooser.setDialogTitle("Open Structure Checker configuration file");
						if (fileChooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
							// The folder is stored before the file is read, so it is remembered
							// even if reading fails.
							profile.put(
								PROPERTY_KEY_LAST_CONFIGBUILDER_FOLDER,
								fileChooser.getCurrentDirectory().getAbsolutePath()
							);
							try {
								// Only FileNotFoundException is handled here. Other exceptions
								// from readConfiguration propagate out of actionPerformed.
								panel.readConfiguration(new StructureCheckerConfigurationReader(new FileInputStream(fileChooser.getSelectedFile())));
							} catch (FileNotFoundException e1) {
								AlchemistErrorDialog.showError("Could not open file", e1);
							}
						}
					}
				};
				
				saveFileAction = new AbstractAction() {
					
					private static final long serialVersionUID = 3014835676759109925L;

					@Override
					public void actionPerformed(ActionEvent e) {
						fileChooser.setDialogTitle("Save Structure Checker configuration");
						if (fileChooser.showSaveDialog(panel) == JFileChooser.APPROVE_OPTION) {
							try {
								// Creating the FileOutputStream creates or truncates the chosen
								// file. The IOException catch covers both a failed open
								// (FileNotFoundException is an IOException) and a failed write.
								panel.writeConfiguration(new StructureCheckerConfigurationWriter(new FileOutputStream(fileChooser.getSelectedFile())));
							} catch (IOException e1) {
								AlchemistErrorDialog.showError("Could not save file", e1);
							}
						}
					}
				};
				
				openFileAction.putValue(Action.SHORT_DESCRIPTION, "Open configuration file");
				openFileAction.putValue(Action.SMALL_ICON, AlchemistIconFactory
					.getIcon("/beldetia/alchemist/images/toolbar/opendocument.gif"));
				saveFileAction.putValue(Action.SHORT_DESCRIPTION, "Save configuration file");
				saveFileAction.putValue(Action.SMALL_ICON, AlchemistIconFactory
					.getIcon("/beldetia/alchemist/images/toolbar/savedocument.gif"));
				
				// enable file support
				panel.setOpenFileAction(openFileAction);
				panel.setSaveFileAction(saveFileAction);
				// File support is enabled only after both actions are installed.
				panel.setFileSupportEnabled(true);
			} catch (Exception e) {
				panel.setFileSupportEnabled(false);
			}
		}
		return panel;
	}
	
	public StructureCheckerConfigBuilderAlchemist(){
		super(APPLICATION_TITLE, AlchemistIconFactory.getImage("/beldetia/alchemist/images/structurechecker.png"));
		initialize();
	}

	private void initialize() {
		// The menu resources are set before the toolbar is fetched by its id in getToolBar.
		setDocumentPathInFrameTitle(true);
		this.setMenuResources(MENU_CONFIGURATION_PATH);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(this.getConfigBuilderPanel(), BorderLayout.CENTER);
		getContentPane().add(this.getToolBar(), BorderLayout.NORTH);
	}
	private JToolBar getToolBar(){
		// Built once on first use and made non-floatable.
		if(this.toolBar == null){
			this.toolBar = getToolbar(MAIN_TOOLBAR_ID);
			this.toolBar.setFloatable(false);
		}
		return this.toolBar;
	}
	/**
	 * Returns JComponent so that a blank JPanel can stand in when building fails. That placeholder
	 * is not cached, so the field stays null.
	 */
	private JComponent getConfigBuilderPanel() {
		if (this.configBuilderPanel == null) {
			try {
				AlchemistProfile profile = new AlchemistProfile();
				try {
					// A missing or unreadable profile file leaves the profile empty, because
					// FileNotFoundException is an IOException and is swallowed below.
					FileInputStream inputStream = new FileInputStream(DEFAULT_PROFILE_PATH);
					try {
						profile.read(inputStream);
					} finally {
						inputStream.close();
					}
				} catch (IOException ex) {
				}
				// Uses the four-argument overload, so the user-defined checker dotfile is
				// included. Panel file support is off because the frame's own menu handlers open
				// and save documents.
				this.configBuilderPanel = createStructureCheckerPanel(
					DEFAULT_STRUCTURECHECKER_ELEMENT_CONFIGURATION_PATH,
					null, profile, false
				);
				this.configBuilderPanel.setProfile(profile);
				this.configBuilderPanel.setFileSupportEnabled(false);
			} catch (MarshalException e) {
				e.printStackTrace();
			} catch (ValidationException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if (this.configBuilderPanel == null) {
				return new JPanel();
			}
		}
		return this.configBuilderPanel;
	}
	
	/**
	 * Must run on the event dispatch thread, which is why both main and launch schedule it with
	 * invokeLater. Any failure while building the frame is reported in an error dialog.
	 */
	protected static void createAndShowGUI() {
		try {
			setLookAndFeel();
			StructureCheckerConfigBuilderAlchemist configBuilder = new StructureCheckerConfigBuilderAlchemist();
			configBuilder.show();
		} catch (Exception ex) {
			AlchemistErrorDialog.showError(ex);
		}
	}
	
	/**
	 * main method to activate with command line
	 * 
	 * @param args command line parameters
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI();
			}
		});
	}

	@Override
	protected Dimension getDefaultWindowSize() {
		return new Dimension(800, 600);
	}

	@Override
	protected String getOpenFileChooserTitle() {
		return OPEN_FILE_CHOOSER_TITLE;
	}

	@Override
	protected String getSaveFileChooserTitle() {
		return SAVE_FILE_CHOOSER_TITLE;
	}

	@Override
	protected FileFilter[] getOpenFileFilters() {
		return FILE_FILTERS;
	}

	@Override
	protected FileFilter[] getSaveFileFilters() {
		return FILE_FILTERS;
	}

	@Override
	protected String getPropertyFilePath() {
		return DEFAULT_PROPERTIES_PATH;
	}
	
	@Override
	protected void newDocumentActionHandler() {		
		super.newDocumentActionHandler();
		// The panel's queue is cleared after the base handler has run.
		this.configBuilderPanel.clear();
	}
	
	@Override
	protected void openDocumentActionHandler(final String path) {
		// Reading runs on a separate thread between disableContent and enableContent. Every
		// Exception is caught, so content is re-enabled after both success and failure.
		Thread loadThread = new Thread(new Runnable() {
			public void run() {
				disableContent(true);
				try {
					ConfigurationReader reader = new StructureCheckerConfigurationReader(new FileInputStream(path));
					configBuilderPanel.readConfiguration(reader);
					// The base handler is called only after the configuration has been read
					// without error.
					StructureCheckerConfigBuilderAlchemist.super.openDocumentActionHandler(path);
				} catch (FileNotFoundException e) {
					showError("File not found: " + path, e);
				} catch (Exception e) {
					showError("Problem occured while opening file: " + path, e);
				}
				enableContent();
			}
		});
		// One step below normal priority, so the event dispatch thread is favoured over the load.
		loadThread.setPriority(Thread.NORM_PRIORITY - 1);
		loadThread.start();
	}

	@Override
	protected void saveDocumentActionHandler() {
		super.saveDocumentActionHandler();
	
		// Nothing is written if the base handler leaves no document path.
		if(getDocumentPath() != null){
			Thread saveThread = new Thread(new Runnable() {
				public void run() {
					disableContent(true);
					try {
						// getDocumentPath is read again inside the thread when it runs, not
						// captured beforehand.
						ConfigurationWriter writer = new StructureCheckerConfigurationWriter(new FileOutputStream(getDocumentPath()));
						configBuilderPanel.writeConfiguration(writer);
					} catch (IOException e) {
						showError("Can not write file: " + getDocumentPath(), e);
					} catch (Exception e) {
						showError("Problem occured while saving file: " + getDocumentPath(), e);
					}
					enableContent();
				}
			});
			saveThread.setPriority(Thread.NORM_PRIORITY - 1);
			saveThread.start();
		}		
	}

	@Override
	protected void exitProgramActionHandler() {
		if (this.configBuilderPanel != null) {
			// The panel's current state is copied into the profile before it is written. Write
			// failures are ignored, and the exit continues regardless.
			this.configBuilderPanel.updateProfile();
			try {
				FileOutputStream outputStream = new FileOutputStream(DEFAULT_PROFILE_PATH);
				try {
					this.configBuilderPanel.getProfile().write(outputStream);
				} finally {
					outputStream.close();
				}
			} catch (IOException ex) {
			}
		}
		super.exitProgramActionHandler();
	}

	@Override
	public void launch() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI();
			}
		});
	}

	@Override
	protected void licenseManagerClosed() {
		super.licenseManagerClosed();
		if (this.configBuilderPanel != null) {
			// Licenses are refreshed after the base handler, and only if the panel was built.
			this.configBuilderPanel.refreshLicenses();
		}
	}

	@Override
	protected void aboutActionHandler() {
		AboutDialogFactory.createAboutDialog("Structure Checker Editor", "/beldetia/alchemist/images/about/standardizer-64.png").setVisible(true);
	}

}
