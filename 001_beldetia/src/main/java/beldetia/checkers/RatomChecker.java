package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Detects R-atoms being present.
 */
@CheckerInfo(name = "R-atom Checker", localMenuName = "R-atom", description = "Detects molecules containing R-atoms", noErrorMessage = "No R-atom found", oneErrorMessage = "R-atom found", moreErrorMessage = "R-atoms found", actionStringToken = "ratom", editorClassName = "beldetia.marvin.sketch.swing.modules.checker.editors.RatomCheckerEditor")
public class RatomChecker extends AbstractStructureChecker {

    /**
     * Keys read by the map constructor and used as persisted aliases. They differ from the public
     * event property names below.
     */
    private static final String PROPERTY_KEY_GENERIC = "generic";
    private static final String PROPERTY_KEY_NESTED = "nested";
    private static final String PROPERTY_KEY_LINKER = "linker";
    private static final String PROPERTY_KEY_DISCONNECTED = "disconnected";
    private static final String PROPERTY_KEY_ALL = "all";

    /**
     * Property name used to indicate fired events in case of the change of the value of the all search option.
     */
    public static final String PROPERTY_KEY_SEARCH_ALL = "searchAll";

    /**
     * Property name used to indicate fired events in case of the change of the value of the disconnected search option.
     */
    public static final String PROPERTY_KEY_SEARCH_DISCONNECTED = "searchDisconnected";

    /**
     * Property name used to indicate fired events in case of the change of the value of the generic search option.
     */
    public static final String PROPERTY_KEY_SEARCH_GENERIC = "searchGeneric";

    /**
     * Property name used to indicate fired events in case of the change of the value of the linker search option.
     */
    public static final String PROPERTY_KEY_SEARCH_LINKER = "searchLinker";

    /** 
     * Property name used to indicate fired events in case of the change of the value of the nested search option.
     */
    public static final String PROPERTY_KEY_SEARCH_NESTED = "searchNested";

    /**
     * Every option starts enabled here. The map constructor instead disables any option whose key
     * is absent from the map.
     */
    @Persistent(alias = PROPERTY_KEY_ALL)
    private boolean searchAll = true;

    @Persistent(alias = PROPERTY_KEY_DISCONNECTED)
    private boolean searchDisconnected = true;

    @Persistent(alias = PROPERTY_KEY_GENERIC)
    private boolean searchGeneric = true;

    @Persistent(alias = PROPERTY_KEY_LINKER)
    private boolean searchLinker = true;

    @Persistent(alias = PROPERTY_KEY_NESTED)
    private boolean searchNested = true;

    /**
     * {@link RatomChecker} constructor creating an instance with default settings.
     */
    public RatomChecker() {
        super(StructureCheckerErrorType.RATOM);
    }

    /**
     * Create a <tt>RatomChecker</tt> object changing the given properties.
     *
     * @param params the properties in a <code>Map</code>
     */
    public RatomChecker(Map<String, String> params) {
        super(StructureCheckerErrorType.RATOM);
        // Boolean.parseBoolean gives false for a missing key or for any text other than "true"
        // (case ignored). An empty map therefore disables every search, and check1 then reports
        // nothing.
        searchAll = Boolean.parseBoolean(params.get(PROPERTY_KEY_ALL));
        searchDisconnected = Boolean.parseBoolean(params.get(PROPERTY_KEY_DISCONNECTED));
        searchLinker = Boolean.parseBoolean(params.get(PROPERTY_KEY_LINKER));
        searchNested = Boolean.parseBoolean(params.get(PROPERTY_KEY_NESTED));
        searchGeneric = Boolean.parseBoolean(params.get(PROPERTY_KEY_GENERIC));
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        // With every option off no atom can qualify, so the scan is skipped.
        if (!searchAll && !searchDisconnected && !searchLinker && !searchNested && !searchGeneric) {
            return null;
        }
        List<MolAtom> atoms = new ArrayList<>();
        for (int i = 0; i < molecule.getAtomCount(); ++i) {
            MolAtom atom = molecule.getAtom(i);
            // A top-level atom with atno RGROUP is kept if any enabled option matches. searchAll
            // takes every such atom; disconnected needs zero bonds, linker needs two or more, and
            // generic needs getRgroup() == 0. searchNested plays no part here. Example: with only
            // searchLinker on, an atom with two bonds is kept and one with a single bond is not.
            if (atom.getAtno() == MolAtom.RGROUP && (searchAll || (searchDisconnected && atom.getBondCount() == 0) || (searchLinker && atom.getBondCount() > 1) || (searchGeneric && atom.getRgroup() == 0))) {
                atoms.add(atom);
            }
        }
        // R-group members are scanned only for an RgMolecule. A plain Molecule yields top-level
        // atoms only.
        if (molecule instanceof RgMolecule) {
            RgMolecule rmol = (RgMolecule) molecule;
            for (int i = 0; i < rmol.getRgroupCount(); ++i) {
                for (int j = 0; j < rmol.getRgroupMemberCount(i); ++j) {
                    Molecule rmember = rmol.getRgroupMember(i, j);
                    for (int k = 0; k < rmember.getAtomCount(); ++k) {
                        MolAtom atom = rmember.getAtom(k);
                        // Inside members, searchNested alone is enough to take every atom with
                        // atno RGROUP. The other options apply as above.
                        if (atom.getAtno() == MolAtom.RGROUP && (searchAll || searchNested || (searchDisconnected && atom.getBondCount() == 0) || (searchLinker && atom.getBondCount() > 1) || (searchGeneric && atom.getRgroup() == 0))) {
                            atoms.add(atom);
                        }
                    }
                }
            }
        }
        if (!atoms.isEmpty()) {
            // The message count is the number of flagged atoms. No bonds are reported.
            return new DefaultStructureCheckerResult(this, atoms, new ArrayList<MolBond>(), StructureCheckerErrorType.RATOM, molecule, getErrorDescription(atoms.size()), getName(),
                    getLocalMenuName(), getHelpText(), getIcon());
        }
        return null;
    }

    /**
     * Return the current state of the R-site checker considering the search of R-sites on all positions.
     * 
     * @return true if R-sites on all positions are searched, otherwise false
     */
    public boolean isSearchAll() {
        return searchAll;
    }

    /**
     * Return the current state of the R-site checker considering the search of disconnected R-sites.
     * 
     * @return true if disconnected R-sites are searched, otherwise false
     */
    public boolean isSearchDisconnected() {
        return searchDisconnected;
    }

    /**
     * Return the current state of the R-site checker considering the search of generic R-sites.
     * 
     * @return true if generic R-sites are searched, otherwise false
     */
    public boolean isSearchGeneric() {
        return searchGeneric;
    }

    /**
     * Return the current state of the R-site checker considering the search of linker R-sites.
     * 
     * @return true if linker R-sites are searched, otherwise false
     */
    public boolean isSearchLinker() {
        return searchLinker;
    }

    /**
     * Return the current state of the R-site checker considering the search of R-sites on any nested level.
     * 
     * @return true if R-sites on any nested R-group level are searched, otherwise false
     */
    public boolean isSearchNested() {
        return searchNested;
    }

    /**
     * Set the state of the R-site checker considering the search of R-sites on all positions.
     * 
     * @param value true to search R-sites on all positions, otherwise false
     */
    public void setSearchAll(boolean value) {
        boolean oldValue = searchAll;
        searchAll = value;
        // PropertyChangeSupport fires nothing when the old and new values are equal.
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_ALL, oldValue, value);
    }

    /**
     * Set the state of the R-site checker considering the search of disconnected R-sites.
     * 
     * @param value true to search disconnected R-sites, otherwise false
     */
    public void setSearchDisconnected(boolean value) {
        boolean oldValue = searchDisconnected;
        searchDisconnected = value;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_DISCONNECTED, oldValue, value);
    }

    /**
     * Set the state of the R-site checker considering the search of generic R-sites.
     * 
     * @param value true to search generic R-sites, otherwise false
     */
    public void setSearchGeneric(boolean value) {
        boolean oldValue = searchGeneric;
        searchGeneric = value;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_GENERIC, oldValue, value);
    }

    /**
     * Set the state of the R-site checker considering the search of linker R-sites.
     * 
     * @param value true to search linker R-sites, otherwise false
     */
    public void setSearchLinker(boolean value) {
        boolean oldValue = searchLinker;
        searchLinker = value;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_LINKER, oldValue, value);
    }

    /**
     * Set the state of the R-site checker considering R-sites on any nested level.
     * 
     * @param value true to search R-sites on any nested R-group level, otherwise false
     */
    public void setSearchNested(boolean value) {
        boolean oldValue = searchNested;
        searchNested = value;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_NESTED, oldValue, value);
    }

}
