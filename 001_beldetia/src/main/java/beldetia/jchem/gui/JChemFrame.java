/*
 * Builds the main window: a File menu, a Help menu and an icon toolbar whose actions open the
 * connection, table, import, export, options and recalculation tools. Most of these tools are
 * wrapped as a Runnable, stored as the single activeThread and started only when no earlier thread
 * is still alive, so they run off the event thread one at a time. The database connection lives in
 * conh and is replaced by connect() on a background thread. The settings from settingsHandler are
 * handed to each tool and saved when the look and feel changes. Help items open local
 * documentation, found by locating jchem.jar on the class path, or else an online fallback.
 */
package beldetia.jchem.gui;

import beldetia.edu.stanford.ejalbert.BrowserLauncher;
import beldetia.jchem.db.DatabaseConstants;
import beldetia.jchem.db.SettingsHandler;
import beldetia.jchem.version.VersionInfo;
import beldetia.util.ConnectionHandler;
import beldetia.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToolBar;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * The main window of JChem Manager. Provides access to the modules of JChem Manager. 
 */
public class JChemFrame extends JFrame {
    // Variables declaration
    private JToolBar jToolBar1;
    private JPanel jPanel1;
    private JButton connectButton;
    private JButton createTableButton;
    private JButton importButton;
    private JButton exportButton;
    private JButton modifyButton;
    private JButton deleteButton;
    private JButton optionsButton;
    private JMenuBar jMenuBar1;
    private JMenu jMenu1, helpMenu;
    private JMenuItem connectMenuItem, createTableMenuItem, importMenuItem, exportMenuItem;
    private JMenuItem modifyMenuItem, deleteMenuItem, tableOptionsMenuItem, optionsMenuItem;
    private JMenu appearanceMenu;
    private JMenuItem regenerateMenuItem, admGuideMenuItem, jchemDocMenuItem, jchemAboutMenuItem;
    private JMenuItem exitMenuItem;
    /**
     * Replaced by a fresh group in initComponents before any look-and-feel item is added; the
     * appearance handler later resyncs this group with setLFButtons.
     */
    private ButtonGroup bg = new ButtonGroup();
    // End of variables declaration
    private ConnectionHandler conh = null;
    private SettingsHandler settingsHandler;

    /** Actively running thread */
    Thread activeThread = null;
    /**
     * Directory one level above the folder holding jchem.jar, or null when the jar is not on the
     * class path, in which case help links go online.
     */
    private String jchemPath = null;
    private static String JARNAME = "jchem.jar";
    /**
     * Raw class path, searched by getJChemPath; stays null if reading the property throws
     * SecurityException.
     */
    private String cp = null;
    /**
     * Platform file separator, used both to match class path entries and to build documentation
     * file paths.
     */
    private String fs = null;

    /**
     * Creates the main window of JChem Manager.
     */
    public JChemFrame() {
        // Builds menus and toolbar first so pack() can size the window from them; listeners only
        // touch settingsHandler when clicked, after it is set below.
        initComponents();
        pack();
        setResizable(false);
        try {
            // The default settings must load for the window to work at all, so an IOException
            // aborts construction instead of leaving settingsHandler null.
            settingsHandler = new SettingsHandler(DatabaseConstants.getDefaultDerbySettings());
        } catch (IOException e) {
            throw new RuntimeException("Could not load default settings", e);
        }
        try {
            cp = System.getProperty("java.class.path");
            fs = File.separator;
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
        // Must run after cp and fs are set, because getPathFromPathList reads both fields.
        jchemPath = getJChemPath();
    }

    /**
     * Sets an active thread.
     * @param r a thread submitted as a runnable (operations in this thread include for
     * example creating a new table, importing structures, modifying the structure of a
     * table, deleting a table, exporting structures, etc.)
     */
    private synchronized void setActiveThread(Runnable r) {
        // Only creates the thread; callers start it separately with startActiveThread, after
        // checking isActiveThreadRunning.
        activeThread = new Thread(r);
        // NORM_PRIORITY - 1 is 4, so background work yields to the event thread that keeps the
        // window responsive.
        activeThread.setPriority(Thread.NORM_PRIORITY - 1);
    }

    /**
     * Checks if the active thread is currently running.
     */
    private synchronized boolean isActiveThreadRunning() {
        // False before the first operation, and false again once the last thread's run method has
        // returned.
        return activeThread != null && activeThread.isAlive();
    }

    /**
     * Starts the active thread (an operation selected by the user).
     */
    private synchronized void startActiveThread() {
        activeThread.start();
    }

   /**
    * Creates the menu bar and the toolbar of the window.
    */
    private void initComponents() {
        setTitle("JChemManager");
        addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent evt) {
                // Closing the window goes through the same cleanup as the Exit item: it saves the
                // settings, closes the connection and exits the JVM.
                exitForm();
            }
        });
        getContentPane().setLayout(new BorderLayout());

        jMenuBar1 = new JMenuBar();

        jMenu1 = new JMenu();
        jMenu1.setText("File");
        connectMenuItem = new JMenuItem();
        connectMenuItem.setText("Connect");
        connectMenuItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                connectMenuItemActionPerformed();
            }
        });

        jMenu1.add(connectMenuItem);

        createTableMenuItem = new JMenuItem();
        createTableMenuItem.setText("Create table");
        createTableMenuItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                createTableMenuItemActionPerformed();
            }
        });

        jMenu1.add(createTableMenuItem);

        importMenuItem = new JMenuItem();
        importMenuItem.setText("Import");
        importMenuItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                importMenuItemActionPerformed();
            }
        });

        jMenu1.add(importMenuItem);

        exportMenuItem = new JMenuItem();
        exportMenuItem.setText("Export");
        exportMenuItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                exportMenuItemActionPerformed();
            }
        });

        jMenu1.add(exportMenuItem);

        modifyMenuItem = new JMenuItem();
        modifyMenuItem.setText("Modify");
        modifyMenuItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                try {
                    modifyMenuItemActionPerformed();
                } catch (SQLException e) {
                    e.printStackTrace();
                    // A failed ModifyDialog setup is reported to the user in a dialog instead of
                    // propagating out of the listener.
                    MessageDialog.showMessage(JChemFrame.this.getParent(), e.getMessage());
                }
            }
        });

        jMenu1.add(modifyMenuItem);

        deleteMenuItem = new JMenuItem();
        deleteMenuItem.setText("Delete");
        deleteMenuItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                deleteMenuItemActionPerformed();
            }
        });

        jMenu1.add(deleteMenuItem);

        tableOptionsMenuItem = new JMenuItem();
        tableOptionsMenuItem.setText("Table Options");
        tableOptionsMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                tableOptionsMenuItemActionPerformed();
            }
        });
        jMenu1.add(tableOptionsMenuItem);

        optionsMenuItem = new JMenuItem();
        optionsMenuItem.setText("Options");
        optionsMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                optionsMenuItemActionPerformed();
            }
        });
        jMenu1.add(optionsMenuItem);

        jMenu1.addSeparator();

        appearanceMenu = new JMenu();
        appearanceMenu.setText("Appearance");
        jMenu1.add(appearanceMenu);
        // Each installed look and feel becomes a radio item, kept only if validLookAndFeel can
        // actually install it on this platform.
        UIManager.LookAndFeelInfo[] lf = UIManager.getInstalledLookAndFeels();
        bg = new ButtonGroup();
        for (int x = 0; x < lf.length; x++) {
            JRadioButtonMenuItem newItem = new JRadioButtonMenuItem();
            String name = lf[x].getName();
            newItem.setText(name);
            String className = lf[x].getClassName();
            // The class name is stored as the component name; appearanceMenuActionPerformed and
            // setLFButtons read it back from there.
            newItem.setName(className);
            if (validLookAndFeel(className)) {
                newItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        appearanceMenuActionPerformed(evt);
                    }
                });
                appearanceMenu.add(newItem);
                bg.add(newItem);
            }
        }
        // Marks the item matching the look and feel in use; validLookAndFeel has just restored
        // that look and feel after each test.
        setLFButtons(bg);

        jMenu1.addSeparator();

        regenerateMenuItem = new JMenuItem();
        regenerateMenuItem.setText("Recalculate");
        regenerateMenuItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                regenerateMenuItemActionPerformed();
            }
        });

        jMenu1.add(regenerateMenuItem);

        jMenu1.addSeparator();

        exitMenuItem = new JMenuItem();
        exitMenuItem.setText("Exit");
        exitMenuItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                exitMenuItemActionPerformed();
            }
        });

        jMenu1.add(exitMenuItem);

        jMenuBar1.add(jMenu1);

        helpMenu = new JMenu();
        helpMenu.setText("Help");
        admGuideMenuItem = new JMenuItem();
        admGuideMenuItem.setText("Administration Guide");
        admGuideMenuItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                admGuideMenuItemActionPerformed();
            }
        });

        helpMenu.add(admGuideMenuItem);

        jchemDocMenuItem = new JMenuItem();
        jchemDocMenuItem.setText("JChem Documentation");
        jchemDocMenuItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jchemDocMenuItemActionPerformed();
            }
        });

        helpMenu.add(jchemDocMenuItem);

        jchemAboutMenuItem = new JMenuItem();
        jchemAboutMenuItem.setText("About");
        jchemAboutMenuItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jchemAboutMenuItemActionPerformed();
            }
        });
        helpMenu.add(jchemAboutMenuItem);

        jMenuBar1.add(helpMenu);

        setJMenuBar(jMenuBar1);

        jToolBar1 = new JToolBar();
        jToolBar1.setFloatable(false);
        // BoxLayout along X lets the FlowLayout panel below fill the toolbar with left-aligned
        // buttons spaced 5 pixels apart.
        jToolBar1.setLayout(new BoxLayout(jToolBar1, BoxLayout.X_AXIS));

        jPanel1 = new JPanel();
        jPanel1.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));

        connectButton = new JButton();
        // getResource looks the icon up on the class path; ImageIcon is built from whatever URL it
        // returns.
        connectButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/jchem/gui/images/connect.gif")));
        connectButton.setToolTipText("Connect to database through JDBC");
        connectButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                connectButtonActionPerformed();
            }
        });

        jPanel1.add(connectButton);

        createTableButton = new JButton();
        createTableButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/jchem/gui/images/create.gif")));
        createTableButton.setToolTipText("Create a structure table");
        createTableButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                createTableButtonActionPerformed();
            }
        });

        jPanel1.add(createTableButton);

        importButton = new JButton();
        importButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/jchem/gui/images/import.gif")));
        importButton.setToolTipText("Import structures");
        importButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                importButtonActionPerformed();
            }
        });

        jPanel1.add(importButton);

        exportButton = new JButton();
        exportButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/jchem/gui/images/export.gif")));
        exportButton.setToolTipText("Export structures");
        exportButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                exportButtonActionPerformed();
            }
        });

        jPanel1.add(exportButton);

        modifyButton = new JButton();
        modifyButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/jchem/gui/images/modify.gif")));
        modifyButton.setToolTipText("Modify table");
        modifyButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                try {
                    modifyButtonActionPerformed();
                } catch (SQLException e) {
                    e.printStackTrace();
                    MessageDialog.showMessage(JChemFrame.this.getParent(), e.getMessage());
                }
            }
        });

        jPanel1.add(modifyButton);

        deleteButton = new JButton();
        deleteButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/jchem/gui/images/delete.gif")));
        deleteButton.setToolTipText("Drop table");
        deleteButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                deleteButtonActionPerformed();
            }
        });

        jPanel1.add(deleteButton);

        optionsButton = new JButton();
        optionsButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/jchem/gui/images/options.gif")));
        optionsButton.setToolTipText("Set options");
        optionsButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                optionsButtonActionPerformed();
            }
        });

        jPanel1.add(optionsButton);

        jToolBar1.add(jPanel1);

        getContentPane().add(jToolBar1, BorderLayout.NORTH);

    }

    /**
     * Displays the <b>Create Table</b> window when the user selects the
     * &quot;Create table&quot; menu item or button.
     *
     */
    private void createTableMenuItemActionPerformed() {

        // Ignores the request while a previous operation thread is alive, so only one background
        // tool runs at a time.
        if (!isActiveThreadRunning()) {
            // Creator receives the current conh, which may still be null if no connection has been
            // made.
            Creator creator = new Creator(this, conh);
            setActiveThread(creator);
            startActiveThread();
        }
    }

    private void exportButtonActionPerformed() {
        // Toolbar buttons delegate to the matching menu handlers so both entry points behave
        // identically.
        exportMenuItemActionPerformed();
    }

    private void deleteButtonActionPerformed() {
        deleteMenuItemActionPerformed();
    }

    /**
     * Shows the <b>Modify Table</b> window when the user presses the &quot;Modify
     * table&quot; button.
     * @throws SQLException
     */
    private void modifyButtonActionPerformed() throws SQLException {
        modifyMenuItemActionPerformed();
    }

    private void optionsButtonActionPerformed() {
        optionsMenuItemActionPerformed();
    }

    private void importButtonActionPerformed() {
        importMenuItemActionPerformed();
    }

    private void createTableButtonActionPerformed() {
        createTableMenuItemActionPerformed();
    }

    private void connectButtonActionPerformed() {
        connectMenuItemActionPerformed();
    }

    /**
     * Connects to database if the user selects the &quot;Connect&quot; menu item.
     */
    private void connectMenuItemActionPerformed() {
        // Connecting runs on its own thread because connect() blocks on the Connector dialog and
        // does database work.
        if (!isActiveThreadRunning()) {
            setActiveThread(new ConnectThread());
            startActiveThread();
        }
    }

    /**
     * Ends the program when the user selects the &quot;Exit&quot; menu item.
     */
    private void exitMenuItemActionPerformed() {
        exitForm();
    }

    /**
     * Shows the <b>Export</b> window when the user selects the &quot;Export&quot; menu item.
     */
    private void exportMenuItemActionPerformed() {

        if (!isActiveThreadRunning()) {
            // Each tool gets the live settings Properties from settingsHandler, not a copy made
            // here.
            Exporter exporter = new Exporter(this, conh, settingsHandler.getSettings());
            setActiveThread(exporter);
            startActiveThread();
        }
    }

    /**
     * Shows the <b>Modify Table</b> window when the user selects the &quot;Modify&quot; menu item.
     */
    private void modifyMenuItemActionPerformed() throws SQLException {
        (new ModifyDialog(this, conh, settingsHandler.getSettings())).setVisible(true);
    }

    /**
     * Shows the <b>Delete</b> window when the user selects the &quot;Delete&quot; menu item.
     */
    private void deleteMenuItemActionPerformed() {
        if (!isActiveThreadRunning()) {
            Deletor deletor = new Deletor(this, conh, settingsHandler.getSettings());
            setActiveThread(deletor);
            startActiveThread();
        }
    }

    private void tableOptionsMenuItemActionPerformed() {
        if (!isActiveThreadRunning()) {
            TableOptionsSetter opt = new TableOptionsSetter(this, conh, settingsHandler.getSettings());
            setActiveThread(opt);
            startActiveThread();
        }
    }

    private void optionsMenuItemActionPerformed() {
        if (!isActiveThreadRunning()) {
            OptionsHandler oh = new OptionsHandler(this, conh);
            // Runs on the calling event thread and is not stored as activeThread, so it does not
            // block other operations.
            oh.go();
        }

    }

    /**
     * Applies the look and feel selected in the <b>Appearance</b> menu
     * and stores it in the settings.
     * @param evt - The ActionEvent occurred when selecting a look and feel.
     */
    private void appearanceMenuActionPerformed(ActionEvent evt) {
        if (!isActiveThreadRunning()) {
            Object t;
            t = evt.getSource();
            // Only components carry the class name set in initComponents, so any other event
            // source is ignored.
            if (!(t instanceof JComponent)) {
                return;
            }
            String className = ((JComponent) t).getName();
            try {
                UIManager.setLookAndFeel(className);
                try {
                    settingsHandler.getSettings().put("gui.lookAndFeel.className", className);
                    settingsHandler.save();
                } catch (IOException ie) {
                }
            } catch (Exception e) {
                System.err.println("Could not set Look And Feel:" + className);
                // After a failed switch, reselects the radio item of the look and feel actually in
                // use, so the menu does not show the rejected choice.
                setLFButtons(bg);
            }
            // Re-applies UI delegates to every child so the whole window adopts the look and feel,
            // then repacks because component sizes can change.
            SwingUtilities.updateComponentTreeUI(this);
            this.pack();
        }
    }

    private void regenerateMenuItemActionPerformed() {
        if (!isActiveThreadRunning()) {
            Regenerator regenerator = new Regenerator(this, conh, settingsHandler.getSettings());
            setActiveThread(regenerator);
            startActiveThread();
        }
    }

    /**
     * Displays the <b>Import Structures</b> window when the user selects
     * &quot;Import&quot; from the menu.
     */
    private void importMenuItemActionPerformed() {
        if (!isActiveThreadRunning()) {
            Importer importer = new Importer(this, conh, settingsHandler.getSettings());
            setActiveThread(importer);
            startActiveThread();
        }
    }

    private void admGuideMenuItemActionPerformed() {
	try {
	    // getFullUrl maps the relative path to a local file URL or the online fallback; a failed
	    // launch is only logged.
	    BrowserLauncher.openURL(getFullUrl("doc/admin/index.html"));
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    private void jchemDocMenuItemActionPerformed() {
	try {
	    BrowserLauncher.openURL(getFullUrl("intro/index.html"));
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    private void jchemAboutMenuItemActionPerformed() {
        // Combines the build version with JVM vendor and version and OS architecture, name and
        // version read from system properties.
        String s = "JChem Manager " + VersionInfo.JCHEM_VERSION + "\n" + "\n" +
                   "JVM : " + System.getProperty("java.vendor") + " " + System.getProperty("java.version") + "\n" +
                   "OS  : " + System.getProperty("os.arch") + " " + System.getProperty("os.name") + " " + System.getProperty("os.version");
        Object[] options = {"OK"};
        JOptionPane.showOptionDialog(this, s, "About", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
    }

    /** Exit the Application */
    private void exitForm() {
        // Each cleanup step swallows its own exception so that a failure in one still lets the
        // connection close and the program exit.
        try {
            settingsHandler.close();
        } catch (IOException e) {
        }
        try {
            if (conh != null && conh.getConnection() != null) {
                conh.close();
            }
        } catch (SQLException e) {
        }
        conh = null;
        // Terminates the JVM with status 0; this call does not return, so callers stop here.
        System.exit(0);
    }

    /**
     * Thin wrapper so connect() can run as the activeThread, off the event dispatch thread.
     */
    private class ConnectThread extends Thread {

        public void run() {
            connect();
        }
    }

    public void connect() {
        // Captured before any change so the finally block can restore the exact cursor that was
        // showing.
        final Cursor prevCursor = this.getCursor();
        // Swing components must be changed on the event thread, so the busy cursor and disabled
        // state are posted there instead of being set here.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JChemFrame.this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                JChemFrame.this.setEnabled(false);
            }
        });
        try {
            Connector connector = new Connector(JChemFrame.this, settingsHandler.getSettings());
            ConnectionHandler newConh = connector.go();
            // A null result keeps an existing connection untouched; if there is none, the program
            // exits, because it cannot run without a connection.
            if (newConh == null) {
                if (conh != null) {
                    return;
                }
                exitForm();
            }
            // A usable new connection closes and replaces the old one, ignoring close errors. A
            // handler without a connection leaves the old one in place, or exits if there was
            // none.
            if (newConh.getConnection() != null) {
                try {
                    if (conh != null) {
                        conh.close();
                    }
                } catch (SQLException e) {
                }
                conh = newConh;
            } else if (conh == null) {
                exitForm();
            }
        } finally {
            // Always re-enables the window and brings it to the front, even when the connection
            // attempt throws.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    JChemFrame.this.setCursor(prevCursor);
                    JChemFrame.this.setEnabled(true);
                    JChemFrame.this.toFront();
                }
            });
        }
    }

    /**
     * Returns the first path list entry that names fileName, either as a bare name or ending in
     * separator plus name. Example: with ':' and list "/opt/a/lib/jchem.jar:/opt/b", the result is
     * "/opt/a/lib/jchem.jar". It returns null if no entry matches.
     */
    private String getPathFromPathList(String fileName, String pathList) {
        String path = null;
        try {
            String s = System.getProperty("path.separator");
            // Only the first character of path.separator is used as the token delimiter.
            StringTokenizer st = new StringTokenizer(pathList, s.substring(0, 1));
            while (path == null && st.hasMoreTokens()) {
                String token = st.nextToken();
                if (token.endsWith(fs + fileName) || token.equals(fileName)) {
                    path = token;
                }
            }
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
        return path;
    }

    private String getJChemPath() {
        String path = null;
        String jarPath = getPathFromPathList(JARNAME, cp);
        if (jarPath != null) {
            // StringUtil.replaceString swaps the jar name for "..", so "/opt/a/lib/jchem.jar"
            // becomes "/opt/a/lib/..", the parent of the jar's folder.
            path = StringUtil.replaceString(jarPath, JARNAME, "..");
        }
        return path;
    }

    private String getFullUrl(String relativePath) throws IOException {
        String path = jchemPath;
        if (path != null) {
            // Turns URL-style slashes into platform separators, so on Windows
            // "doc/admin/index.html" becomes "doc\admin\index.html".
            String rp = StringUtil.replaceString(relativePath, "/", fs);
            path += fs + rp;
            // Canonicalising resolves the ".." from getJChemPath;
            // "/opt/a/lib/../doc/admin/index.html" becomes a file URL for
            // "/opt/a/doc/admin/index.html". The file does not have to exist.
            path = (new File (path)).getCanonicalFile().toURI().toURL().toString();
        } else {
            // Without a local installation path, the relative path is appended to a fixed online
            // documentation base.
            path = "http://docs.example/jchem/" + relativePath;
        }
        return path;
    }

    /**
     * Returns null when no connection handler is set; otherwise it returns whatever the handler
     * holds.
     */
    public Connection getConnection() {
        if (conh != null) {
            return conh.getConnection();
        }
        return null;
    }

    public Properties getSettings() {
        return settingsHandler.getSettings();
    }

    /**
     * The window opens without a connection; conh stays null until the user chooses Connect.
     */
    public static void main(String args[]) {
        (new JChemFrame()).show();
    }

    private void setLFButtons(ButtonGroup bg) {
        for (Enumeration buttons = bg.getElements(); buttons.hasMoreElements();) {
            Object o = buttons.nextElement();
            if (o instanceof JRadioButtonMenuItem) {
                JRadioButtonMenuItem rb = (JRadioButtonMenuItem) o;
                // Selects only the item whose stored class name equals the class of the installed
                // look and feel; every other item is deselected.
                rb.setSelected(rb.getName().equals(UIManager.getLookAndFeel().getClass().getName()));
            }
        }
    }

    /**
     * Tests a look and feel by installing it and then reinstalling the previous one, so UIManager
     * state changes briefly while the test runs. Returns false if installing the candidate throws.
     */
    private boolean validLookAndFeel(String lf) {
        boolean valid = true;
        LookAndFeel currentLF = UIManager.getLookAndFeel();
        try {
            UIManager.setLookAndFeel(lf);
        } catch (Exception e) {
            valid = false;
        }
        try {
            // Restoration failure is only reported; it does not change the returned validity of
            // the candidate.
            UIManager.setLookAndFeel(currentLF);
        } catch (UnsupportedLookAndFeelException e) {
            System.err.println("Error while testing Look and Feels.");
            System.err.print("Cannot restore system Look And Feel: ");
            System.err.println(currentLF.getName());
        }
        return valid;
    }

    /**
     * Searches depth first in pre-order: the component itself, then each child in index order, and
     * returns the first match. Names are compared ignoring case. Returns null for a null start or
     * when no component matches.
     */
    public static Component getComponentByName(Component comp, String name) {
        if (comp == null) {
            return null;
        }
        if (comp.getName() != null && comp.getName().equalsIgnoreCase(name)) {
            return comp;
        }

        if (comp instanceof Container) {
            Component m;
            Container container = (Container) comp;
            int nmembers = container.getComponentCount();
            for (int i = 0; i < nmembers; i++) {
                m = container.getComponent(i);
                // A child that is itself a Container is searched before its later siblings, so the
                // deepest first match wins over a shallower later one.
                m = getComponentByName(m, name);
                if (m != null) {
                    return m;
                }
            }
        }

        return null;
    }
}
