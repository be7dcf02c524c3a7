package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import org.dom4j.Element;

/**
 * Config element for Aromatize: the aromatization type (general, basic or loose).
 */
public class AromatizeElement extends ConfigElement {

    public static final String PROPERTY_KEY_TYPE = "Type";

    /**
     * One of general, basic and loose.
     */
    private String type = "general";

    public String getType() {
        return type;
    }

    public void setType(String type) {
        String old = this.type;
        this.type = type;
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_TYPE, old, type);
    }

    @Override
    public boolean isDefault() {
        return "general".equals(type);
    }

    @Override
    public void store(Element rootElement) {
        super.store(rootElement, "Aromatize").addAttribute(PROPERTY_KEY_TYPE, type);
    }

    @Override
    public AromatizeElement clone() throws CloneNotSupportedException {
        return (AromatizeElement) super.clone();
    }
}
