package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import org.dom4j.Element;

/**
 * Config element for ClearStereo: which kinds of stereo information are removed.
 */
public class ClearStereoElement extends ConfigElement {

    public static final String PROPERTY_KEY_TETRAHEDRAL = "Chirality";
    public static final String PROPERTY_KEY_DOUBLE_BOND = "DoubleBond";
    public static final String PROPERTY_KEY_SINGLE_UP_OR_DOWN_BOND = "SingleUpOrDownBond";

    private boolean tetrahedral = true;
    private boolean doubleBond = true;
    private boolean singleUpOrDownBond = true;

    public boolean isTetrahedral() {
        return tetrahedral;
    }

    public void setTetrahedral(boolean value) {
        boolean old = tetrahedral;
        tetrahedral = value;
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_TETRAHEDRAL, old, value);
        validate();
    }

    public boolean isDoubleBond() {
        return doubleBond;
    }

    public void setDoubleBond(boolean value) {
        boolean old = doubleBond;
        doubleBond = value;
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_DOUBLE_BOND, old, value);
        validate();
    }

    public boolean isSingleUpOrDownBond() {
        return singleUpOrDownBond;
    }

    public void setSingleUpOrDownBond(boolean value) {
        boolean old = singleUpOrDownBond;
        singleUpOrDownBond = value;
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_SINGLE_UP_OR_DOWN_BOND, old, value);
        validate();
    }

    /**
     * Valid if at least one kind of stereo is cleared.
     */
    @Override
    protected void validate() {
        setValid(tetrahedral || doubleBond || singleUpOrDownBond);
    }

    @Override
    public boolean isDefault() {
        return tetrahedral && doubleBond && singleUpOrDownBond;
    }

    /**
     * Writes Type="All" when every kind is cleared, otherwise the kinds joined with commas.
     */
    @Override
    public void store(Element rootElement) {
        String type;
        if (isDefault()) {
            type = "All";
        } else {
            StringBuilder b = new StringBuilder();
            if (tetrahedral) {
                b.append(PROPERTY_KEY_TETRAHEDRAL);
            }
            if (doubleBond) {
                b.append(b.length() > 0 ? "," : "").append(PROPERTY_KEY_DOUBLE_BOND);
            }
            if (singleUpOrDownBond) {
                b.append(b.length() > 0 ? "," : "").append(PROPERTY_KEY_SINGLE_UP_OR_DOWN_BOND);
            }
            type = b.toString();
        }
        super.store(rootElement, "ClearStereo").addAttribute("Type", type);
    }

    @Override
    public ClearStereoElement clone() throws CloneNotSupportedException {
        return (ClearStereoElement) super.clone();
    }
}
