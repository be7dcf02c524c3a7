package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Detects rings smaller than eight atoms with a trans double bond, cumulated double bonds or a
 * triple bond.
 */
@CheckerInfo(name = "Ring Strain Error Checker",
        localMenuName = "Ring Strain Error",
        description = "Detects small rings with trans or cumulative double bonds, or triple bond",
        noErrorMessage = "No ring strain error found",
        oneErrorMessage = "ring strain error found",
        moreErrorMessage = "ring strain errors found",
        severity = CheckerSeverity.ERROR,
        actionStringToken = "ringstrainerror")
public class RingStrainErrorChecker extends AbstractStructureChecker {

    private static final int SMALL_RING = 8;

    public RingStrainErrorChecker() {
        super(StructureCheckerErrorType.RING_STRAIN_ERROR);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        List<MolBond> bonds = new ArrayList<MolBond>();
        int[][] rings = molecule.getSSSRBonds();
        for (int[] ring : rings) {
            if (ring.length >= SMALL_RING) {
                continue;
            }
            for (int index : ring) {
                MolBond bond = molecule.getBond(index);
                boolean strained = bond.getType() == MolBond.TRIPLE;
                if (bond.getType() == MolBond.DOUBLE) {
                    strained |= (bond.getFlags() & MolBond.STEREO2_MASK) == MolBond.TRANS
                            || isCumulated(bond, bond.getAtom1()) || isCumulated(bond, bond.getAtom2());
                }
                if (strained && !bonds.contains(bond)) {
                    bonds.add(bond);
                }
            }
        }
        return bonds.isEmpty() ? null : new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(), bonds,
                errorType, molecule, getErrorDescription(bonds.size()), getName(), getLocalMenuName(),
                getHelpText(), getIcon());
    }

    private static boolean isCumulated(MolBond bond, MolAtom atom) {
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolBond other = atom.getBond(i);
            if (other != bond && other.getType() == MolBond.DOUBLE) {
                return true;
            }
        }
        return false;
    }
}
