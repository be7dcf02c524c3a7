package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import java.util.Arrays;
import java.util.Collection;

import org.dom4j.Element;

/**
 * Config element for ConvertDoubleBonds: the drawing (wiggly or crossed) of double bonds of unknown configuration.
 */
public class ConvertDoubleBondsElement extends ConfigElement {

    public static final String PROPERTY_KEY_TYPE = "Type";
    private static final Collection<String> VALID_TYPES = Arrays.asList("Wiggly", "Crossed");

    private String type = "Wiggly";

    public String getType() {
        return type;
    }

    /**
     * @param type Wiggly or Crossed (case ignored)
     * @throws IllegalArgumentException for another value
     */
    public void setType(String type) {
        String valid = null;
        for (String t : VALID_TYPES) {
            if (t.equalsIgnoreCase(type)) {
                valid = t;
            }
        }
        if (valid == null) {
            throw new IllegalArgumentException("Invalid value '" + type + "'\nAllowed values: " + VALID_TYPES);
        }
        String old = this.type;
        this.type = valid;
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_TYPE, old, valid);
    }

    @Override
    public boolean isDefault() {
        return "Wiggly".equals(type);
    }

    @Override
    public void store(Element rootElement) {
        super.store(rootElement, "ConvertDoubleBonds").addAttribute(PROPERTY_KEY_TYPE, type);
    }

    @Override
    public ConvertDoubleBondsElement clone() throws CloneNotSupportedException {
        return (ConvertDoubleBondsElement) super.clone();
    }
}
