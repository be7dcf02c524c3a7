package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.reaction.GroupDefinition;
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
