/*
 * Holds six boolean options for removing explicit hydrogens, all true by default, and writes them
 * as attributes of a RemoveExplicitH element. Each setter records the old value, fires a property
 * change under the option's key, stores the new value and revalidates, though validate() always
 * reports valid.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import org.dom4j.Element;

public class RemoveExplicitHElement extends ConfigElement {

    private static final String PROPERTY_VALUE_TRUE = "true";
    
    public static final String  PROPERTY_KEY_LONELY = "Lonely";
    public static final String  PROPERTY_KEY_CHARGED = "Charged";
    public static final String  PROPERTY_KEY_MAPPED = "Mapped";
    public static final String  PROPERTY_KEY_ISOTOPIC = "Isotopic";
    public static final String  PROPERTY_KEY_RADICAL = "Radical";
    public static final String  PROPERTY_KEY_WEDGED = "Wedged";
    
    private boolean lonely = true;
    private boolean charged = true;
    private boolean mapped = true;
    private boolean isotopic = true;
    private boolean radical = true;
    private boolean wedged = true;
 
    public RemoveExplicitHElement() {
    }
    
    @Override
    public boolean isDefault() {
        // Default only when all six options are true; turning off any one makes it non-default.
        return (lonely && charged && mapped && isotopic && radical && wedged);
    }

    @Override
    public void store(Element rootElement) {
        // A false option is written as an absent attribute rather than false, so with lonely off
        // and the others on the element carries five attributes.
        Element e = super.store(rootElement, "RemoveExplicitH");
        /* 
         <RemoveExplicitH Lonely="true" Charged="true" Mapped="true" Isotopic="true"
                         Radical="true" Wedged="true"/>
        */
        if (lonely) {
            e.addAttribute(PROPERTY_KEY_LONELY, PROPERTY_VALUE_TRUE);
        }
        if (charged) {
            e.addAttribute(PROPERTY_KEY_CHARGED, PROPERTY_VALUE_TRUE);
        }
        if (mapped) {
            e.addAttribute(PROPERTY_KEY_MAPPED, PROPERTY_VALUE_TRUE);
        }
        if (isotopic) {
            e.addAttribute(PROPERTY_KEY_ISOTOPIC, PROPERTY_VALUE_TRUE);
        }
        if (radical) {
            e.addAttribute(PROPERTY_KEY_RADICAL, PROPERTY_VALUE_TRUE);
        }
        if (wedged) {
            e.addAttribute(PROPERTY_KEY_WEDGED, PROPERTY_VALUE_TRUE);
        }
    }

    @Override
    protected void validate() {
        // No combination of options is invalid.
        setValid(true);
    }

    // ============ Getters/Setters ===========

    public boolean isLonely() {
        return lonely;
    }

    public void setLonely(boolean lonely) {
        boolean oldValid = this.lonely;
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_LONELY, oldValid, lonely);
        this.lonely = lonely;
        validate();
    }

    public boolean isCharged() {
        return charged;
    }

    public void setCharged(boolean charged) {
        boolean oldValid = this.charged;
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_CHARGED, oldValid, charged);
        this.charged = charged;
        validate();
    }

    public boolean isMapped() {
        return mapped;
    }

    public void setMapped(boolean mapped) {
        boolean oldValid = this.mapped;
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_MAPPED, oldValid, mapped);
        this.mapped = mapped;
        validate();
    }

    public boolean isIsotopic() {
        return isotopic;
    }

    public void setIsotopic(boolean isotopic) {
        boolean oldValid = this.isotopic;
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_ISOTOPIC, oldValid, isotopic);
        this.isotopic = isotopic;
        validate();
    }

    public boolean isRadical() {
        return radical;
    }

    public void setRadical(boolean radical) {
        boolean oldValid = this.radical;
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_RADICAL, oldValid, radical);
        this.radical = radical;
        validate();
    }

    public boolean isWedged() {
        return wedged;
    }

    public void setWedged(boolean wedged) {
        boolean oldValid = this.wedged;
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_WEDGED, oldValid, wedged);
        this.wedged = wedged;
        validate();
    }
    
    @Override
    public RemoveExplicitHElement clone() throws CloneNotSupportedException {
        // All the fields this class declares are booleans, so nothing here needs a deeper copy.
        return (RemoveExplicitHElement) super.clone();
    }
}
