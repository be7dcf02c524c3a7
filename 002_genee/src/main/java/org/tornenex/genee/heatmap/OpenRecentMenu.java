/*
 * Keeps a shared list of recently opened files, stored in user Preferences under "open.recent" as
 * a ';'-separated string, and shows it as a submenu. At class load a separate thread fills the
 * in-memory list from the preferences. updateRecentFilesList rewrites both the stored string and
 * the list. The menu is rebuilt from a snapshot each time it opens. All reads and writes of the
 * list hold the OpenRecentMenu.class monitor.
 */
package org.tornenex.genee.heatmap;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JSeparator;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.OpenFileListener;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.TrackerUtil;

/**
 * Creates a menu that shows recently opened files
 */
public class OpenRecentMenu extends JMenu implements MenuListener {
    public static final String OPEN_RECENT = "open.recent";
    private static Preferences prefs = Preferences.userNodeForPackage(OpenRecentMenu.class);
    /**
     * Guarded by the class monitor. It is sorted by file name, ignoring case, not by recency.
     */
    private static List<File> recentFiles = new ArrayList<File>();

    static {
        // fetch recent files in a background thread
        new Thread() {
            @Override
            public void run() {
                fetchFromPrefs();
            }
        }.start();
    }

    public OpenRecentMenu() {
        super("Open Recent");
        addMenuListener(this);
    }

    @Override
    public void menuCanceled(MenuEvent e) {
    }

    @Override
    public void menuDeselected(MenuEvent e) {
    }

    @Override
    public void menuSelected(final MenuEvent event) {
        // Rebuilding on every open picks up files added since the menu was last shown.
        rebuildMenu();
    }

    private void rebuildMenu() {
        removeAll();

        final List<File> snapshot;
        synchronized (OpenRecentMenu.class) {
            // The copy is taken under the lock so building the menu can't race with
            // updateRecentFilesList or Clear.
            snapshot = new ArrayList<File>(recentFiles);
        }
        for (final File file : snapshot) {
            String title = file.getName();
            final AbstractAction openRecentAction = new AbstractAction(title) {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    TrackerUtil.trackPageView("Open Recent");
                    // pick up the file from the list and pass it to the Open File action listeners
                    try {
                        final OpenFileListener[] listeners = Application.getOpenFileActionListeners();
                        // Every registered listener gets the canonical path. If resolving it
                        // fails, no listener is called.
                        for(final OpenFileListener l : listeners) l.open(new String[]{ file.getCanonicalPath() }, null);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            };
            openRecentAction.putValue(Action.SHORT_DESCRIPTION, IOUtil.getPath(file));
            add(openRecentAction);
        }
        // The separator appears only when at least one file entry was added.
        if (getItemCount() > 0)
            add(new JSeparator());

        final AbstractAction clearMenuItem = new AbstractAction("Clear Menu") {
            @Override
            public void actionPerformed(ActionEvent e) {
                synchronized (OpenRecentMenu.class) {
                    // Removes the stored key and the in-memory list together under the lock, then
                    // rebuilds so the open menu shows the cleared state.
                    prefs.remove(OPEN_RECENT);
                    recentFiles.clear();
                }
                try {
                    prefs.sync();
                } catch (BackingStoreException e1) {
                    // ignore. don't worry if the list persists
                    e1.printStackTrace();
                }
                rebuildMenu();
            }
        };
        clearMenuItem.setEnabled(snapshot.size() > 0);
        add(clearMenuItem);
    }

    /**
     * Adds the file to the front of the stored list of recent files, keeping at most 11 entries, refreshes the
     * in-memory list and saves the preferences.
     */
    public static synchronized void updateRecentFilesList(final File file) {
        if (!file.exists()) return;
        Preferences prefs = Preferences.userNodeForPackage(OpenRecentMenu.class);
        final String currentValue = prefs.get(OPEN_RECENT, null);
        final StringBuilder sb = new StringBuilder();
        final Set<String> uniqueFiles = new LinkedHashSet<String>();
        // The new path goes in first, and the LinkedHashSet drops its older duplicate, so
        // reopening a file moves it to the front. The loop stops at 11, so 15 stored paths leave
        // the new path plus the first 10 distinct others.
        uniqueFiles.add(IOUtil.getPath(file));
        if (currentValue != null) {
            final String[] filesArray = currentValue.split(";");
            for (int i = 0, length = filesArray.length; i < length && uniqueFiles.size() < 11; i++) {
                if (!filesArray[i].trim().equals(""))
                    uniqueFiles.add(filesArray[i]);
            }
        }
        for (final String uniqueFile : uniqueFiles) {
            // Each entry gets a leading ';', so {"/a", "/b"} becomes ";/a;/b". The empty first
            // token is skipped when the string is read back.
            sb.append(";");
            sb.append(uniqueFile);
        }
        // The in-memory list is rebuilt from every kept path, even ones no longer on disk. The
        // stored string keeps recency order, while this list is re-sorted by name.
        recentFiles.clear();
        for (String path : uniqueFiles) recentFiles.add(new File(path));
        Collections.sort(recentFiles, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        prefs.put(OPEN_RECENT, sb.toString());
        try {
            prefs.sync();
        } catch (BackingStoreException e1) {
            // ignore. don't worry if the list persists
            e1.printStackTrace();
        }
    }

    /**
     * Empty tokens and files that no longer exist are dropped from memory only; the stored string
     * is left unchanged.
     */
    private static synchronized void fetchFromPrefs() {
        final String recentFilesString = prefs.get(OPEN_RECENT, null);
        String[] files = null;
        recentFiles.clear();
        if (recentFilesString != null) {
            files = recentFilesString.split(";");
            for (String file : files) {
                if (!file.equals("")) {
                    File f = new File(file);
                    if (f.exists()) recentFiles.add(f);
                }
            }
            Collections.sort(recentFiles, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            });
        }
    }
}
