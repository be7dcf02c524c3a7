package beldetia.alchemist;

import beldetia.alchemist.utils.AlchemistBrowserLauncher;
import beldetia.alchemist.utils.AlchemistErrorDialog;
import beldetia.alchemist.utils.AlchemistState;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Controls a wizard: its pages, the shared state and the Back, Next, Finish, Cancel, Done and
 * Help actions. Next is offered while the current page is correct; on the page before the last
 * one Finish takes its place, which shows the last page and calls {@link #finishPressed()}.
 */
public abstract class AlchemistController implements PropertyChangeListener {

    /** The wizard window. */
    protected Alchemist alchemist = null;
    /** The properties the pages share. */
    protected final AlchemistState state = new AlchemistState();

    private final String title;
    private final Image image;
    private final List<String> pageTitles = new ArrayList<String>();
    private final List<AlchemistPage> pages = new ArrayList<AlchemistPage>();
    private int currentPage = -1;
    private boolean propertiesInitialized = false;

    /** Goes to the previous page. */
    protected final Action BACK_ACTION = new AbstractAction("< Back") {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
            showPage(currentPage - 1);
        }
    };

    /** Goes to the next page. */
    protected final Action NEXT_ACTION = new AbstractAction("Next >") {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
            if (getCurrentPage().isCorrect()) {
                showPage(currentPage + 1);
            }
        }
    };

    /** Shows the last page and starts the job. */
    protected final Action FINISH_ACTION = new AbstractAction("Finish") {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
            if (!getCurrentPage().isCorrect()) {
                return;
            }
            showPage(pages.size() - 1);
            FINISH_ACTION.setEnabled(false);
            BACK_ACTION.setEnabled(false);
            CANCEL_ACTION.setEnabled(false);
            finishPressed();
        }
    };

    /** Closes the wizard without running the job. */
    protected final Action CANCEL_ACTION = new AbstractAction("Cancel") {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
            if (getCurrentPage() != null) {
                getCurrentPage().performLeavePage();
            }
            cancelPressed();
            close();
        }
    };

    /** Closes the wizard after the job. */
    protected final Action DONE_ACTION = new AbstractAction("Done") {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
            if (getCurrentPage() != null) {
                getCurrentPage().leavePage(state);
            }
            saveProperties();
            close();
        }
    };

    /** Shows the help page in a browser. */
    protected final Action HELP_ACTION = new AbstractAction("Help") {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
            try {
                AlchemistBrowserLauncher.launchBrowser(getHelpURL());
            } catch (Exception ex) {
                AlchemistErrorDialog.showError("Cannot open help page", ex);
            }
        }
    };

    public AlchemistController(String title, Image image) {
        this.title = title;
        this.image = image;
        DONE_ACTION.setEnabled(false);
    }

    /**
     * Reads the persistent properties of the wizard.
     */
    protected void initializeProperties() {
        propertiesInitialized = true;
        File file = getPropertiesFile();
        if (file != null) {
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            state.load(file);
        }
    }

    /**
     * Saves the persistent properties of the wizard.
     */
    protected void saveProperties() {
        File file = getPropertiesFile();
        if (file != null) {
            try {
                state.save(file);
            } catch (IOException e) {
                // the settings of this run are not kept
            }
        }
    }

    /**
     * Adds a page; the pages are shown in the order they are added.
     */
    protected void addPage(String pageTitle, AlchemistPage page) {
        pageTitles.add(pageTitle);
        pages.add(page);
        page.getNotifier().addPropertyChangeListener(this);
    }

    /**
     * Creates the wizard window if the subclass has not, and shows the first page.
     */
    protected void initAlchemist() {
        if (!propertiesInitialized) {
            initializeProperties();
        }
        if (alchemist == null) {
            alchemist = new Alchemist(title, image, this);
        }
        alchemist.setPages(pageTitles, pages);
        showPage(0);
    }

    /**
     * Leaves the current page and shows another.
     */
    protected void showPage(int index) {
        if (index < 0 || index >= pages.size()) {
            return;
        }
        if (currentPage >= 0 && currentPage != index) {
            getCurrentPage().leavePage(state);
        }
        currentPage = index;
        if (index == pages.size() - 1) {
            DONE_ACTION.setEnabled(false);
        }
        getCurrentPage().enterPage(state);
        alchemist.showPage(index);
        updateActions();
    }

    /**
     * Enables the navigation actions for the current page.
     */
    protected void updateActions() {
        boolean last = currentPage == pages.size() - 1;
        boolean beforeLast = currentPage == pages.size() - 2;
        boolean correct = getCurrentPage() != null && getCurrentPage().isCorrect();
        BACK_ACTION.setEnabled(currentPage > 0 && !last);
        NEXT_ACTION.setEnabled(!last && !beforeLast && correct);
        FINISH_ACTION.setEnabled(beforeLast && correct);
        CANCEL_ACTION.setEnabled(!last);
        if (!last) {
            DONE_ACTION.setEnabled(false);
        }
        if (alchemist != null) {
            alchemist.setFinishVisible(beforeLast || last);
        }
    }

    /**
     * @return the page shown, or null before the first one
     */
    protected AlchemistPage getCurrentPage() {
        return currentPage < 0 ? null : pages.get(currentPage);
    }

    /**
     * Any change of a page may change its correctness.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if (getCurrentPage() != null && currentPage < pages.size() - 1) {
            updateActions();
        }
    }

    private void close() {
        if (alchemist != null) {
            alchemist.close();
        }
    }

    /**
     * @return the wizard window
     */
    public Alchemist getAlchemist() {
        return alchemist;
    }

    /**
     * @return the shared state of the pages
     */
    public AlchemistState getState() {
        return state;
    }

    /**
     * Called when Cancel closes the wizard.
     */
    protected void cancelPressed() {
    }

    /**
     * Called when Finish shows the last page; starts the job.
     */
    protected abstract void finishPressed();

    /**
     * Called after the licenses were changed.
     */
    protected void licenseManagerInvoked() {
    }

    /**
     * @return the file of the persistent properties
     */
    public abstract File getPropertiesFile();

    /**
     * @return the URL of the help page
     */
    public abstract String getHelpURL();

    /**
     * @return the actions of the wizard buttons, in order
     */
    Action[] getNavigationActions() {
        return new Action[] {HELP_ACTION, BACK_ACTION, NEXT_ACTION, FINISH_ACTION, CANCEL_ACTION, DONE_ACTION};
    }
}
