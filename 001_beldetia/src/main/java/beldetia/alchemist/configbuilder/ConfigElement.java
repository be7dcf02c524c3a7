package beldetia.alchemist.configbuilder;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.dom4j.Element;

/**
 * One action of a configuration (a Standardizer action, a structure checker) as the
 * configuration editor shows it: its id, name, icon, tooltip and help text come from the element
 * definitions; subclasses add the action's settings, check them in {@link #validate()} and write
 * them in {@link #store(Element)}. An element without settings is written as an XML element
 * named by its id. Changes are reported through {@link #getPropertyChangeSupport()}; each change
 * makes the element check its settings again.
 */
public class ConfigElement implements Cloneable, Transferable {

    /**
     * The data flavor of elements dragged between the lists of the editor.
     */
    public static final DataFlavor FLAVOR = new DataFlavor(ConfigElement.class, "Configuration element");

    /**
     * Property fired when the validity of the element changes.
     */
    public static final String PROPERTY_KEY_VALID = "ConfigElement_Valid";

    private String id = null;
    private String name = null;
    private String tooltip = null;
    private String helpText = null;
    private Icon icon = null;
    private String editorClassName = null;
    private String requiredLicense = null;
    private boolean valid = true;
    private List<String> groups = new ArrayList<String>();
    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    public ConfigElement() {
        addRevalidation();
    }

    /**
     * Checks the settings again after each reported change.
     */
    private void addRevalidation() {
        propertyChangeSupport.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                if (!PROPERTY_KEY_VALID.equals(evt.getPropertyName())) {
                    validate();
                }
            }
        });
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the name shown in the editor, the id if no name is set
     */
    public String getName() {
        return name != null ? name : id;
    }

    public void setName(String name) {
        String old = this.name;
        this.name = name;
        propertyChangeSupport.firePropertyChange("name", old, name);
    }

    public String getTooltip() {
        return tooltip != null ? tooltip : getName();
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public String getHelpText() {
        return helpText;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    /**
     * @return the icon of the element
     */
    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    /**
     * @return the icon shown for the element in lists
     */
    public Icon getDefaultIcon() {
        return getIcon();
    }

    /**
     * @return the class name of the element's editor, or null
     */
    public String getEditorClassName() {
        return editorClassName;
    }

    public void setEditorClassName(String editorClassName) {
        this.editorClassName = editorClassName;
    }

    /**
     * @return the licensed product the action needs, or null
     */
    public String getRequiredLicense() {
        return requiredLicense;
    }

    public void setRequiredLicense(String product) {
        this.requiredLicense = product;
    }

    /**
     * @return true if the settings are the defaults of the action
     */
    public boolean isDefault() {
        return true;
    }

    /**
     * @return true if the settings allow the action to run
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Sets the validity and reports a change.
     */
    protected void setValid(boolean valid) {
        boolean old = this.valid;
        this.valid = valid;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_VALID, old, valid);
    }

    /**
     * Checks the settings and sets the validity; elements without settings are valid.
     */
    protected void validate() {
        setValid(true);
    }

    /**
     * Adds the element to a configuration group.
     */
    public void addGroup(String group) {
        if (!groups.contains(group)) {
            groups.add(group);
        }
    }

    /**
     * @return the configuration groups of the element
     */
    public List<String> getGroups() {
        return groups;
    }

    /**
     * Writes the element as a child of the configuration's actions element.
     */
    public void store(Element rootElement) {
        store(rootElement, getId());
    }

    /**
     * Adds a child XML element of the given name with the element's id and groups, lets the
     * subclass store its custom properties, and returns it for the subclass's attributes.
     */
    protected Element store(Element rootElement, String elementName) {
        Element e = rootElement.addElement(elementName);
        if (getId() != null) {
            e.addAttribute("ID", getId());
        }
        if (!groups.isEmpty()) {
            e.addAttribute("Groups", String.join(",", groups));
        }
        storeCustomProperties(e);
        return e;
    }

    /**
     * Writes further properties of a subclass; nothing here.
     */
    protected void storeCustomProperties(Element element) {
    }

    public PropertyChangeSupport getPropertyChangeSupport() {
        return propertyChangeSupport;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(property, listener);
    }

    public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(property, listener);
    }

    /**
     * Returns a copy with its own groups and no listeners of others.
     */
    @Override
    public ConfigElement clone() throws CloneNotSupportedException {
        ConfigElement copy = (ConfigElement) super.clone();
        copy.groups = new ArrayList<String>(groups);
        copy.propertyChangeSupport = new PropertyChangeSupport(copy);
        copy.addRevalidation();
        return copy;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {FLAVOR};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return FLAVOR.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return this;
    }

    @Override
    public String toString() {
        return getName();
    }
}
