package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.reaction.GroupDefinition;
import beldetia.reaction.StandardizerException;
import beldetia.struc.MolAtom;

/**
 * Converts pseudo atoms whose label is a known abbreviation into abbreviated groups.
 */
@FixerInfo(name = "Pseudo To Group Fixer",
        description = "Converts pseudo atoms to abbreviated groups if the pseudo label is a known abbreviated group",
        actionStringToken = "pseudotogroup",
        errorTypes = StructureCheckerErrorType.PSEUDO_ATOM)
public class PseudoToGroupFixer extends AbstractStructureFixer {

    @Override
    protected boolean fix1(StructureCheckerResult result) {
        boolean fixed = false;
        try {
            for (MolAtom atom : result.getAtoms()) {
                GroupDefinition group = AbbreviationUtil.findGroup(atom.getAliasstr());
                if (group != null) {
                    fixed |= AbbreviationUtil.replace(result.getMolecule(), atom, group);
                }
            }
        } catch (StandardizerException e) {
            return false;
        }
        return fixed;
    }
}
