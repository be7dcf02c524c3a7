/*
 * Runs a desktop window, built on MarvinBasedAlchemistApplication, that hosts one lazily created
 * MarkushViewerComponent and re-fires its property changes through the inherited notifier. Opening
 * a document reads every molecule from the file on a separate thread and hands the list to the
 * viewer. If reading fails, it shows an error dialog and an empty list. The is and toggle methods
 * pass display settings through to the viewer. main and launch build the window on the event
 * dispatch thread.
 */
package beldetia.alchemist.markushview;

import beldetia.alchemist.MarvinBasedAlchemistApplication;
import beldetia.alchemist.utils.AboutDialogFactory;
import beldetia.alchemist.utils.AlchemistErrorDialog;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistLaunchable;
import beldetia.formats.MolImporter;
import beldetia.jchem.version.VersionInfo;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

public final class MarkushViewAlchemist extends MarvinBasedAlchemistApplication
		implements AlchemistLaunchable {

	private MarkushViewerComponent markushViewerComponent = null;

	public MarkushViewAlchemist() {
		// The title combines the viewer name with the version constant.
		super("Markush Viewer - " + VersionInfo.JCHEM_VERSION,
				AlchemistIconFactory
						.getImage("/beldetia/alchemist/images/markushviewer48.png"));
		init();
	}

	public boolean isShowPath() {
		// The "path" setting is the visibility of the viewer's nesting view.
		return getMarkushViewerComponent().isNestingViewVisible();
	}

	public void setShowPath(boolean newValue) {
		getMarkushViewerComponent().setNestingViewVisible(newValue);
	}

	private void init() {
		// Menu and layout setup is deferred to the event dispatch thread, so it runs after the
		// constructor has returned.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				setDocumentPathInFrameTitle(true);
				setMenuResources("beldetia/alchemist/markushview/resources/menu.xml");
				getContentPane().setLayout(new BorderLayout());
				getContentPane().add(getMarkushViewerComponent());
				getApplicationFrame().setMinimumSize(new Dimension(250, 250));
			}
		});
	}

	/**
	 * Created on first use by any caller. The forwarding listener is registered only then, so it
	 * is never added twice. Synchronized, because the window setup on the event dispatch thread
	 * and a file read on its own thread may ask for it at once, and both must get the one viewer.
	 */
	private synchronized MarkushViewerComponent getMarkushViewerComponent() {
		if (this.markushViewerComponent == null) {
			this.markushViewerComponent = new MarkushViewerComponent();
			this.markushViewerComponent
					.addPropertyChangeListener(new PropertyChangeListener() {
						@Override
						public void propertyChange(PropertyChangeEvent evt) {
							// Re-fires each viewer event with the same name and values, so
							// listeners of the application see the viewer's changes.
							notifier.firePropertyChange(evt.getPropertyName(),
									evt.getOldValue(), evt.getNewValue());
						}
					});

		}
		return this.markushViewerComponent;
	}

	private static MarkushViewAlchemist createAndShowGUI() {
		setLookAndFeel();

		MarkushViewAlchemist app = new MarkushViewAlchemist();
		app.show();
		return app;
	}

	public void setMolecules(List<Molecule> moleculeList) {
		// Content is disabled while the viewer takes the new list and is enabled again afterwards.
		disableContent(true);
		getMarkushViewerComponent().setMolecules(moleculeList);
		enableContent();
	}

	@Override
	protected void helpActionHandler() {
		getMarkushViewerComponent().showHelp();
	}

	@Override
	protected void aboutActionHandler() {
		AboutDialogFactory.createAboutDialog("Markush Viewer",
				"/beldetia/alchemist/images/about/markushviewer-64.png",
				VersionInfo.JCHEM_VERSION).setVisible(true);
	}

	@Override
	protected void openDocumentActionHandler(final String path) {
		// The super call runs first, on the calling thread; the file is then read on its own
		// thread rather than the event dispatch thread.
		super.openDocumentActionHandler(path);
		Thread fileOpenThread = new Thread() {
			@Override
			public void run() {

				disableContent(true);

				List<Molecule> moleculeList = new ArrayList<Molecule>();

				MolImporter importer = null;
				try {
					importer = new MolImporter(path);
					Molecule molecule = importer.read();
					// read returns null at end of input, which ends the loop; molecules are kept
					// in file order.
					while (molecule != null) {
						moleculeList.add(molecule);

						molecule = importer.read();
					}

					setMolecules(moleculeList);
				} catch (IOException e) {
					// On a read failure the viewer is given an empty list before the error dialog,
					// so molecules from an earlier file are not left on show.
					setMolecules(new ArrayList<Molecule>());
					AlchemistErrorDialog.showError(getApplicationFrame(),
							"File import failed.", e);
				} finally {
					// Runs whether reading succeeded or failed, so content is enabled again even
					// after an error; a failure while closing is ignored.
					enableContent();
					if (importer != null) {
						try {
							importer.close();
						} catch (IOException e) {
						}
					}
				}

			}
		};
		// NORM_PRIORITY - 1 is 4 on the standard 1 to 10 scale.
		fileOpenThread.setPriority(Thread.NORM_PRIORITY - 1); // slightly lower
																// prio
		fileOpenThread.start();

	}

	public static void main(final String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				MarkushViewAlchemist app = createAndShowGUI();
				// Only the first argument is opened; any further ones are ignored.
				if (args.length > 0) {
					app.openDocumentActionHandler(args[0]);
				}
			}
		});
	}

	public void toggleNestingView() {
		// Toggles of this form read the current value and set its negation, so two calls restore
		// the original state.
		getMarkushViewerComponent().setNestingViewVisible(
				!getMarkushViewerComponent().isNestingViewVisible());
	}

	@Override
	public void launch() {
		// Starts with no arguments, so no document is opened.
		MarkushViewAlchemist.main(new String[0]);
	}

	public boolean isNodeLineVisible() {
		return getMarkushViewerComponent().isNodeLineVisible();
	}

	public boolean isStepLineVisible() {
		return getMarkushViewerComponent().isStepLineVisible();
	}

	public boolean isAlwaysShowScaffold() {
		return getMarkushViewerComponent().isAlwaysShowScaffold();
	}

	public boolean isAutosizeFragments() {
		return getMarkushViewerComponent().isAutosizeFragments();
	}

	public void toggleAlwaysShowScaffold() {
		getMarkushViewerComponent().setAlwaysShowScaffold(
				!getMarkushViewerComponent().isAlwaysShowScaffold());
	}

	public void toggleAutoSizeFragments() {
		getMarkushViewerComponent().setAutosizeFragments(
				!getMarkushViewerComponent().isAutosizeFragments());
	}

	public void toggleStepLinesVisible() {
		getMarkushViewerComponent().setStepLineVisible(
				!getMarkushViewerComponent().isStepLineVisible());
	}

	public void toggleMoleculesInTreeVisible() {
		getMarkushViewerComponent().setNodeMoleculeVisible(
				!getMarkushViewerComponent().isNodeMoleculeVisible());
	}

	public boolean isMoleculesInTreeVisible() {
		return getMarkushViewerComponent().isNodeMoleculeVisible();
	}

	public void toggleNodeLinesVisible() {
		getMarkushViewerComponent().setNodeLineVisible(
				!getMarkushViewerComponent().isNodeLineVisible());
	}

	public void collapseTree() {
		getMarkushViewerComponent().collapseTree();
	}

	public void expandTree() {
		getMarkushViewerComponent().expandTree();
	}

	public boolean isAtomPropertiesVisible() {
		return getMarkushViewerComponent().isAtomPropertiesVisible();
	}

	public boolean isLonePairsVisible() {
		return getMarkushViewerComponent().isLonePairsVisible();
	}

	public boolean isValanceErrorVisible() {
		return getMarkushViewerComponent().isValanceErrorVisible();
	}

	/**
	 * These toggles leave the flipping to the viewer itself, unlike the ones above, which read and
	 * negate the value here.
	 */
	public void toggleAtomPropertiesVisible() {
		getMarkushViewerComponent().toggleAtomPropertiesVisible();
	}

	public void toggleLonePairsVisible() {
		getMarkushViewerComponent().toggleLonePairsVisible();
	}

	public void toggleValanceErrorVisible() {
		getMarkushViewerComponent().toggleValanceErrorVisible();
	}

	public void toggleEZLabelsVisible() {
		getMarkushViewerComponent().toggleEZLabelsVisible();
	}

	public boolean isEZLabelsVisible() {
		return getMarkushViewerComponent().isEZLabelsVisible();
	}

	public void toggleRSLabelsVisible() {
		getMarkushViewerComponent().toggleRSLabelsVisible();
	}

	public boolean isRSLabelsVisible() {
		return getMarkushViewerComponent().isRSLabelsVisible();
	}

	public void setImpliciHVisible(
			MarkushViewerComponent.ImplicitHVisibilityType type) {
		// Passes the chosen implicit hydrogen mode to the viewer unchanged.
		getMarkushViewerComponent().setImpliciHVisible(type);
	}

	public boolean isImplicitHVisibilityEquals(
			MarkushViewerComponent.ImplicitHVisibilityType type) {
		return getMarkushViewerComponent().isImplicitHVisibilityEquals(type);
	}
}
