package beldetia.checkers;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Detects query bonds: single or double, single or aromatic, double or aromatic and any bonds,
 * and bonds with query strings.
 */
@CheckerInfo(name = "Query Bond Checker",
        localMenuName = "Query Bond",
        description = "Detects query bonds",
        noErrorMessage = "No query bond found",
        oneErrorMessage = "query bond found",
        moreErrorMessage = "query bonds found",
        actionStringToken = "querybond")
public class QueryBondChecker extends BondChecker {

    public QueryBondChecker() {
        super(StructureCheckerErrorType.QUERY_BOND);
    }

    @Override
    protected boolean check(Molecule molecule, MolBond bond) {
        return bond.isQuery();
    }
}
