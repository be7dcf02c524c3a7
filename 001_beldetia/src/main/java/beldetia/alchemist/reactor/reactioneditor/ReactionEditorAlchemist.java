/*
 * Opens the Reaction Editor as a Swing frame whose whole content is one ReactionEditorPanel. The
 * panel reads the shared application state when the frame is built and writes back into it when
 * the frame closes. Both `main` and `launch` create a new instance on the event-dispatch thread
 * through `createAndShowGUI`. The panel's file-changed property event updates the frame title.
 * Persistent properties go to a per-user dot file.
 */
package beldetia.alchemist.reactor.reactioneditor;

import beldetia.alchemist.AlchemistApplication;
import beldetia.alchemist.MarvinBasedAlchemistApplication;
import beldetia.alchemist.utils.AlchemistErrorDialog;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistLaunchable;
import beldetia.jchem.version.VersionInfo;
import beldetia.util.DotfileUtil;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

/**
 * Reaction editor Alchemist.
 *
 */
public class ReactionEditorAlchemist extends AlchemistApplication
                                     implements AlchemistLaunchable,
                                                PropertyChangeListener {
    /**
     * Also used as the prefix of the frame title whenever the editor reports a file change.
     */
    private static final String APP_TITLE = "Reaction Editor " + VersionInfo.JCHEM_VERSION;
    private static final String PERSISTENT_PROPERTY_PATH = "/alchemist/.reactioneditor";
    /**
     * Assigned by `initialize`, which the constructor calls, so it is non-null by the time
     * `frameClosing` or any event handler runs.
     */
    private ReactionEditorPanel editor = null;

    // constructor ------------------------------------------------------------

    public ReactionEditorAlchemist() {
        super(APP_TITLE, AlchemistIconFactory.getImage("/beldetia/alchemist/images/reactor.png"));
        initialize();
    }

    // init -------------------------------------------------------------------

    private void initialize() {
        editor = new ReactionEditorPanel(this);
        // The editor reads its previous state before it is placed in the content pane. The
        // matching `leavePage` call is in `frameClosing`.
        editor.enterPage(getApplicationState());
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(editor, BorderLayout.CENTER);
    }

    // events -----------------------------------------------------------------

    protected boolean frameClosing() {
        // The editor writes into the application state before the superclass handles the close, so
        // that state already holds the editor's data when `super.frameClosing` runs.
        editor.leavePage(getApplicationState());
        return super.frameClosing();
    }

    // main -------------------------------------------------------------------

    public static void createAndShowGUI() {
        MarvinBasedAlchemistApplication.setLookAndFeel();
        try {
            // A failure while building the frame or the editor is shown in an error dialog instead
            // of escaping from the event-dispatch task.
            ReactionEditorAlchemist rea = new ReactionEditorAlchemist();
            rea.show();
        } catch (Exception e) {
            AlchemistErrorDialog.showError(e);
        }
    }

    public static void main(String[] args) {
        // Swing components must be created on the event-dispatch thread, so `createAndShowGUI` is
        // queued there rather than called directly.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createAndShowGUI();
            }
        });
    }

    //** AlchemistApplication ******************************************************

    protected String getPropertyFilePath() {
        // Base-class hook that names the file for persistent properties, as the absolute path of
        // the dot file for `PERSISTENT_PROPERTY_PATH`.
        return DotfileUtil.getDotFile(PERSISTENT_PROPERTY_PATH).getAbsolutePath();
    }

    //** AlchemistLaunchable *******************************************************

    public void launch() {
        // Builds and shows a separate new frame, the same way as `main`, rather than showing this
        // instance.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createAndShowGUI();
            }
        });
    }

    /**
     * Only `ReactionEditorPanel_FileChanged` is handled. A new value of `mol.rxn` gives the title
     * `APP_TITLE + " - mol.rxn"`.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if(evt.getPropertyName().equals("ReactionEditorPanel_FileChanged")) {
            getApplicationFrame().setTitle(APP_TITLE + " - " + evt.getNewValue());
        }
    }
}
