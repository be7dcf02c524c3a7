package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * Converts crossed double bonds into double bonds with a wiggly single bond at one end.
 */
@FixerInfo(name = "Crossed To Wiggly Fixer",
        description = "Converts non-stereo double bonds represented by crossed double bonds to wiggly bond representation",
        actionStringToken = "crossedtowiggly",
        errorTypes = StructureCheckerErrorType.CROSSED_DOUBLE_BOND)
public class CrossedToWigglyFixer extends AbstractStructureFixer {

    @Override
    protected boolean fix1(StructureCheckerResult result) {
        boolean fixed = false;
        for (MolBond bond : result.getBonds()) {
            bond.setFlags(0, MolBond.STEREO2_MASK);
            MolBond single = findSingleBond(bond);
            if (single != null) {
                if (single.getAtom1() != bond.getAtom1() && single.getAtom1() != bond.getAtom2()) {
                    MolAtom a = single.getAtom1();
                    single.setAtom1(single.getAtom2());
                    single.setAtom2(a);
                }
                single.setFlags(MolBond.WAVY, MolBond.STEREO1_MASK);
                fixed = true;
            }
        }
        if (fixed) {
            result.getMolecule().changed();
        }
        return fixed;
    }

    private static MolBond findSingleBond(MolBond doubleBond) {
        for (MolAtom end : new MolAtom[] {doubleBond.getAtom1(), doubleBond.getAtom2()}) {
            for (int i = 0; i < end.getBondCount(); i++) {
                MolBond b = end.getBond(i);
                if (b != doubleBond && b.getType() == MolBond.SINGLE) {
                    return b;
                }
            }
        }
        return null;
    }
}
