package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Detects atoms having an alias label.
 */
@CheckerInfo(name = "Alias Checker",
        localMenuName = "Alias",
        description = "Detects atoms with alias",
        noErrorMessage = "No alias found",
        oneErrorMessage = "atom with alias found",
        moreErrorMessage = "atoms with alias found",
        actionStringToken = "alias")
public class AliasChecker extends AtomChecker {

    public AliasChecker() {
        super(StructureCheckerErrorType.ALIAS);
    }

    @Override
    protected boolean check(Molecule molecule, MolAtom atom) {
        String alias = atom.getAliasstr();
        return alias != null && !alias.isEmpty();
    }
}
