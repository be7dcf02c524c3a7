package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import org.dom4j.Element;

/**
 * Base of the config elements of the Sgroups action: contracts, expands or ungroups S-groups, except the excluded ones.
 */
public abstract class AbstractSgroupsElement extends ConfigElement {

    public static final String PROPERTY_KEY_EXCLUDE = "Exclude";

    private String exclude = "";

    public String getExclude() {
        return exclude;
    }

    /**
     * @param exclude the groups left alone, separated by commas
     */
    public void setExclude(String exclude) {
        String old = this.exclude;
        this.exclude = exclude == null ? "" : exclude;
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_EXCLUDE, old, this.exclude);
    }

    /**
     * @return the Act attribute of the Sgroups action: Contract, Expand or Ungroup
     */
    protected abstract String getAct();

    @Override
    public boolean isDefault() {
        return exclude.isEmpty();
    }

    @Override
    public void store(Element rootElement) {
        Element e = super.store(rootElement, "Sgroups");
        e.addAttribute("Act", getAct());
        if (!exclude.isEmpty()) {
            e.addAttribute(PROPERTY_KEY_EXCLUDE, exclude);
        }
    }

    @Override
    public AbstractSgroupsElement clone() throws CloneNotSupportedException {
        return (AbstractSgroupsElement) super.clone();
    }
}
