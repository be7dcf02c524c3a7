package beldetia.checkers;

import beldetia.checkers.result.RgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.util.RgroupInfo;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Detects molecules containing invalid R-group references.
 */
@CheckerInfo(name = "R-group Reference Error Checker", localMenuName = "R-group Reference Error", description = "Detects molecules containing R-group reference errors", noErrorMessage = "No invalid R-group reference found", oneErrorMessage = "R-group has reference error", moreErrorMessage = "R-groups have reference errors", severity = CheckerSeverity.ERROR, actionStringToken = "rgroupreferenceerror")
public class RgroupReferenceErrorChecker extends AbstractStructureChecker {

    /**
     * Keys read by the map constructor. They differ from the public event property names below.
     */
    private static final String PROPERTY_KEY_SELF_REFERENCE = "selfReference";
    private static final String PROPERTY_KEY_MISSING_RGROUP = "missingRgroup";
    private static final String PROPERTY_KEY_MISSING_RATOM = "missingRatom";

    /**
     * Property name used to indicate fired events in case of the change of the value of the missing R-atom search option.
     */
    public static final String PROPERTY_KEY_SEARCH_MISSING_RATOM = "searchMissingRatom";

    /**
     * Property name used to indicate fired events in case of the change of the value of the missing R-group search option.
     */
    public static final String PROPERTY_KEY_SEARCH_MISSING_RGROUP = "searchMissingRgroup";

    /**
     * Property name used to indicate fired events in case of the change of the value of the self-reference search option.
     */
    public static final String PROPERTY_KEY_SEARCH_SELF_REFERENCE = "searchSelfReference";

    @Persistent(alias = PROPERTY_KEY_MISSING_RATOM)
    private boolean searchMissingRatom = true;

    @Persistent(alias = PROPERTY_KEY_MISSING_RGROUP)
    private boolean searchMissingRgroup = true;

    @Persistent(alias = "missingReference")
    private boolean searchSelfReference = true;

    /**
     * {@link RgroupReferenceErrorChecker} constructor creating an instance with default settings.
     */
    public RgroupReferenceErrorChecker() {
        super(StructureCheckerErrorType.RGROUP_REFERENCE_ERROR);
    }

    /**
     * Create a <tt>RgroupReferenceErrorChecker</tt> object changing the given properties.
     *
     * @param params the properties in a <code>Map</code>
     */
    public RgroupReferenceErrorChecker(Map<String, String> params) {
        super(StructureCheckerErrorType.RGROUP_REFERENCE_ERROR);
        // Boolean.parseBoolean turns a missing key, or any text but "true", into false, so an
        // absent key disables that search. With the default constructor every search starts
        // enabled.
        searchMissingRatom = Boolean.parseBoolean(params.get(PROPERTY_KEY_MISSING_RATOM));
        searchMissingRgroup = Boolean.parseBoolean(params.get(PROPERTY_KEY_MISSING_RGROUP));
        searchSelfReference = Boolean.parseBoolean(params.get(PROPERTY_KEY_SELF_REFERENCE));
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        if (!searchMissingRatom && !searchMissingRgroup && !searchSelfReference) {
            return null;
        }
        // A null list from collectRgroups means there is nothing to check.
        List<RgroupInfo> rgroups = RgroupInfo.collectRgroups(molecule);
        if (rgroups == null) {
            return null;
        }
        List<MolAtom> atoms = new ArrayList<>();
        List<MolBond> bonds = new ArrayList<>();
        // find R-groups with no members
        if (searchMissingRgroup) {
            for (RgroupInfo group : rgroups) {
                // Groups with id 0 or below are skipped by the missing-member and self-reference
                // searches, but not by the missing R-atom search.
                if (group.getId() <= 0) {
                    continue;
                }
                // A group with no members and no R-atoms adds no atoms here and stays valid.
                if (group.getMembers().isEmpty()) {
                    // select for highlight
                    for (MolAtom atom : group.getAtoms()) {
                        atoms.add(atom);
                        group.setValid(false);
                    }
                }
            }
        }
        // find R-groups with no R-atoms
        if (searchMissingRatom) {
            for (RgroupInfo group : rgroups) {
                // Only groups without R-atoms are flagged, and all their member atoms are
                // highlighted. Such a group with no members adds nothing and stays valid.
                if (!group.getAtoms().isEmpty()) {
                    continue;
                }
                // select for highlight
                for (Molecule member : group.getMembers()) {
                    for (int i = 0; i < member.getAtomCount(); ++i) {
                        atoms.add(member.getAtom(i));
                        group.setValid(false);
                    }
                }
            }
        }
        // find illegal refences like: "R1=R1", "R1=R2,R2=R1"
        if (searchSelfReference) {
            RgroupInfo start;
            int nest;
            MolAtom atom;
            for (int ri = 0; ri < rgroups.size(); ++ri) {
                start = rgroups.get(ri);
                if (start.getId() <= 0) {
                    continue;
                }
                // check the nesting for each atoms
                for (int ai = 0; ai < start.getAtoms().size(); ++ai) {
                    atom = start.getAtoms().get(ai);
                    // Nests run parallel to the atoms. A negative value means no nest; otherwise
                    // the value is used as an index into rgroups when findReference looks up the
                    // group.
                    nest = start.getNests().get(ai);
                    // no nesting
                    if (nest < 0) {
                        continue;
                    }
                    // reference error
                    if (findReference(rgroups, ri, nest)) {
                        atoms.add(atom);
                        start.setValid(false);
                    }
                }
            }
        }

        // Groups become invalid only when an atom is added, so an empty list means no errors. The
        // count is of invalid groups, not atoms, and an atom flagged by two searches appears twice
        // in the list.
        if (!atoms.isEmpty()) {
            int errorCount = 0;
            for (RgroupInfo group : rgroups) {
                if (!group.isValid()) {
                    errorCount++;
                }
            }
            // All groups are passed on with their validity flags, valid and invalid alike. bonds
            // is always empty.
            return new RgroupCheckerResult(this, atoms, bonds, rgroups, StructureCheckerErrorType.RGROUP_REFERENCE_ERROR, molecule, getErrorDescription(errorCount), getName(),
                    getLocalMenuName(), getHelpText(), getIcon());
        }
        return null;
    }

    /**
     * Returns true if an illegal reference chain found on the <code>to</code> R-group
     * starting from <code>from</code> ending to <code>to</code>.
     *
     * @param groups the array of R-groups
     * @param from the starting index
     * @param to the ending index
     * @return true if an illegal reference chain found
     */
    private boolean findReference(List<RgroupInfo> groups, int from, int to) {
        // Only the first atom of each group on the chain whose nest is not -1 decides the next
        // step. If that nest equals from, the chain has closed. Otherwise the chain is followed
        // to that nest, at most once per group, so a loop that does not return to from ends.
        int nest;

        for (int step = 0; step < groups.size(); ++step) {
            RgroupInfo group = groups.get(to);
            nest = -1;
            for (int ai = 0; ai < group.getAtoms().size() && nest == -1; ++ai) {
                nest = group.getNests().get(ai);
            }
            if (nest == -1) {
                // no nested references
                return false;
            }
            if (nest == from) {
                // the chain leads back to <code>from</code>
                return true;
            }
            to = nest;
        }
        return false;
    }

    /**
     * Returns the current state of the R-group checker considering R-groups having no R-atoms.
     * Returns true if R-groups having no R-atoms will be reported as errors, otherwise false.
     *
     * @return the state of the R-group checker considering R-groups having no R-atoms
     */
    public boolean isSearchMissingRatom() {
        return searchMissingRatom;
    }

    /**
     * Returns the current state of the R-group checker considering R-groups having no members.
     * Returns true if R-atoms of R-groups having no members will be reported as errors, otherwise false.
     *
     * @return the state of the R-group checker considering R-groups having no members
     */
    public boolean isSearchMissingRgroup() {
        return searchMissingRgroup;
    }

    /**
     * Returns the current state of the R-group checker considering R-groups having self referencing nests.
     * Returns true if R-groups having self referencing nests will be reported as errors, otherwise false.
     *
     * @return the state of the R-group checker considering R-groups having self referencing nests
     */
    public boolean isSearchSelfReference() {
        return searchSelfReference;
    }

    /**
     * Set the state of the R-group checker considering R-groups having no R-atoms.
     *
     * @param value the state of the R-group checker considering R-groups having no R-atoms
     */
    public void setSearchMissingRatom(boolean value) {
        boolean oldValue = searchMissingRatom;
        searchMissingRatom = value;
        // PropertyChangeSupport fires no event when the old and new values are equal.
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_MISSING_RATOM, oldValue, value);
    }

    /**
     * Set the state of the R-group checker considering R-groups having no members.
     *
     * @param value the state of the R-group checker considering R-groups having no members
     */
    public void setSearchMissingRgroup(boolean value) {
        boolean oldValue = searchMissingRgroup;
        searchMissingRgroup = value;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_MISSING_RGROUP, oldValue, value);
    }

    /**
     * Set the state of the R-group checker considering R-groups having self referencing nests.
     *
     * @param value the state of the R-group checker considering R-groups having self referencing nests
     */
    public void setSearchSelfReference(boolean value) {
        boolean oldValue = searchSelfReference;
        searchSelfReference = value;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SEARCH_SELF_REFERENCE, oldValue, value);
    }

}
