/*
 * Runs the connection flow. It asks for connection settings in ConnectionDialog and checks for the
 * property table, offering to create one if it is missing. If the table exists, it runs a
 * SwingWorker that goes through the pending table updates with the user's consent. go() writes
 * accepted settings back into the shared Properties and returns the handler, or null. UpdaterTask
 * takes UpdateInfo items from Updater one at a time, shows each in a Proceed/Skip dialog, and
 * performs the current update when confirmed. It disables the parent and changes its cursor by
 * firing property changes that it handles itself. After a connection is made, any failure closes
 * the handler and shows an error dialog.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.Updater;
import beldetia.jchem.file.ProgressWriter;
import beldetia.marvin.util.SwingUtil;
import beldetia.util.ConnectionHandler;

import java.awt.Component;
import java.awt.Cursor;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Connector {
    private static final Log log = LogFactory.getLog(Connector.class);
    /**
     * Shared with the caller: connect writes the accepted connection values here, and go
     * overwrites the property table entry when the user declines to create one.
     */
    private Properties settings;
    private final JFrame parent;
    private String propertyTableName;
    private static final String UPDATER_INFO = "Checking whether table update is necessary";
    
    /**
     * Creates a Connector. <tt>go</tt> can be called to set up the connection to
     * a compatible databse.
     * @see #go
     */
    public Connector(JFrame parent, Properties settings) {
        this.settings = settings;
        this.parent = parent;
    }
    
    /**
     * Loads defaults from settings into a fresh handler and shows ConnectionDialog. The dialog's
     * result replaces the handler, and null means the user gave no connection. Only a non-null
     * result is saved back to settings.
     */
    private ConnectionHandler connect() {
        ConnectionHandler conh = new ConnectionHandler();
        conh.loadValuesFromProperties(settings);
        ConnectionDialog cd = new ConnectionDialog(parent);
        cd.setData(conh);
        cd.setVisible(true);
        conh = cd.getData();
        if (conh != null) {
            conh.storeValuesToProperties(settings);
        }
        return conh;
    }

    private static class UpdaterTask extends SwingWorker<Void, Void> implements PropertyChangeListener {
        private final Component parent;
        private final Updater updater;
        /**
         * Taken once at construction so that "restore" returns the parent to the cursor it had
         * before the task. It falls back to DEFAULT_CURSOR when the parent is null or reading the
         * cursor throws.
         */
        private final int cursorType;

        UpdaterTask(Component parent, Updater updater) {
            this.parent = parent;
            this.updater = updater;
            Cursor cursor = null;
            try {
                // A null parent skips the call entirely and leaves cursor null.
                cursor = parent == null ? null : SwingUtil.invokeAndWait(new Callable<Cursor>() {
                    public Cursor call() {
                        return parent.getCursor();
                    }
                });
            } catch (Exception e) {
                log.trace(e);
                cursor = new Cursor(Cursor.DEFAULT_CURSOR);
            }
            cursorType = cursor == null ? Cursor.DEFAULT_CURSOR : cursor.getType();
            // The task listens to itself, so firePropertyChange calls made in doInBackground
            // become the enable/disable and cursor changes in propertyChange.
            addPropertyChangeListener(this);
        }

        // AWT Event Dispatch Thread
        public void propertyChange(PropertyChangeEvent evt) {
            String name = evt.getPropertyName();
            if (name.equals("parent")) {
                Object newValue = evt.getNewValue();
                if ("enable".equals(newValue)) {
                    log.debug("parent enable");
                    parent.setEnabled(true);
                } else if ("disable".equals(newValue)) {
                    log.debug("parent disable");
                    parent.setEnabled(false);
                }
            } else if (name.equals("cursor")) {
                Object newValue = evt.getNewValue();
                if ("wait".equals(newValue)) {
                    log.debug("wait cursor");
                    parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                } else {
                    log.debug("restore cursor");
                    parent.setCursor(new Cursor(cursorType));
                }
            }
        }

        @Override
        public Void doInBackground() throws Exception {
            // The disable event fires before the loop, and the matching enable fires in finally,
            // so the parent is re-enabled on an early return or an interruption too.
            if (parent != null) firePropertyChange("parent", null, "disable");
            try {
                Updater.UpdateInfo ui = null;
                // Ends when Updater has no more items, or when getNextUpdateInfo returns null
                // after showing an error.
                while ((ui = getNextUpdateInfo()) != null) {
                    log.debug("next ui: " + ui.processingMessage);
                    if (displayMessage(parent, ui)) {
                        log.debug("perform update");
                        performUpdate();
                    } else {
                        // Skipping a required operation stops the whole sequence; skipping an
                        // optional one moves on to the next item.
                        if (ui.isOperationRequired) {
                            return null;
                        }
                    }
                }
            } catch (InterruptedException e) {
                log.debug("INTERRUPTED");
            } finally {
                if (parent != null) firePropertyChange("parent", null, "enable");
            }
            return null;
        }

        @Override
        protected void done() {
            if (parent != null) {
                parent.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                parent.setEnabled(true);
            }
        }

        /**
         * Errors are shown in a dialog and turned into null so the loop stops; cancellation is
         * checked only after the call returns normally.
         */
        private Updater.UpdateInfo getNextUpdateInfo() throws InterruptedException {
            if (parent != null) firePropertyChange("cursor", null, "wait");
            ProgressWriter pr = new ProgressReporter(parent, UPDATER_INFO, "", true, 1, 1);
            Updater.UpdateInfo ui = null;
            boolean canceled = false;
            try {
                ui = updater.getNextUpdateInfo(pr);
                canceled = pr.isCanceled();
            } catch (SQLException e) {
                MessageDialog.showSQLMessage(parent, e);
                return null;
            } catch (Throwable ex) {
                MessageDialog.showErrorMessage(parent, ex);
                return null;
            } finally {
                // The cursor is restored and the progress writer closed before any
                // InterruptedException is thrown below.
                if (parent != null) firePropertyChange("cursor", null, "restore");
                pr.close();
            }
            if (canceled) {
                throw new InterruptedException();
            } else {
                return ui;
            }
        }

        /**
         * Errors are shown but not rethrown, so the loop goes on to the next item. Only a cancel
         * ends it, by throwing InterruptedException.
         */
        private void performUpdate() throws InterruptedException {
            if (parent != null) firePropertyChange("cursor", null, "wait");
            ProgressWriter pr = new ProgressReporter(parent, "", "", true, 1, 1);
            boolean canceled = false;
            try {
                String message = updater.performCurrentUpdate(pr);
                canceled = pr.isCanceled();
                // A null message means the update has nothing to report, so no dialog is shown.
                if (message != null) {
                    MessageDialog.showMessage(parent, message);
                }
            } catch (SQLException e) {
                MessageDialog.showSQLMessage(parent, e);
            } catch (Throwable ex) {
                MessageDialog.showErrorMessage(parent, ex);
            } finally {
                if (parent != null) firePropertyChange("cursor", null, "restore");
                pr.close();
            }
            if (canceled) {
                throw new InterruptedException();
            }
        }
    }

    /**
     * Starts the connection process.
     * @return the connection (handler), or <tt>null</tt> if the connection
     * could not be established for some reason
     */
    public ConnectionHandler go() {
        try {
            final ConnectionHandler conh = SwingUtil.invokeAndWait(new Callable<ConnectionHandler>() {
                public ConnectionHandler call() {
                    return Connector.this.connect();
                }
            });
            // A null handler means the dialog gave no connection; the caller gets null with no
            // error dialog.
            if (conh == null) {
                return null;
            }
            // A handler without a live connection also returns null silently.
            if (conh.getConnection() == null) {
                return null;
            }
            try {
            if (!DatabaseProperties.propertyTableExists(conh)) {
                boolean createNewEnvironment = SwingUtil.invokeAndWait(new Callable<Boolean>() {
                    public Boolean call() {
                        return getNewEnvironmentConfirmation(parent, conh);
                    }
                });
                if (createNewEnvironment) {
                    DatabaseProperties.createPropertyTable(conh);
                    showNewEnvironmentCreatedMessage(parent, conh);
                    return conh;
                } else {
                    // On decline the handler is closed and the settings point at the named
                    // property table. go() then runs again, reloading those settings into the
                    // connection dialog.
                    conh.close();
                    settings.setProperty("connection.propertyTable", "JChemProperties");
                    return go();
                }
            }
            Updater ud = new Updater(conh);
            UpdaterTask task = new UpdaterTask(parent, ud);
            // execute starts the worker, and get blocks this thread until doInBackground ends.
            task.execute();
            try {
                task.get();
                return conh;
            } catch (InterruptedException e) {
                // If the wait is interrupted, the connection is still returned.
                return conh;
            } catch (ExecutionException e) {
                // The worker's own exception is unwrapped so the catch below closes the connection
                // and the outer catches show it.
                throw e.getCause();
            }
            } catch (Throwable t) {
                // Any failure after a connection exists closes it before rethrowing to the outer
                // catches, which show a dialog and return null.
                conh.close();
                throw t;
            }
        } catch (SQLException ex) {
            MessageDialog.showSQLMessage(parent, ex);
        } catch (InvocationTargetException ex) {
            // Shows the underlying cause rather than the wrapper.
            MessageDialog.showErrorMessage(parent, ex.getCause());
        } catch (Throwable ex) {
            MessageDialog.showErrorMessage(parent, ex);
        }
        return null;
    }

    private static boolean getNewEnvironmentConfirmation(Component parent, ConnectionHandler conh) {
        return JOptionPane.showConfirmDialog(parent,
                "Are you sure that you want to create property table " +
                    conh.getPropertyTable() + "?\n" +
                "This means creating a new JChem environment.",
                "",
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }

    private static void showNewEnvironmentCreatedMessage(Component parent, ConnectionHandler conh) {
        MessageDialog.showMessage(parent, 
                "Table " + conh.getPropertyTable() + " has been created.\n" + 
                "It will store information on tables containing structures.\n" +
                "If necessary, please grant read/write access rights on\n" + 
                "this table to users\n");
    }

    private static boolean displayMessage(Component parent, Updater.UpdateInfo ui) throws Exception {
        // Builds an HTML list of the entities, capped at 20. With 25 names, items 0 to 19 are
        // added, then at x == 19 the "too many" line is added and the loop breaks. With exactly 20
        // names all are shown and no note is added.
        String[] oldTables = ui.entityList;
        String names = "";
        if (oldTables != null && oldTables.length > 0) {
            names += "<ul>";
            for (int x = 0; x < oldTables.length; x++) {
                names += "<li>" + oldTables[x] + "</li>";
                if (x == 19 && oldTables.length > 20) {
                    names += "<li>... too many objects to display ...</li>";
                    break;
                }
            }
            names += "</ul>";
        }
        String text = ui.message;
        // A message with exactly three blank-line-separated parts gets its middle part bolded. For
        // example, "A\n\nB\n\nC" becomes "A<p><b>B</b><p>C". Any other count is left as is, and
        // the remaining newlines become <br>.
        String[] parts = text.split("\n\n");
        if (parts.length == 3) {
            text = parts[0] + "<p><b>" + parts[1] + "</b><p>" + parts[2];
        }
        text = text.replaceAll("\n", "<br>");
        if (names.length() > 0) text += "<p>Object list:" + names;
        String content = "<html><body>" + text + "</body></html>";
        String processingMessage = ui.processingMessage;
        return getProceedUpdateConfirmation(parent, content, processingMessage);
    }

    private static boolean getProceedUpdateConfirmation(Component parent, String content, String processingMessage) {
        JComponent textComponent = SwingUtil.createMessagePane(content);
        String[] options = new String[]{"Proceed", "Skip"};
        // "Proceed" at index 0 returns 0, which equals OK_OPTION, so only it counts as consent.
        // "Skip" returns 1 and closing the dialog returns -1, and both count as a refusal.
        return JOptionPane.showOptionDialog(parent, textComponent,
                (processingMessage + "?"), JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, options, options[0]) == JOptionPane.OK_OPTION;
    }
}
