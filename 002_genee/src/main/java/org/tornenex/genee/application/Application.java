package org.tornenex.genee.application;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.jnlp.ServiceManager;
import javax.jnlp.SingleInstanceListener;
import javax.jnlp.SingleInstanceService;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.io.FileUtils;
import org.tornenex.genee.gui.BackgroundTask;
import org.tornenex.genee.gui.BreadthFirstEnumeration;
import org.tornenex.genee.gui.FormBuilder;
import org.tornenex.genee.gui.GENEEToolTipManager;
import org.tornenex.genee.gui.IconManager;
import org.tornenex.genee.gui.TimerTextField;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.gui.XIcon;
import org.tornenex.genee.heatmap.ApplicationArgsLauncher;
import org.tornenex.genee.heatmap.ExampleDatasetsMenu;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.OpenDatasetFile;
import org.tornenex.genee.heatmap.OpenPlateFiles;
import org.tornenex.genee.heatmap.OpenRecentMenu;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.menu.AboutAction;
import org.tornenex.genee.io.persistence.SessionSaver;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.TrackerUtil;
import org.tornenex.genee.luminex.LuminexImporter;
import org.tornenex.genee.server.GeneeServer;
import org.jdesktop.swingx.util.OS;

public final class Application {

    private static class DefaultOpenFileListener implements OpenFileListener {
        @Override
        public void open(final String[] files, final String fileType) {
            SwingUtilities.invokeLater(
                    new Runnable() {
                        @Override
                        public void run() {
                            if ("LMNX".equals(fileType)) {
                                LuminexImporter.showLuminexImportUI(files);
                            } else {
                                if (fileType != null) {
                                    // This a pre-defined type.
                                    new OpenPlateFiles(files, fileType);
                                } else {
                                    try {
                                        OpenDatasetFile.load(files);
                                    } catch (Exception e) {
                                        UIUtil.showErrorDialog(UIUtil.getCurrentFrame(), e.getMessage());
                                        System.gc();
                                    }
                                }
                            }
                            if (files.length == 1) {
                                OpenRecentMenu.updateRecentFilesList(new File(files[0]));
                            }
                        }
                    });
        }
    }

    public interface ApplicationArgs {

        String getAtr();

        String getColumnColorBarColumns();

        String getColumnTextColumns();

        String getData();

        String getGtr();

        String getRowColorBarColumns();

        String getRowTextColumns();

        Map<String, List<String>> getUnparsed();

        boolean isAtr();

        boolean isColumnColorBarColumns();

        boolean isColumnTextColumns();

        boolean isData();

        boolean isGtr();

        boolean isRowColorBarColumns();

        boolean isRowTextColumns();

        boolean isJnlp();

        void after();

        String getArchive();
    }

    public static class BasicApplicationArgs implements ApplicationArgs {

        private String atr;

        private String cc;

        private String ca;

        private String gtr;

        private String data;

        private String ra;

        private String rc;

        private String archive;

        private boolean delete;

        private Map<String, List<String>> unparsed = new HashMap();

        public BasicApplicationArgs(String[] args) {

            if (args.length == 1 && new File(args[0]).exists()) {
                data = args[0];
            } else {
                for (int i = 0; i + 1 < args.length; i++) {

                    String arg = args[i];

                    if (arg.equals("--archive")) {
                        archive = args[++i];
                    } else if (arg.equals("--col-dend")) {
                        atr = args[++i];
                    } else if (arg.equals("--row-dend")) {
                        gtr = args[++i];
                    } else if (arg.equals("--data") || arg.equals("-open")) {
                        data = args[++i];
                    } else if (arg.equals("--col-text")) {
                        ca = args[++i];
                    } else if (arg.equals("--col-color-bar") || arg.equals("--cc")) {
                        cc = args[++i];
                    } else if (arg.equals("--row-text")) {
                        ra = args[++i];
                    } else if (arg.equals("--row-color-bar")) {
                        rc = args[++i];
                    } else if (arg.equals("--deleteJnlp")) {
                        delete = Boolean.valueOf(args[++i]);
                    } else {
                        List<String> list = unparsed.get(arg);
                        if (list == null) {
                            list = new ArrayList();
                            unparsed.put(arg, list);
                        }
                        list.add(args[++i]);
                    }
                }
            }
        }

        @Override
        public void after() {
            if (delete) {
                String file = System.getProperty("jnlpx.origFilenameArg");
                if (file != null && new File(file).exists()) {
                    new File(file).delete();
                }
            }
        }

        @Override
        public String getArchive() {
            return archive;
        }

        @Override
        public String getAtr() {
            return atr;
        }

        @Override
        public String getColumnColorBarColumns() {
            return cc;
        }

        @Override
        public String getColumnTextColumns() {
            return ca;
        }

        @Override
        public String getData() {
            return data;
        }

        @Override
        public String getGtr() {
            return gtr;
        }

        @Override
        public String getRowColorBarColumns() {
            return rc;
        }

        @Override
        public String getRowTextColumns() {
            return ra;
        }

        @Override
        public Map<String, List<String>> getUnparsed() {
            return unparsed;
        }

        @Override
        public boolean isAtr() {
            return atr != null;
        }

        @Override
        public boolean isColumnColorBarColumns() {
            return cc != null;
        }

        @Override
        public boolean isColumnTextColumns() {
            return ca != null;
        }

        @Override
        public boolean isData() {
            return data != null;
        }

        @Override
        public boolean isGtr() {
            return gtr != null;
        }

        @Override
        public boolean isRowColorBarColumns() {
            return rc != null;
        }

        @Override
        public boolean isRowTextColumns() {
            return ra != null;
        }

        @Override
        public boolean isJnlp() {
            return true;
        }
    }
    public static final int BUILD_STATUS_DEV = 0;
    public static final int BUILD_STATUS_PROD = 1;
    private static String APP_NAME;
    private static int buildStatus;
    private static File CACHE_DIR;
    private static final String CACHE_DIR_PROP = "application.cache.dir";
    private static DefaultOpenFileListener DEFAULT_OPEN_FILE_ACTION_LISTENER;
    private static boolean exitOnClose = true;
    private static boolean firstTime = true;
    private static boolean initted = false;
    private static org.tornenex.genee.application.TreeNavigator navigator;
    private static List<OpenFileListener> openFileActionListenerList = new ArrayList();
    private static Shutdown shutdownThread = (!GraphicsEnvironment.isHeadless()) ? new Shutdown() : null;
    private static Object singleInstanceListener;
    private static org.tornenex.genee.application.Application.Version version;
    private static org.tornenex.genee.application.WindowManager windowManager;

    static {

        APP_NAME = System.getProperty("application.name");
        if ( APP_NAME == null ) {
            APP_NAME = "GENE-E";
        }

        getBuildStatus();

        // Default cache directory, overridden by a stored preference if present.
        String cacheDir = System.getProperty("user.home") + File.separator + getName();

        try {
            Preferences p = Preferences.userNodeForPackage(Application.class);
            String tmp = p.get(CACHE_DIR_PROP, cacheDir);
            if (tmp != null) {
                cacheDir = tmp;
            }
        } catch (Throwable t) {
            // Ignore
        }

        CACHE_DIR = new File(cacheDir);
        if (!CACHE_DIR.exists()) {
            CACHE_DIR.mkdirs();
        }

        exitOnClose = !"false".equalsIgnoreCase(System.getProperty("org.tornenex.genee.application.exit"));


        if (OS.isMacOSX() && !GraphicsEnvironment.isHeadless()) {
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            if (exitOnClose) {

                System.setProperty("com.apple.mrj.application.apple.menu.about.name", APP_NAME);

                OSXAdapter.setDockIconImage(IconManager.loadIcon("heatmap-64.gif").getImage());

                try {
                    OSXAdapter.setQuitHandler(Application.class, Application.class.getMethod("quit"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    OSXAdapter.setFileHandler(Application.class, Application.class.getMethod("open", new Class[]{String.class}));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    OSXAdapter.setPreferencesHandler(Application.class, Application.class.getMethod("showPreferences"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    OSXAdapter.setAboutHandler(Application.class, Application.class.getDeclaredMethod("showAbout"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        UIUtil.standaloneInit();
    }

    public static void add(GENEEFolderNode node) {
        add(node, false);
    }

    public static void add(final GENEEFolderNode node, final boolean openFirstNodeOnly) {

        final GENEEFolderNode _node = node;

        UIUtil.invokeLater(new Runnable() {

            @Override
            public void run() {
                if (firstTime) {
                    if (!GraphicsEnvironment.isHeadless() && GENEEToolTipManager.sharedInstance().getWindow() != null &&
                            !restoreWindowState("info", GENEEToolTipManager.sharedInstance().getWindow())) {
                        GENEEToolTipManager.sharedInstance().getWindow().setLocation(UIUtil.getMaximumWindowSize().width - 300, UIUtil.getScreenInsets().top + 310);
                    }
                    firstTime = false;
                }

                // Add the node to the navigator
                if ((_node.getParent() == null) && (navigator != null)) {
                    DefaultMutableTreeNode root = navigator.getRoot();
                    root.add(_node);
                }

                // Open the nodes marked for auto open
                if (_node.getChildCount() > 0) {

                    Enumeration children = new BreadthFirstEnumeration(_node);

                    boolean opened = false;
                    while (children.hasMoreElements()) {

                        Object child = children.nextElement();
                        if (child instanceof ViewableGENEETreeNode) {
                            if (((ViewableGENEETreeNode) child).isAutoOpen()) {
                                windowManager.open((ViewableGENEETreeNode) child);
                                opened = true;
                            }
                            if (openFirstNodeOnly && opened) {
                                break;
                            }
                        }
                    }
                }

                if (navigator != null) {
                    navigator.nodeStructureChanged();
                }
            }
        });
    }

    public static GENEEWindow createDialog(Component c, String title) {
        return windowManager.createInputWindow(c, title);
    }

    public static GENEEWindow createDialog(String title) {
        return windowManager.createInputWindow(title, null);
    }

    public static GENEEWindow createDialog(String title, GENEEWindowNotifier notifier) {
        return windowManager.createInputWindow(title, notifier);
    }

    public static GENEEWindow createViewWindow(String title) {
        return windowManager.createViewWindow(title, null);
    }

    public static GENEEWindow createViewWindow(String title, GENEEWindowNotifier notifier) {
        return windowManager.createViewWindow(title, notifier);
    }

    public static String getAbout() {

        org.tornenex.genee.application.Application.Version v = Application.getVersion();
        String buildString;
        if (buildStatus == BUILD_STATUS_PROD) {
            buildString = "";
        } else {
            buildString = "Dev";
        }

        return getName() + " version " + v.versionString + " " + buildString + "\n\n" + "Built " + v.date + "\n\n" +
                "Copyright 2013 Northfield Labs, Inc.\nGENE-E was made available through the generosity of the Research Program at Northfield Labs, Inc.";
    }

    /**
     * Return the gene-cache directory
     */
    public static File getGENEEDir() {
        return CACHE_DIR;
    }

    public static String getName() {
        return APP_NAME;
    }

    public static TreeNavigator getNavigator() {
        return navigator;
    }

    public static OpenFileListener[] getOpenFileActionListeners() {
        return openFileActionListenerList.toArray(new OpenFileListener[]{});
    }

    /**
     * Return the project for the currently active tab.  If viewing is not from a project return null.
     */
    public static Project getProject() {
        GENEETreeNode node = windowManager.getNode();
        return node instanceof ProjectGENEEResultTreeNode ? ((ProjectGENEEResultTreeNode) node).getProject() : null;
    }

    public static Version getVersion() {

        if (version == null) {
            URL resource = Application.class.getResource("/org/tornenex/genee/resources/build.properties");
            Properties props = new Properties();
            InputStream is = null;
            try {
                is = resource.openStream();
                props.load(is);
                String versionString = props.get("major.rev") + "." + props.get("minor.rev") + "." + props.get("minor2.rev");
                String date = props.getProperty("date");
                version = new org.tornenex.genee.application.Application.Version(versionString, date);
            } catch (Exception ex) {
                version = new org.tornenex.genee.application.Application.Version("Latest version", new Date().toString());
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return version;
    }

    public static WindowManager getWindowManager() {
        return windowManager;
    }

    public static void init(ApplicationArgs args) {

        if (initted) {
            return;
        }

        initted = true;

        // Set a default window manager
        if (windowManager == null) {
            windowManager = new DefaultWindowManager();
        }

        windowManager.init();

        Window frame = windowManager.getWindow();

        if (frame instanceof Frame)
            UIUtil.setFrame((Frame) frame);

        // Register default open action listener
        DEFAULT_OPEN_FILE_ACTION_LISTENER = new DefaultOpenFileListener();
        openFileActionListenerList.add(DEFAULT_OPEN_FILE_ACTION_LISTENER);

        if (!GraphicsEnvironment.isHeadless()) {
            navigator = new TreeNavigator();
        }

        if (frame instanceof JFrame) {
            if (exitOnClose) {
                ((JFrame) frame).setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            } else {
                ((JFrame) frame).setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            }
        }
        if (exitOnClose && (frame != null)) {
            frame.addWindowListener(new WindowAdapter() {

                @Override
                public void windowClosing(WindowEvent e) {
                    quit();
                }
            });
        }

        String title = getName();

        if (isDevVersion()) {
            title += " " + getVersion().date;
        }

        if (frame instanceof Frame) {
            ((Frame) frame).setTitle(title);
        } else if (frame instanceof Dialog) {
            ((Dialog) frame).setTitle(title);
        }

        // Make sure the navigator is on screen
        if (!GraphicsEnvironment.isHeadless()) {
            if (navigator != null && (navigator.getWindow() != null) &&
                    !restoreWindowState("navigator", navigator.getWindow())) {
                navigator.getWindow().setLocation(UIUtil.getMaximumWindowSize().width - 300, UIUtil.getScreenInsets().top);
            }

            // Show if not set to hide.
            Preferences p = Preferences.userNodeForPackage(Application.class);
            if (p.getBoolean("navigator.visible", true) && (navigator.getWindow() != null)) {
                navigator.getWindow().show();
            }
        }

        // Load any extensions
        GeneeExtensionManager ext = GeneeExtensionManager.getInstance();

        if (args != null)
        {

            ApplicationArgsLauncher openFile = new ApplicationArgsLauncher(args);

            if (openFile.containsData()) {
                openFile.open();
                OpenRecentMenu.updateRecentFilesList(new File(args.getData()));
            } else if (args.getArchive() != null) {

                final String name = IOUtil.getBaseFileName(args.getArchive());
                new BackgroundTask<GENEEFolderNode>("Loading " + name) {

                    @Override
                    protected GENEEFolderNode doInBackground() throws Exception {
                        History history = new History("Opened " + name);
                        ProjectGENEEResultTreeNode node = ExampleDatasetsMenu.createNodeFromArchive(IOUtil.getBaseFileName(args.getArchive()), args.getArchive());
                        return new GENEEFolderNode("Open File", history, node);
                    }

                    @Override
                    protected void succeeded(GENEEFolderNode node) {
                        add(node);
                    }
                }.execute();
            }
            args.after();
        }

        // Start the server
        new Thread() {

            @Override
            public void run() {
                GeneeServer.getInstance();
            }
        }.start();
    }

    public static boolean isDevVersion() {
        return buildStatus == BUILD_STATUS_DEV;
    }

    public static boolean isStandalone() {
        return exitOnClose;
    }

    private static class LicenseKey {

        private JButton activateButton;

        private TimerTextField activateEmailField;

        private JTextField emailTextField;

        private JTextField hearAbout;

        private TimerTextField licenseKeyField;

        private JTextField nameTextField;

        private JButton okButton;

        private JTextField organizationTextField;

        private LicenseKey() {

            JPanel registerPanel = new JPanel(new BorderLayout());

            okButton = new JButton("I Agree");
            okButton.setEnabled(false);

            JButton cancelButton = new JButton("I Do Not Agree");

            FormBuilder formBuilder = new FormBuilder();

            formBuilder.nextRow();
            formBuilder.addLabel("Name");
            nameTextField = new JTextField(40);
            nameTextField.setColumns(40);
            formBuilder.add(nameTextField);

            formBuilder.nextRow();
            formBuilder.addLabel("Email");
            emailTextField = new TimerTextField() {

                @Override
                public void update() {
                    enableOkButton1();
                }
            };
            emailTextField.setColumns(40);
            formBuilder.add(emailTextField);

            formBuilder.nextRowNoSpace();
            formBuilder.add(UIUtil.createSmallLabel("academic or nonprofit email address"));

            formBuilder.nextRow();
            organizationTextField = new TimerTextField() {

                @Override
                public void update() {
                    enableOkButton1();
                }
            };
            organizationTextField.setColumns(40);
            formBuilder.addLabel("Organization");
            formBuilder.add(organizationTextField);

            formBuilder.nextRow();
            formBuilder.addLabel("How did you hear about GENE-E?");
            hearAbout = new JTextField(40);
            formBuilder.add(hearAbout);

            formBuilder.nextRow();
            formBuilder.nextRow();

            JEditorPane licensePane = new JEditorPane();
            licensePane.setContentType("text/html");
            licensePane.setPreferredSize(new Dimension(400, 400));
            licensePane.setEditable(false);
            try {
                licensePane.setPage(getClass().getResource("/org/tornenex/genee/resources/License.html"));
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Main tab
            registerPanel.add(formBuilder.getPanel(), BorderLayout.NORTH);
            registerPanel.add(UIUtil.createNoBorderScrollPane(licensePane));
            registerPanel.add(UIUtil.buildOKCancelBar(okButton, cancelButton), BorderLayout.SOUTH);

            // Activate Tab
            JPanel activatePanel = new JPanel(new BorderLayout());
            FormBuilder activateFormBuilder = new FormBuilder();
            activateFormBuilder.nextRow();
            activateFormBuilder.addLabel("Email");
            activateButton = new JButton("Activate");
            activateEmailField = new TimerTextField() {

                @Override
                public void update() {
                    enableActivateButton();
                }
            };
            activateEmailField.setColumns(40);
            activateFormBuilder.add(activateEmailField);

            activateFormBuilder.nextRow();
            activateFormBuilder.addLabel("License Key");
            licenseKeyField = new TimerTextField() {

                @Override
                public void update() {
                    enableActivateButton();
                }
            };
            licenseKeyField.setColumns(40);
            activateFormBuilder.add(licenseKeyField);

            activatePanel.add(activateFormBuilder.getPanel());

            activateButton.setEnabled(false);
            JButton exitButton = new JButton("Exit");
            activatePanel.add(UIUtil.buildOKCancelBar(activateButton, exitButton), BorderLayout.SOUTH);

            exitButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    System.exit(1);
                }
            });

            JTabbedPane tabbedPane = new JTabbedPane();
            tabbedPane.addTab("Register", registerPanel);
            tabbedPane.addTab("Activate GENE-E", activatePanel);
            final JDialog dialog = new JDialog(UIUtil.getCurrentFrame(), "GENE-E License");

            activateButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {

                    String email = activateEmailField.getText().trim();
                    String key = licenseKeyField.getText().trim();

                    if (isValidLicense(email, key)) {
                        dialog.dispose();

                        Preferences p = Preferences.userNodeForPackage(Application.class);
                        p.putBoolean(APP_NAME + ".license.key", true);
                        p.put(APP_NAME + ".email", email);
                        p.put(APP_NAME + ".license", key);

                        try {
                            p.flush();
                            p.sync();
                        } catch (BackingStoreException ex) {
                            ex.printStackTrace();
                            UIUtil.showErrorDialog(UIUtil.getCurrentFrame(), "Unable to save license key");
                        }

                        TrackerUtil.trackEvent(email, "startup");
                    }
                }
            });

            UIUtil.setDialogBorder((JComponent) dialog.getContentPane());

            dialog.getContentPane().add(tabbedPane);

            dialog.setModal(true);
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            dialog.pack();
            dialog.setLocationRelativeTo(dialog.getParent());

            cancelButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    System.exit(1);
                }
            });

            okButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {

                    String email = emailTextField.getText().trim().toLowerCase();
                    String hear = hearAbout.getText();
                    String name = nameTextField.getText().trim();
                    String organization = organizationTextField.getText();

                    InputStream is = null;

                    try {
                        URL url = new URL("https://registration.example/register.php?email=" + URLEncoder.encode(email, "UTF-8") + "&name=" + URLEncoder.encode(name, "UTF-8")
                                + "&organization=" + URLEncoder.encode(organization, "UTF-8") + "&hear=" + URLEncoder.encode(hear, "UTF-8"));

                        URLConnection con = url.openConnection();
                        is = con.getInputStream();
                        byte[] response = new byte[100];

                        StringBuilder sb = new StringBuilder();
                        int bytesRead;
                        while ((bytesRead = is.read(response)) != -1) {

                            sb.append(new String(response, 0, bytesRead));
                        }

                        if ("1".equals(sb.toString().trim())) {
                            Preferences p = Preferences.userNodeForPackage(Application.class);
                            p.put(APP_NAME + ".email", email);
                            p.put(APP_NAME + ".name", name);
                            p.put(APP_NAME + ".organization", organization);

                            p.sync();

                            activateEmailField.setText(email);
                            tabbedPane.setSelectedIndex(1);

                            UIUtil.showMessageDialog(dialog, "Please check your email for your license key. This make take a minute.");
                        } else {
                            UIUtil.showErrorDialog(dialog, "Unable to register. Please try again.");
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        UIUtil.showErrorDialog(dialog, "Unable to register. Please try again.");
                    } finally {
                        try {
                            if (is != null) {
                                is.close();
                            }
                        } catch (IOException ioe) {
                        }
                    }
                }
            });

            dialog.setVisible(true);
            dialog.dispose();
        }

        private void enableActivateButton() {
            activateButton.setEnabled(isValidLicense(activateEmailField.getText().trim(), licenseKeyField.getText().trim()));
        }

        private void enableOkButton1() {
            String email = emailTextField.getText().trim().toLowerCase();
            okButton.setEnabled(email.length() > 0 &&
                    organizationTextField.getText().length() > 0 &&
                    isValidEmail(email));
        }
    }

    private static class OpenSessions {

        private JPanel checkBoxPanel = new JPanel();

        private JPanel panel;

        private OpenSessions() {

            File[] sessionDirs = SessionSaver.getSessionDirs();

            final Set<String> sessions = new HashSet();

            if (sessionDirs.length > 0) {

                panel = new JPanel(new BorderLayout());
                panel.add(new JLabel("Select sessions to load"), BorderLayout.NORTH);

                createForm(sessionDirs);

                panel.add(checkBoxPanel);

                if (UIUtil.showOkCancelDialog(UIUtil.getCurrentFrame(), panel, "Load Session")) {

                    int nc = checkBoxPanel.getComponentCount();
                    for (int i = 0; i < nc; i++) {
                        Component c = checkBoxPanel.getComponent(i);
                        if (c instanceof JCheckBox) {
                            if (((JCheckBox) c).isSelected()) {
                                sessions.add(((JCheckBox) c).getText());
                            }

                        }
                    }
                }
            }

            if (sessions.size() > 0) {

                new BackgroundTask<GENEEFolderNode[]>("Loading session") {
                    @Override
                    protected GENEEFolderNode[] doInBackground() throws Exception {
                        TrackerUtil.logEvent("Open Session");
                        return SessionSaver.open(sessions);
                    }

                    @Override
                    protected void succeeded(GENEEFolderNode[] sessionRootDirs) {

                        try {
                            for (GENEEFolderNode rootNode : sessionRootDirs) {

                                Enumeration children = rootNode.children();
                                while (children.hasMoreElements()) {
                                    GENEEFolderNode folder = (GENEEFolderNode) children.nextElement();
                                    folder.setSessionName(rootNode.getSessionName());
                                    folder.setParent(null);
                                    Application.add(folder, false);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.execute();
            }
        }

        private void createForm(File[] sessionDirs) {

            checkBoxPanel.removeAll();

            final FormBuilder formBuilder = new FormBuilder(checkBoxPanel);

            for (final File session : sessionDirs) {

                formBuilder.nextRow();

                JCheckBox cb = new JCheckBox(session.getName());
                formBuilder.addFirstColumn(cb);
                JButton deleteBtn = new JButton(new XIcon());
                deleteBtn.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (UIUtil.showOkCancelDialog(formBuilder.getPanel(), "Really delete " + session.getName() + "?", "")) {
                            try {
                                FileUtils.deleteDirectory(session);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                            }
                            createForm(SessionSaver.getSessionDirs());
                            checkBoxPanel.revalidate();
                            checkBoxPanel.repaint();
                        }
                    }
                });
                formBuilder.add(deleteBtn);
            }
        }
    }

    public static class Version {

        public String date;

        public String versionString;

        public Version(String versionString, String date) {
            this.versionString = versionString;
            this.date = date;
        }

        public boolean isLatest() {
            return "Latest version".equals(versionString);
        }
    }

    private Application() {
    }

    public static void main(String[] args) {

        try {
            if (singleInstanceListener == null) {
                SingleInstanceService singleInstanceService = (SingleInstanceService)
                        ServiceManager.lookup("javax.jnlp.SingleInstanceService");

                singleInstanceListener = new SingleInstanceListener() {

                    @Override
                    public void newActivation(String[] args) {
                        if (args.length > 0) {

                            final org.tornenex.genee.application.Application.BasicApplicationArgs argsp = new org.tornenex.genee.application.Application.BasicApplicationArgs(args);
                            ApplicationArgsLauncher openFile = new ApplicationArgsLauncher(argsp);

                            if (openFile.containsData()) {
                                openFile.open();
                                OpenRecentMenu.updateRecentFilesList(new File(argsp.getData()));
                            } else if (argsp.getArchive() != null) {

                                final String name = IOUtil.getBaseFileName(argsp.getArchive());
                                new BackgroundTask<GENEEFolderNode>("Loading " + name) {

                                    @Override
                                    protected GENEEFolderNode doInBackground() throws Exception {
                                        History history = new History("Opened " + name);
                                        ProjectGENEEResultTreeNode node = ExampleDatasetsMenu.createNodeFromArchive(IOUtil.getBaseFileName(argsp.getArchive()), argsp.getArchive());
                                        return new GENEEFolderNode("Open File", history, node);
                                    }

                                    @Override
                                    protected void succeeded(GENEEFolderNode node) {
                                        add(node);
                                    }

                                }.execute();
                            }
                        } else {
                            System.out.println("No args");
                        }
                    }
                };
                singleInstanceService.addSingleInstanceListener((SingleInstanceListener) singleInstanceListener);
            }
        } catch (Throwable t) {
        }

        if (OS.isMacOSX()) {
            if (!GraphicsEnvironment.isHeadless()) {
                SplashWindow.splash(org.tornenex.genee.application.Application.class.getResource("/org/tornenex/genee/resources/GENE-E-splash.gif"));
            }
            SplashWindow.startup("org.tornenex.genee.application.Application", args);
            SplashWindow.disposeSplash();
        } else {
            startup(args);
        }
    }

    public static void nodeStructureChanged() {
        UIUtil.invokeLater(new Runnable() {

            @Override
            public void run() {
                navigator.nodeStructureChanged();
            }
        });
    }

    public static void open(String path) {
        File f = new File(path);
        if (f.exists()) {
            path = IOUtil.getPath(f);
            String[] files = {path};
            OpenFileListener[] listenerList = getOpenFileActionListeners();
            for (OpenFileListener l : listenerList) {
                l.open(files, null);
            }
        }
    }

    public static boolean quit() {

        if (GraphicsEnvironment.isHeadless()) {
            System.exit(0);
            return true;
        }

        FormBuilder fb = new FormBuilder();
        fb.nextRow();
        fb.addSpanned(new JLabel("Are you sure you want to exit?"));

        java.util.List<GENEEFolderNode> newSessions = SessionSaver.getNewSessions();

        Preferences p = Preferences.userNodeForPackage(Application.class);

        final JCheckBox saveSessionCheckBox = new JCheckBox("Save session", p.getBoolean("save.session", true));

        if (newSessions.size() > 0) {
            fb.nextRow();
            fb.addSpanned(saveSessionCheckBox);
        }

        if (UIUtil.showOkCancelDialog(UIUtil.getCurrentFrame(), fb.getPanel(), APP_NAME)) {

            if (newSessions.size() > 0 && saveSessionCheckBox.isSelected()) {
                Map<GENEEFolderNode, String> nodeToSessionName = SessionSaver.showGui();


                if (nodeToSessionName != null && shutdownThread != null) {
                    shutdownThread.setNewSessionName(nodeToSessionName);
                }
            }

            p.putBoolean("save.session", saveSessionCheckBox.isSelected());
            try {
                p.sync();
            } catch (BackingStoreException e) {
                e.printStackTrace();
            }

            if (shutdownThread != null)
                shutdownThread.execute();

            System.exit(0);
        }

        return false;
    }

    /**
     * Restore the window state if possible, and return true if restored.
     */
    public static boolean restoreWindowState(String key, Component window) {

        if (window == null) {
            return false;
        }

        Preferences p = Preferences.userNodeForPackage(Application.class);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        String widthKey = screenSize.width + "." + screenSize.height + "." + key + ".width";
        String heighKey = screenSize.width + "." + screenSize.height + "." + key + ".height";
        String xKey = screenSize.width + "." + screenSize.height + "." + key + ".x";
        String yKey = screenSize.width + "." + screenSize.height + "." + key + ".y";

        int w = p.getInt(widthKey, -1);
        int h = p.getInt(heighKey, -1);
        int x = p.getInt(xKey, -1);
        int y = p.getInt(yKey, -1);

        if (w > 0 && h > 0 && x != -1 && y != -1) {
            window.setSize(w, h);
            window.setLocation(x, y);
            return true;
        }

        return false;
    }

    /**
     * Set the directory to store working files
     *
     * @param dir
     */
    public static void setGENEEDir(File dir) {

        Preferences p = Preferences.userNodeForPackage(Application.class);

        if (!CACHE_DIR.renameTo(dir)) {
            try {
                FileUtils.copyDirectory(CACHE_DIR, dir);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        p.put(CACHE_DIR_PROP, IOUtil.getPath(dir));
        CACHE_DIR = dir;

        try {
            p.sync();
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
    }

    public static void setWindowManager(org.tornenex.genee.application.WindowManager wm) {
        windowManager = wm;
    }

    public static void showAbout() {
        AboutAction.showAbout();
    }

    public static void showPreferences() {

        GENEETreeNode node = getWindowManager().getNode();
        if (node instanceof ViewableGENEETreeNode) {
            ((HeatMapPanel) ((ViewableGENEETreeNode) node).getDisplayInfo().getComponent()).getHeatMapEditorKit().getPreferencesAction().actionPerformed(null);
        }
    }

    public static void startup(String[] args) {

        org.tornenex.genee.application.Application.init(new BasicApplicationArgs(args));

        if (!hasProvidedLicenseKey()) {
            new LicenseKey();
        } else {
            openSessions();
        }
    }

    static Object getSingleInstanceListener() {
        return singleInstanceListener;
    }

    private static void getBuildStatus() {
        URL resource = Application.class.getResource("/org/tornenex/genee/resources/build.properties");
        Properties props = new Properties();
        InputStream is = null;
        try {
            is = resource.openStream();
            props.load(is);
        } catch (Exception ex) {
            buildStatus = BUILD_STATUS_DEV;
            return;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        String status = props.getProperty("status");
        if ("prod".equalsIgnoreCase(status)) {
            buildStatus = BUILD_STATUS_PROD;
        } else {
            buildStatus = BUILD_STATUS_DEV;
        }

    }

    private static boolean hasProvidedLicenseKey() {


        Preferences p = Preferences.userNodeForPackage(Application.class);
        String email = p.get(APP_NAME + ".email", "");
        if (p.getBoolean(APP_NAME + ".license.key", false)
                && !"".equals(email)) {

            // Log an event
            TrackerUtil.trackEvent(email, "startup");
            return true;
        }

        // Check system properties
        if (System.getProperty("genee.email") != null && System.getProperty("genee.license") != null) {
            return isValidLicense(System.getProperty("genee.email").trim(), System.getProperty("genee.license").trim());
        }

        return false;
    }

    public static String getLicenseKey(String email) {
        try {
            email = email.trim().toLowerCase();
            String salt = "LICENSE_SALT_PLACEHOLDER";
            MessageDigest digest = MessageDigest.getInstance("MD5");
            String input = email + salt;
            digest.update(input.getBytes(), 0, input.length());
            byte[] bytes = digest.digest();
            String val = new BigInteger(1, bytes).toString(16);
            return val;
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

    }

    public static boolean isValidLicense(String email, String key) {

            email = email.trim().toLowerCase();
            key = key.trim();

            if (isValidEmail(email)) {
                String val = getLicenseKey(email);
                return key.equals(val);
            }
            return false;
    }

    private static boolean isValidEmail(String email) {
        email = email.toLowerCase();
        return (email.indexOf('@') != -1) &&
                !email.contains("gmail") &&
                !email.contains("googlemail") &&
                !email.contains("yahoo") &&
                !email.contains("hotmail") &&
                !email.contains("aol.com") &&
                !email.contains("msn.com") &&
                !email.contains("live.com") &&
                !email.contains("zoho.com") &&
                !email.contains("outlook.com");
    }

    private static void openSessions() {

        UIUtil.invokeLater(new Runnable() {

            @Override
            public void run() {
                new OpenSessions();
            }
        });
    }
}
