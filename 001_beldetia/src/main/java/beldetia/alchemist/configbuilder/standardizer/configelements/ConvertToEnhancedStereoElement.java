package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import org.dom4j.Element;

/**
 * Config element for ConvertToEnhancedStereo: whether stereocenters become absolute, and the group (and, or) of the others.
 */
public class ConvertToEnhancedStereoElement extends ConfigElement {

    public static final String PROPERTY_KEY_ABS_STEREO = "AbsStereo";
    public static final String PROPERTY_KEY_DEFAULT_GROUP = "DefaultNonAbsStereoGroup";

    private boolean absoluteStereo = false;
    private String defaultNonAbsoluteStereoGroup = "and";

    public boolean isAbsoluteStereo() {
        return absoluteStereo;
    }

    public void setAbsoluteStereo(boolean value) {
        boolean old = absoluteStereo;
        absoluteStereo = value;
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_ABS_STEREO, old, value);
    }

    public String getDefaultNonAbsoluteStereoGroup() {
        return defaultNonAbsoluteStereoGroup;
    }

    /**
     * @param group and or or (case ignored)
     * @throws IllegalArgumentException for another value
     */
    public void setDefaultNonAbsoluteStereoGroup(String group) {
        if (!"and".equalsIgnoreCase(group) && !"or".equalsIgnoreCase(group)) {
            throw new IllegalArgumentException("Invalid value '" + group + "'\nAllowed values: [and, or]");
        }
        String old = defaultNonAbsoluteStereoGroup;
        defaultNonAbsoluteStereoGroup = group.toLowerCase();
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_DEFAULT_GROUP, old, defaultNonAbsoluteStereoGroup);
    }

    @Override
    public boolean isDefault() {
        return !absoluteStereo && "and".equals(defaultNonAbsoluteStereoGroup);
    }

    @Override
    public void store(Element rootElement) {
        Element e = super.store(rootElement, "ConvertToEnhancedStereo");
        e.addAttribute(PROPERTY_KEY_ABS_STEREO, String.valueOf(absoluteStereo));
        e.addAttribute(PROPERTY_KEY_DEFAULT_GROUP, defaultNonAbsoluteStereoGroup);
    }

    @Override
    public ConvertToEnhancedStereoElement clone() throws CloneNotSupportedException {
        return (ConvertToEnhancedStereoElement) super.clone();
    }
}
