package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Detects query atoms: atom lists, any, hetero, halogen and metal atoms and atoms with query strings.
 */
@CheckerInfo(name = "Query Atom Checker",
        localMenuName = "Query Atom",
        description = "Detects query atoms",
        noErrorMessage = "No query atom found",
        oneErrorMessage = "query atom found",
        moreErrorMessage = "query atoms found",
        actionStringToken = "queryatom")
public class QueryAtomChecker extends AtomChecker {

    public QueryAtomChecker() {
        super(StructureCheckerErrorType.QUERY_ATOM);
    }

    @Override
    protected boolean check(Molecule molecule, MolAtom atom) {
        int atno = atom.getAtno();
        return atno == MolAtom.LIST || atno == MolAtom.NOTLIST || atno == MolAtom.ANY || atno == MolAtom.HETERO
                || atno == MolAtom.METAL || atno == MolAtom.HALOGEN || atno == MolAtom.ANY_OR_H
                || (atom.getQuerystr() != null && !atom.getQuerystr().isEmpty());
    }
}
