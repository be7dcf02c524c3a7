package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearchOptions;

import org.dom4j.Element;

/**
 * Config element for a Transformation: the reaction (as extended reaction SMARTS) applied to the
 * matching parts of the molecules, and whether the reactant side must match the whole molecule.
 * Its name is written as the action's ID.
 */
public class TransformElement extends ConfigElement {

    public static final String PROPERTY_KEY_STRUCTURE = "Structure";

    private String structure = "";
    private MolSearchOptions searchOptions = new MolSearchOptions(SearchConstants.SUBSTRUCTURE);

    public String getStructure() {
        return structure;
    }

    /**
     * @param structure the reaction SMARTS
     */
    public void setStructure(String structure) {
        String old = this.structure;
        this.structure = structure == null ? "" : structure;
        getPropertyChangeSupport().firePropertyChange(PROPERTY_KEY_STRUCTURE, old, this.structure);
        validate();
    }

    public MolSearchOptions getSearchOptions() {
        return searchOptions;
    }

    public void setSearchOptions(MolSearchOptions searchOptions) {
        this.searchOptions = searchOptions;
    }

    /**
     * Valid if the structure is a reaction.
     */
    @Override
    protected void validate() {
        setValid(structure.contains(">"));
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public void store(Element rootElement) {
        Element e = super.store(rootElement, "Transformation");
        e.addAttribute("ID", getName());
        e.addAttribute(PROPERTY_KEY_STRUCTURE, structure);
        if (searchOptions.getSearchType() == SearchConstants.FULL_FRAGMENT) {
            e.addAttribute("Exact", "true");
        }
    }

    @Override
    public TransformElement clone() throws CloneNotSupportedException {
        TransformElement copy = (TransformElement) super.clone();
        copy.searchOptions = new MolSearchOptions(searchOptions.getSearchType());
        searchOptions.clonecopy(copy.searchOptions);
        return copy;
    }
}
