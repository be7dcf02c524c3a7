package beldetia.alchemist.configbuilder;

import beldetia.alchemist.AlchemistProfile;
import beldetia.alchemist.utils.AlchemistErrorDialog;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.marvin.beans.MSketchPane;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

/**
 * Editor of a configuration: a list of the elements offered on the left, the configuration (an
 * ordered list of elements) on the right and the editor of the selected element below it. Elements
 * are added with the Add button or by dragging, and can be removed and reordered. A configuration
 * is valid when it has elements and each of them is valid and licensed. Changes of the
 * configuration and of its elements are reported to the listeners added with
 * {@link #addElementPropertyChangeListener(PropertyChangeListener)}.
 */
public class ConfigBuilderPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Property fired when the configuration (its elements or their settings) changes.
     */
    public static final String PROPERTY_KEY_CONFIGURATION_CHANGED = "ConfigBuilderPanel_ConfigurationChanged";

    private static final String PROPERTY_KEY_DIVIDER = "ConfigBuilderPanel_DividerLocation";

    private final DefaultListModel availableModel = new DefaultListModel();
    private final DefaultListModel configurationModel = new DefaultListModel();
    private final JList availableList = new JList(availableModel);
    private final JList configurationList = new JList(configurationModel);
    private final JTextArea helpArea = new JTextArea();
    private final JPanel editorHolder = new JPanel(new BorderLayout());
    private final JToolBar fileToolBar = new JToolBar();
    private final JSplitPane splitPane;
    private final PropertyChangeSupport elementChangeSupport = new PropertyChangeSupport(this);
    private final Map<String, AbstractConfigElementEditor> editors = new HashMap<String, AbstractConfigElementEditor>();
    private final Map<Class<?>, String> editorClassNames = new HashMap<Class<?>, String>();

    private AlchemistProfile profile;
    private MarvinLicenseSupport licenseSupport = null;
    private boolean ignoreMissingLicense = false;
    private String defaultHelpText = "Select an action from the list on the left, and press 'Add >' to append "
            + "it to the list on the right. The order of the actions can be changed with the up and down buttons. "
            + "Selecting an action on the right shows its options.";
    private String defaultTag = null;
    private Action openFileAction = null;
    private Action saveFileAction = null;

    private final PropertyChangeListener elementListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            if (AbstractSketchConfigElement.PROPERTY_KEY_EDITOR_MODE.equals(evt.getPropertyName())
                    && "external".equals(evt.getNewValue())) {
                editStructure((AbstractSketchConfigElement) evt.getSource());
            }
            configurationList.repaint();
            elementChangeSupport.firePropertyChange(evt);
        }
    };

    /**
     * Creates an editor offering the elements defined in a class path resource.
     *
     * @param elementConfigurationPath the element definitions, null for none
     * @param profile the settings kept between runs
     */
    public ConfigBuilderPanel(String elementConfigurationPath, AlchemistProfile profile)
            throws MarshalException, ValidationException, FileNotFoundException {
        super(new BorderLayout());
        this.profile = profile == null ? new AlchemistProfile() : profile;

        availableList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        availableList.setCellRenderer(new ElementRenderer());
        if (!GraphicsEnvironment.isHeadless()) {
            availableList.setDragEnabled(true);
        }
        configurationList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        configurationList.setCellRenderer(new ElementRenderer());
        ConfigElementTransferHandler handler = new ConfigElementTransferHandler(availableList, configurationList, this);
        availableList.setTransferHandler(handler);
        configurationList.setTransferHandler(handler);

        availableList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                ConfigElement element = (ConfigElement) availableList.getSelectedValue();
                showHelp(element);
            }
        });
        availableList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && availableList.getSelectedValue() != null) {
                    addElement((ConfigElement) availableList.getSelectedValue());
                }
            }
        });
        configurationList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    showEditor((ConfigElement) configurationList.getSelectedValue());
                }
            }
        });

        helpArea.setEditable(false);
        helpArea.setLineWrap(true);
        helpArea.setWrapStyleWord(true);
        helpArea.setRows(6);
        helpArea.setText(defaultHelpText);

        JPanel left = new JPanel(new BorderLayout(4, 4));
        left.add(new JLabel("Available"), BorderLayout.NORTH);
        left.add(new JScrollPane(availableList), BorderLayout.CENTER);
        left.add(new JScrollPane(helpArea), BorderLayout.SOUTH);

        JPanel buttons = new JPanel();
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
        buttons.add(createButton("Add >", new Runnable() {
            public void run() {
                if (availableList.getSelectedValue() != null) {
                    addElement((ConfigElement) availableList.getSelectedValue());
                }
            }
        }, null));
        buttons.add(createButton("< Remove", new Runnable() {
            public void run() {
                removeSelected();
            }
        }, null));
        buttons.add(createButton("Up", new Runnable() {
            public void run() {
                moveSelected(-1);
            }
        }, "/beldetia/alchemist/images/up.gif"));
        buttons.add(createButton("Down", new Runnable() {
            public void run() {
                moveSelected(1);
            }
        }, "/beldetia/alchemist/images/down.gif"));
        buttons.add(createButton("Clear", new Runnable() {
            public void run() {
                clear();
            }
        }, "/beldetia/alchemist/images/clear.gif"));

        JPanel right = new JPanel(new BorderLayout(4, 4));
        right.add(new JLabel("Configuration"), BorderLayout.NORTH);
        JPanel configuration = new JPanel(new BorderLayout(4, 4));
        configuration.add(new JScrollPane(configurationList), BorderLayout.CENTER);
        configuration.add(buttons, BorderLayout.WEST);
        JSplitPane editorSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, configuration, new JScrollPane(editorHolder));
        editorSplit.setResizeWeight(0.5);
        right.add(editorSplit, BorderLayout.CENTER);

        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
        splitPane.setResizeWeight(0.4);
        fileToolBar.setFloatable(false);
        fileToolBar.setVisible(false);
        add(fileToolBar, BorderLayout.NORTH);
        add(splitPane, BorderLayout.CENTER);
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        setPreferredSize(new Dimension(640, 420));
        applyProfile();

        if (elementConfigurationPath != null) {
            ConfigElementFactory factory;
            try {
                factory = new ConfigElementFactory(elementConfigurationPath);
            } catch (IllegalArgumentException e) {
                throw new FileNotFoundException(e.getMessage());
            }
            for (String id : factory.getElementIds()) {
                ConfigElement element = factory.create(id);
                addConfigElement(element, element.getEditorClassName());
            }
        }
    }

    private JButton createButton(String text, final Runnable action, String iconPath) {
        JButton button = new JButton(new AbstractAction(text, AlchemistIconFactory.getIcon(iconPath)) {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                action.run();
            }
        });
        button.setAlignmentX(Component.CENTER_ALIGNMENT);
        button.setMaximumSize(new Dimension(Integer.MAX_VALUE, button.getPreferredSize().height));
        return button;
    }

    /**
     * Offers an element; the elements of its class in the configuration are edited by the given editor.
     */
    public void addConfigElement(ConfigElement element, String editorClassName) {
        editorClassNames.put(element.getClass(), editorClassName);
        availableModel.addElement(element);
    }

    /**
     * Stops offering the elements with the given ids or names.
     */
    public void removeConfigElements(String[] names) {
        List<String> list = Arrays.asList(names);
        for (int i = availableModel.size() - 1; i >= 0; i--) {
            ConfigElement element = (ConfigElement) availableModel.get(i);
            if (list.contains(element.getId()) || list.contains(element.getName())) {
                availableModel.remove(i);
            }
        }
    }

    /**
     * Appends a copy of an offered element to the configuration and selects it.
     */
    public void addElement(ConfigElement element) {
        try {
            ConfigElement copy = element.clone();
            append(copy);
            configurationList.setSelectedIndex(configurationModel.size() - 1);
            fireConfigurationChanged();
        } catch (CloneNotSupportedException e) {
            AlchemistErrorDialog.showError("Cannot add " + element.getName(), e);
        }
    }

    private void append(ConfigElement element) {
        element.addPropertyChangeListener(elementListener);
        configurationModel.addElement(element);
    }

    private void removeSelected() {
        int[] indices = configurationList.getSelectedIndices();
        for (int i = indices.length - 1; i >= 0; i--) {
            ((ConfigElement) configurationModel.get(indices[i])).removePropertyChangeListener(elementListener);
            configurationModel.remove(indices[i]);
        }
        if (indices.length > 0) {
            fireConfigurationChanged();
        }
    }

    private void moveSelected(int direction) {
        int index = configurationList.getSelectedIndex();
        int target = index + direction;
        if (index < 0 || target < 0 || target >= configurationModel.size()) {
            return;
        }
        Object element = configurationModel.remove(index);
        configurationModel.add(target, element);
        configurationList.setSelectedIndex(target);
        fireConfigurationChanged();
    }

    /**
     * Removes every element of the configuration.
     */
    public void clear() {
        for (int i = 0; i < configurationModel.size(); i++) {
            ((ConfigElement) configurationModel.get(i)).removePropertyChangeListener(elementListener);
        }
        configurationModel.clear();
        showEditor(null);
        fireConfigurationChanged();
    }

    /**
     * @return the elements of the configuration, in order
     */
    public ConfigElement[] getConfiguration() {
        ConfigElement[] elements = new ConfigElement[configurationModel.size()];
        configurationModel.copyInto(elements);
        return elements;
    }

    /**
     * Replaces the configuration by the elements read.
     */
    public void readConfiguration(ConfigurationReader reader) {
        clear();
        for (ConfigElement element : reader.readConfiguration()) {
            append(element);
        }
        fireConfigurationChanged();
    }

    /**
     * Writes the configuration.
     */
    public void writeConfiguration(ConfigurationWriter writer) throws IOException {
        writer.writeConfiguration(getConfiguration());
    }

    /**
     * @return true if the configuration has elements and each is valid and licensed
     */
    public boolean isValidConfiguration() {
        if (configurationModel.isEmpty()) {
            return false;
        }
        for (ConfigElement element : getConfiguration()) {
            if (!element.isValid() || !isLicensed(element)) {
                return false;
            }
        }
        return true;
    }

    private boolean isLicensed(ConfigElement element) {
        return ignoreMissingLicense || element.getRequiredLicense() == null || licenseSupport == null
                || licenseSupport.isLicensed(element.getRequiredLicense());
    }

    public void setLicenseSupport(MarvinLicenseSupport licenseSupport) {
        this.licenseSupport = licenseSupport;
        refreshLicenses();
    }

    /**
     * Accepts elements whose license is missing.
     */
    public void setIgnoreMissingLicense(boolean ignore) {
        this.ignoreMissingLicense = ignore;
        refreshLicenses();
    }

    /**
     * Checks the licenses of the elements again, e.g. after licenses were added.
     */
    public void refreshLicenses() {
        availableList.repaint();
        configurationList.repaint();
        fireConfigurationChanged();
    }

    /**
     * Sets the help text shown while no offered element is selected.
     */
    public void setDefaultHelpText(String text) {
        defaultHelpText = text;
        if (availableList.getSelectedValue() == null) {
            helpArea.setText(text);
            helpArea.setCaretPosition(0);
        }
    }

    /**
     * Sets the category of the configuration edited (e.g. "molecule" for a structure table). It is
     * not written as a group of the elements added: a Standardizer action with a group runs only
     * while that group ("target" or "query") is active, so a tagged action would never run.
     */
    public void setDefaultTag(String tag) {
        this.defaultTag = tag;
    }

    public void setOpenFileAction(Action action) {
        this.openFileAction = action;
        updateFileToolBar();
    }

    public void setSaveFileAction(Action action) {
        this.saveFileAction = action;
        updateFileToolBar();
    }

    /**
     * Shows or hides the open and save buttons.
     */
    public void setFileSupportEnabled(boolean enabled) {
        fileToolBar.setVisible(enabled && (openFileAction != null || saveFileAction != null));
    }

    private void updateFileToolBar() {
        fileToolBar.removeAll();
        if (openFileAction != null) {
            fileToolBar.add(openFileAction);
        }
        if (saveFileAction != null) {
            fileToolBar.add(saveFileAction);
        }
    }

    public AlchemistProfile getProfile() {
        return profile;
    }

    public void setProfile(AlchemistProfile profile) {
        this.profile = profile;
        applyProfile();
    }

    /**
     * Stores the layout of the editor in the profile.
     */
    public void updateProfile() {
        profile.put(PROPERTY_KEY_DIVIDER, String.valueOf(splitPane.getDividerLocation()));
    }

    private void applyProfile() {
        Object divider = profile.get(PROPERTY_KEY_DIVIDER);
        if (divider != null) {
            try {
                splitPane.setDividerLocation(Integer.parseInt(divider.toString()));
            } catch (NumberFormatException e) {
                // the stored layout is ignored
            }
        }
    }

    public void addElementPropertyChangeListener(PropertyChangeListener listener) {
        elementChangeSupport.addPropertyChangeListener(listener);
    }

    public void removeElementPropertyChangeListener(PropertyChangeListener listener) {
        elementChangeSupport.removePropertyChangeListener(listener);
    }

    private void fireConfigurationChanged() {
        elementChangeSupport.firePropertyChange(PROPERTY_KEY_CONFIGURATION_CHANGED, null, getConfiguration());
    }

    private void showHelp(ConfigElement element) {
        helpArea.setText(element == null || element.getHelpText() == null ? defaultHelpText : element.getHelpText());
        helpArea.setCaretPosition(0);
    }

    private void showEditor(ConfigElement element) {
        editorHolder.removeAll();
        String editorClassName = element == null ? null : editorClassNames.get(element.getClass());
        if (editorClassName != null) {
            AbstractConfigElementEditor editor = getEditor(editorClassName);
            if (editor != null) {
                editor.setElement(element);
                editorHolder.add(editor.getEditorComponent(), BorderLayout.CENTER);
            }
        } else if (element != null) {
            JLabel label = new JLabel(element.getName() + " has no options.");
            label.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
            editorHolder.add(label, BorderLayout.NORTH);
        }
        editorHolder.revalidate();
        editorHolder.repaint();
    }

    private AbstractConfigElementEditor getEditor(String className) {
        if (!editors.containsKey(className)) {
            try {
                editors.put(className, Class.forName(className).asSubclass(AbstractConfigElementEditor.class)
                        .getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException | ClassCastException e) {
                editors.put(className, null);
            }
        }
        return editors.get(className);
    }

    /**
     * Lets the user draw the structure of a sketch element in a dialog.
     */
    private void editStructure(final AbstractSketchConfigElement element) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                final MSketchPane sketch = new MSketchPane();
                if (element.getMolecule() != null) {
                    sketch.setMol(element.getMolecule());
                }
                final JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(ConfigBuilderPanel.this),
                        element.getName());
                dialog.setModal(true);
                final Molecule[] result = new Molecule[1];
                JPanel buttons = new JPanel(new GridLayout(1, 2, 4, 4));
                buttons.add(new JButton(new AbstractAction("OK") {
                    private static final long serialVersionUID = 1L;

                    public void actionPerformed(ActionEvent e) {
                        result[0] = sketch.getMol();
                        dialog.dispose();
                    }
                }));
                buttons.add(new JButton(new AbstractAction("Cancel") {
                    private static final long serialVersionUID = 1L;

                    public void actionPerformed(ActionEvent e) {
                        dialog.dispose();
                    }
                }));
                JPanel south = new JPanel(new BorderLayout());
                south.add(buttons, BorderLayout.EAST);
                dialog.getContentPane().add(sketch, BorderLayout.CENTER);
                dialog.getContentPane().add(south, BorderLayout.SOUTH);
                dialog.setSize(520, 440);
                dialog.setLocationRelativeTo(ConfigBuilderPanel.this);
                dialog.setVisible(true);
                element.finishEditing(result[0]);
            }
        });
    }

    /**
     * Shows elements with their icons; invalid or unlicensed ones in red.
     */
    private final class ElementRenderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof ConfigElement) {
                ConfigElement element = (ConfigElement) value;
                label.setText(element.getName());
                label.setIcon(element.getDefaultIcon());
                label.setToolTipText(element.getTooltip());
                if (list == configurationList && (!element.isValid() || !isLicensed(element))) {
                    label.setForeground(isSelected ? Color.PINK : Color.RED);
                } else if (list == availableList && !isLicensed(element)) {
                    label.setForeground(Color.GRAY);
                }
            }
            return label;
        }
    }
}
