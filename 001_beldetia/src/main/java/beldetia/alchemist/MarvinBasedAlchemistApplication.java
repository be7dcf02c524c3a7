package beldetia.alchemist;

import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.marvin.uif.action.ComponentProvider;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * A desktop tool with a document, menus and tool bars. The menus and tool bars are read from a
 * menu configuration resource:
 * <pre>
 * &lt;menuconfiguration&gt;
 *   &lt;action id="open" builtin="open" name="Open..." icon="/path.gif" accelerator="control O"/&gt;
 *   &lt;action id="expandTree" class="...ExpandTreeAction" name="Expand Tree" tooltip="..."/&gt;
 *   &lt;menubar&gt;&lt;menu name="File"&gt;&lt;item action="open"/&gt;&lt;separator/&gt;&lt;/menu&gt;&lt;/menubar&gt;
 *   &lt;toolbar id="fileToolbar"&gt;&lt;item action="open"/&gt;&lt;/toolbar&gt;
 * &lt;/menuconfiguration&gt;
 * </pre>
 * Built-in actions (new, open, save, saveAs, exit, help, about) call the document handlers of the
 * tool; other actions are created from their class and get the tool under the key
 * {@link #APP_INSTANCE_KEY}. With a resource bundle, the name and tooltip of an action are the
 * bundle's "id.name" and "id.tooltip" entries when present.
 */
public abstract class MarvinBasedAlchemistApplication extends AlchemistApplication {

    /**
     * The key under which each action holds the tool.
     */
    public static final String APP_INSTANCE_KEY = "AlchemistApplication_AppInstance";

    /**
     * Configures the actions created from a menu configuration.
     */
    public interface ActionConfigurer {

        /**
         * Called for each action created, before the menus are built.
         */
        void configure(String id, Action action);
    }

    /**
     * The actions of the tool, by id.
     */
    public static final class ActionSet {
        private final Map<String, Action> actions = new LinkedHashMap<String, Action>();

        /**
         * @return the action of the id, or null
         */
        public Action getAction(String id) {
            return actions.get(id);
        }

        /**
         * @return the ids of the actions, in configuration order
         */
        public String[] getActionIDs() {
            return actions.keySet().toArray(new String[actions.size()]);
        }
    }

    /**
     * The user interface built from the menu configuration: the actions, menu bar and tool bars.
     */
    public static final class GuiModule {
        private final ActionSet actions = new ActionSet();
        private final Map<String, JToolBar> toolbars = new LinkedHashMap<String, JToolBar>();

        public ActionSet getActions() {
            return actions;
        }
    }

    /** The file chooser of the open and save dialogs. */
    protected JFileChooser fileChooser = new AlchemistFileChooser();

    private GuiModule guiModule = null;
    private final JPanel toolbarPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    private final String title;
    private String documentPath = null;
    private boolean documentChanged = false;
    private boolean documentPathInFrameTitle = false;
    private String saveFilterFormat = null;

    public MarvinBasedAlchemistApplication(String title, Image image) {
        super(title, image);
        this.title = title;
        getApplicationFrame().getContentPane().add(toolbarPanel, BorderLayout.NORTH);
    }

    /**
     * Builds the menus and tool bars from a menu configuration resource.
     */
    public void setMenuResources(String path) {
        setMenuResources(path, null, new ActionConfigurer() {
            public void configure(String id, Action action) {
                action.putValue(APP_INSTANCE_KEY, MarvinBasedAlchemistApplication.this);
            }
        });
    }

    /**
     * Builds the menus and tool bars from a menu configuration resource, with names from a
     * resource bundle; the configurer prepares each action.
     */
    public void setMenuResources(String path, String bundleBaseName, ActionConfigurer configurer) {
        ResourceBundle bundle = null;
        if (bundleBaseName != null) {
            try {
                bundle = ResourceBundle.getBundle(bundleBaseName.replace('/', '.'));
            } catch (MissingResourceException e) {
                bundle = null;
            }
        }
        Element root = readConfiguration(path);
        guiModule = new GuiModule();
        List<AlchemistToggleAction> toggles = new ArrayList<AlchemistToggleAction>();
        for (Object o : root.elements("action")) {
            Element e = (Element) o;
            String id = e.attributeValue("id");
            Action action = createAction(e, bundle);
            if (e.attributeValue("builtin") == null) {
                configurer.configure(id, action);
            }
            if (action instanceof AlchemistToggleAction) {
                toggles.add((AlchemistToggleAction) action);
            }
            guiModule.actions.actions.put(id, action);
        }
        JMenuBar menuBar = new JMenuBar();
        Element menubar = root.element("menubar");
        if (menubar != null) {
            for (Object o : menubar.elements("menu")) {
                menuBar.add(createMenu((Element) o, bundle));
            }
        }
        getApplicationFrame().setJMenuBar(menuBar);
        toolbarPanel.removeAll();
        for (Object o : root.elements("toolbar")) {
            Element e = (Element) o;
            JToolBar toolbar = createToolbar(e);
            String id = e.attributeValue("id");
            guiModule.toolbars.put(id, toolbar);
            toolbarPanel.add(toolbar);
            Object visible = getApplicationState().getProperty(getToolbarPropertyName(id));
            toolbar.setVisible(!(visible instanceof Boolean) || (Boolean) visible);
        }
        for (AlchemistToggleAction toggle : toggles) {
            toggle.initializeListener();
        }
        getApplicationFrame().getRootPane().revalidate();
    }

    private static Element readConfiguration(String path) {
        String resource = path.startsWith("/") ? path.substring(1) : path;
        InputStream in = MarvinBasedAlchemistApplication.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            throw new IllegalArgumentException("Missing menu configuration: " + path);
        }
        try {
            Document document = new SAXReader().read(in);
            return document.getRootElement();
        } catch (DocumentException e) {
            throw new IllegalArgumentException("Invalid menu configuration: " + path, e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    private Action createAction(Element e, ResourceBundle bundle) {
        String id = e.attributeValue("id");
        String builtin = e.attributeValue("builtin");
        Action action;
        if (builtin != null) {
            action = createBuiltinAction(builtin);
        } else {
            try {
                action = Class.forName(e.attributeValue("class")).asSubclass(Action.class)
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | RuntimeException ex) {
                throw new IllegalArgumentException("Cannot create action " + id, ex);
            }
        }
        action.putValue(Action.NAME, text(bundle, id + ".name", e.attributeValue("name", id)));
        String tooltip = text(bundle, id + ".tooltip", e.attributeValue("tooltip"));
        if (tooltip != null) {
            action.putValue(Action.SHORT_DESCRIPTION, tooltip);
        }
        if (e.attributeValue("icon") != null) {
            action.putValue(Action.SMALL_ICON, AlchemistIconFactory.getIcon(e.attributeValue("icon")));
        }
        if (e.attributeValue("accelerator") != null) {
            action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(e.attributeValue("accelerator")));
        }
        if ("false".equals(e.attributeValue("enabled"))) {
            action.setEnabled(false);
        }
        return action;
    }

    private static String text(ResourceBundle bundle, String key, String fallback) {
        if (bundle != null && bundle.containsKey(key)) {
            return bundle.getString(key);
        }
        return fallback;
    }

    private Action createBuiltinAction(final String name) {
        return new AbstractAction(name) {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                if ("new".equals(name)) {
                    newDocumentActionHandler();
                } else if ("open".equals(name)) {
                    String path = showOpenDialog(null);
                    if (path != null) {
                        openDocumentActionHandler(path);
                    }
                } else if ("save".equals(name)) {
                    saveDocumentActionHandler();
                } else if ("saveAs".equals(name)) {
                    saveAsDocumentActionHandler();
                } else if ("exit".equals(name)) {
                    exitProgramActionHandler();
                } else if ("help".equals(name)) {
                    helpActionHandler();
                } else if ("about".equals(name)) {
                    aboutActionHandler();
                }
            }
        };
    }

    private JMenu createMenu(Element e, ResourceBundle bundle) {
        String name = e.attributeValue("name");
        JMenu menu = new JMenu(text(bundle, e.attributeValue("id", "") + ".name", name));
        for (Object o : e.elements()) {
            Element child = (Element) o;
            if ("menu".equals(child.getName())) {
                menu.add(createMenu(child, bundle));
            } else if ("separator".equals(child.getName())) {
                menu.addSeparator();
            } else if ("item".equals(child.getName())) {
                Action action = guiModule.actions.getAction(child.attributeValue("action"));
                if (action == null) {
                    throw new IllegalArgumentException("Unknown action: " + child.attributeValue("action"));
                }
                JMenuItem item;
                if (action instanceof AlchemistToggleAction) {
                    item = ((AlchemistToggleAction) action).isRadio() ? new JRadioButtonMenuItem(action)
                            : new JCheckBoxMenuItem(action);
                } else {
                    item = new JMenuItem(action);
                }
                menu.add(item);
            }
        }
        return menu;
    }

    private JToolBar createToolbar(Element e) {
        JToolBar toolbar = new JToolBar(e.attributeValue("id"));
        for (Object o : e.elements()) {
            Element child = (Element) o;
            if ("separator".equals(child.getName())) {
                toolbar.addSeparator();
                continue;
            }
            Action action = guiModule.actions.getAction(child.attributeValue("action"));
            if (action == null) {
                throw new IllegalArgumentException("Unknown action: " + child.attributeValue("action"));
            }
            JComponent item = null;
            if (action instanceof ComponentProvider.ToolBarItemProvider) {
                item = ((ComponentProvider.ToolBarItemProvider) action).getToolBarItem();
            }
            if (item == null) {
                AbstractButton button = action instanceof AlchemistToggleAction ? new JToggleButton(action)
                        : new JButton(action);
                if (action.getValue(Action.SMALL_ICON) != null) {
                    button.setHideActionText(true);
                }
                button.setFocusable(false);
                item = button;
            }
            toolbar.add(item);
        }
        return toolbar;
    }

    /**
     * @return the user interface built from the menu configuration, or null before it
     */
    public GuiModule getGuiModule() {
        return guiModule;
    }

    /**
     * @return the tool bar of the id, or null
     */
    public JToolBar getToolbar(String id) {
        return guiModule == null ? null : guiModule.toolbars.get(id);
    }

    private static String getToolbarPropertyName(String id) {
        return "AlchemistApplication_" + id + "Visible";
    }

    public boolean isToolbarVisible(String id) {
        JToolBar toolbar = getToolbar(id);
        return toolbar != null && toolbar.isVisible();
    }

    /**
     * Shows or hides a tool bar; the choice is kept in the application state.
     */
    public void setToolbarVisible(String id, boolean visible) {
        JToolBar toolbar = getToolbar(id);
        if (toolbar == null) {
            return;
        }
        boolean old = toolbar.isVisible();
        toolbar.setVisible(visible);
        getApplicationState().setPersistentProperty(getToolbarPropertyName(id), visible);
        toolbarPanel.revalidate();
        notifier.firePropertyChange(getToolbarPropertyName(id), old, visible);
    }

    /**
     * Enables or disables the action of the id, if there is one.
     */
    public void setActionEnabled(String id, boolean enabled) {
        Action action = guiModule == null ? null : guiModule.actions.getAction(id);
        if (action != null) {
            action.setEnabled(enabled);
        }
    }

    // ---------------------------------------------------------------- document

    public String getDocumentPath() {
        return documentPath;
    }

    protected void setDocumentPath(String path) {
        documentPath = path;
        updateTitle();
    }

    protected boolean isDocumentChanged() {
        return documentChanged;
    }

    public void setDocumentChanged(boolean changed) {
        documentChanged = changed;
        updateTitle();
    }

    /**
     * Whether the window title shows the document's path.
     */
    public void setDocumentPathInFrameTitle(boolean show) {
        documentPathInFrameTitle = show;
        updateTitle();
    }

    private void updateTitle() {
        String text = title;
        if (documentPathInFrameTitle && documentPath != null) {
            text += " - " + documentPath + (documentChanged ? " *" : "");
        }
        getApplicationFrame().setTitle(text);
    }

    /**
     * @return the format of the filter the document was saved with (or of the file opened), or null
     */
    public String getSaveFilterFormat() {
        return saveFilterFormat;
    }

    protected String getOpenFileChooserTitle() {
        return "Open";
    }

    protected String getSaveFileChooserTitle() {
        return "Save";
    }

    /**
     * @return the filters of the open dialog
     */
    protected FileFilter[] getOpenFileFilters() {
        return new FileFilter[0];
    }

    /**
     * @return the filters of the open dialog of a context; here those of the document
     */
    protected FileFilter[] getOpenFileFilters(String context) {
        return getOpenFileFilters();
    }

    /**
     * @return the filters of the save dialog
     */
    protected FileFilter[] getSaveFileFilters() {
        return new FileFilter[0];
    }

    /**
     * Asks for a file to open, with the filters of the context (null: the document's).
     *
     * @return the path chosen, or null
     */
    public String showOpenDialog(String context) {
        fileChooser.resetChoosableFileFilters();
        FileFilter[] filters = getOpenFileFilters(context);
        for (FileFilter filter : filters) {
            fileChooser.addChoosableFileFilter(filter);
        }
        if (filters.length > 0) {
            fileChooser.setFileFilter(filters[0]);
        }
        fileChooser.setDialogTitle(getOpenFileChooserTitle());
        if (fileChooser.showOpenDialog(getApplicationFrame()) == JFileChooser.APPROVE_OPTION) {
            return fileChooser.getSelectedFile().getAbsolutePath();
        }
        return null;
    }

    /**
     * Asks for the file to save the document in; an extension missing from the name is taken from
     * the chosen molecule file filter.
     *
     * @return the path chosen, or null
     */
    protected String showSaveDialog() {
        fileChooser.resetChoosableFileFilters();
        FileFilter[] filters = getSaveFileFilters();
        for (FileFilter filter : filters) {
            fileChooser.addChoosableFileFilter(filter);
        }
        if (filters.length > 0) {
            fileChooser.setFileFilter(filters[0]);
        }
        fileChooser.setDialogTitle(getSaveFileChooserTitle());
        if (fileChooser.showSaveDialog(getApplicationFrame()) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = fileChooser.getSelectedFile();
        FileFilter filter = fileChooser.getFileFilter();
        if (filter instanceof MolFileFilter) {
            saveFilterFormat = ((MolFileFilter) filter).getFormat();
            if (!file.getName().contains(".")) {
                file = new File(file.getPath() + "." + ((MolFileFilter) filter).getExtension());
            }
        } else if (filter != null && !file.getName().contains(".") && filter.getDescription().contains("XML")) {
            file = new File(file.getPath() + ".xml");
        }
        if (!(filter instanceof MolFileFilter)) {
            // Another filter: the format of the chosen file's extension, if it names one
            MFileFormat format = MFileFormatUtil.getFormatByExtension(file.getName().substring(file.getName().lastIndexOf('.') + 1));
            if (format != null) {
                saveFilterFormat = format.getName();
            }
        }
        return file.getAbsolutePath();
    }

    /**
     * Starts a new document.
     */
    protected void newDocumentActionHandler() {
        documentPath = null;
        setDocumentChanged(false);
    }

    /**
     * Records the path of an opened document; the tool reads it.
     */
    protected void openDocumentActionHandler(String path) {
        documentPath = path;
        // Save writes the document back in the format of its file
        MFileFormat format = MFileFormatUtil.getFormatByExtension(path.substring(path.lastIndexOf('.') + 1));
        saveFilterFormat = format != null ? format.getName() : null;
        setDocumentChanged(false);
    }

    /**
     * Asks for a path if the document has none; the tool then writes it to
     * {@link #getDocumentPath()}.
     */
    protected void saveDocumentActionHandler() {
        if (documentPath == null) {
            String path = showSaveDialog();
            if (path == null) {
                return;
            }
            documentPath = path;
        }
        setDocumentChanged(false);
    }

    /**
     * Asks for a new path and saves the document there.
     */
    protected void saveAsDocumentActionHandler() {
        String path = showSaveDialog();
        if (path != null) {
            documentPath = path;
            saveDocumentActionHandler();
        }
    }

    /**
     * Closes the tool, asking first whether a changed document is to be dropped.
     */
    protected void exitProgramActionHandler() {
        if (documentChanged && JOptionPane.showConfirmDialog(getApplicationFrame(),
                "The document has changed. Exit without saving?", "Exit", JOptionPane.YES_NO_OPTION)
                != JOptionPane.YES_OPTION) {
            return;
        }
        close();
    }

    @Override
    protected boolean frameClosing() {
        exitProgramActionHandler();
        return false;
    }

    /**
     * Shows the help of the tool; tools with help pages override it.
     */
    protected void helpActionHandler() {
        showMessageBox("Help", "No help is available for " + title + ".", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Shows the About dialog of the tool.
     */
    protected void aboutActionHandler() {
        showMessageBox("About", title, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Called after the licenses were changed.
     */
    protected void licenseManagerClosed() {
    }

    @Override
    protected Dimension getDefaultWindowSize() {
        return new Dimension(900, 700);
    }
}
