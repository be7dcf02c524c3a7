package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import org.dom4j.Element;

/**
 * Config element for Expand: expands the stoichiometry groups, or the named data.
 */
public class ExpandElement extends ConfigElement {

    public static final String PROPERTY_KEY_CUSTOM = "Custom";
    public static final String PROPERTY_KEY_CUSTOM_DATA = "Data";

    private boolean custom = false;
    private String customData = "";

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean value) {
        boolean old = custom;
        custom = value;
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_CUSTOM, old, value);
        validate();
    }

    public String getCustomData() {
        return customData;
    }

    public void setCustomData(String data) {
        String old = customData;
        customData = data == null ? "" : data;
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_CUSTOM_DATA, old, customData);
        validate();
    }

    /**
     * Custom expansion needs the name of the data to expand.
     */
    @Override
    protected void validate() {
        setValid(!custom || !customData.trim().isEmpty());
    }

    @Override
    public boolean isDefault() {
        return !custom;
    }

    @Override
    public void store(Element rootElement) {
        super.store(rootElement, "Expand").addAttribute(PROPERTY_KEY_CUSTOM_DATA, custom ? customData : "Stoichiometry");
    }

    @Override
    public ExpandElement clone() throws CloneNotSupportedException {
        return (ExpandElement) super.clone();
    }
}
