package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Detects pseudo atoms.
 */
@CheckerInfo(name = "Pseudo Atom Checker",
        localMenuName = "Pseudo Atom",
        description = "Detects pseudo atoms",
        noErrorMessage = "No pseudo atom found",
        oneErrorMessage = "pseudo atom found",
        moreErrorMessage = "pseudo atoms found",
        actionStringToken = "pseudoatom")
public class PseudoAtomChecker extends AtomChecker {

    public PseudoAtomChecker() {
        super(StructureCheckerErrorType.PSEUDO_ATOM);
    }

    @Override
    protected boolean check(Molecule molecule, MolAtom atom) {
        return atom.getAtno() == MolAtom.PSEUDO;
    }
}
