package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

/**
 * Removes the aliases of the atoms found; an alias that is an element symbol becomes the atom's
 * element.
 */
@FixerInfo(name = "Alias To Atom Fixer",
        description = "Removes aliases from atoms",
        actionStringToken = "aliastoatom",
        errorTypes = StructureCheckerErrorType.ALIAS)
public class AliasToAtomFixer extends AbstractStructureFixer {

    @Override
    protected boolean fix1(StructureCheckerResult result) {
        for (MolAtom atom : result.getAtoms()) {
            String alias = atom.getAliasstr();
            int atno = alias == null ? 0 : PeriodicSystem.getAtomicNumber(alias.trim());
            if (atno > 0) {
                atom.setAtno(atno);
            }
            atom.setAliasstr(null);
        }
        return true;
    }
}
