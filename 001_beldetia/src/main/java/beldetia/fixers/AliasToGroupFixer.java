package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.reaction.GroupDefinition;
import beldetia.reaction.GroupList;
import beldetia.reaction.StandardizerException;
import beldetia.struc.MolAtom;

/**
 * Converts atoms whose alias is a known abbreviation into abbreviated groups.
 */
@FixerInfo(name = "Alias To Group Fixer",
        description = "Converts atoms with aliases to abbreviated groups if the alias is recognized",
        actionStringToken = "aliastogroup",
        errorTypes = StructureCheckerErrorType.ALIAS)
public class AliasToGroupFixer extends AbstractStructureFixer {

    @Override
    protected boolean fix1(StructureCheckerResult result) {
        boolean fixed = false;
        try {
            for (MolAtom atom : result.getAtoms()) {
                GroupDefinition group = findGroup(atom.getAliasstr());
                if (group != null) {
                    fixed |= group.replace(result.getMolecule(), atom);
                }
            }
        } catch (StandardizerException e) {
            return false;
        }
        return fixed;
    }

    /**
     * Returns the default group of the abbreviation (case ignored), or null.
     */
    private static GroupDefinition findGroup(String label) throws StandardizerException {
        if (label == null) {
            return null;
        }
        for (GroupDefinition group : GroupList.getDefaultAbbrevgroup()) {
            if (group.getAbbreviation().equalsIgnoreCase(label.trim())) {
                return group;
            }
        }
        return null;
    }
}
