package beldetia.marvin.alignment;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Tells which bonds can be turned: single (not aromatic) bonds between two atoms that both have
 * other neighbours, where neither atom is linear (a triple bond or two double bonds on it).
 */
class RotatableBondDetector {

    private final Molecule mol;

    RotatableBondDetector(Molecule mol) {
        this.mol = mol;
    }

    boolean isRotatableBond(int bondIndex) {
        if (bondIndex < 0) {
            return false;
        }
        MolBond b = mol.getBond(bondIndex);
        if (b.getType() != MolBond.SINGLE) {
            return false;
        }
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        return a1.getBondCount() > 1 && a2.getBondCount() > 1 && !isLinear(a1) && !isLinear(a2);
    }

    private static boolean isLinear(MolAtom a) {
        int doubles = 0;
        for (int i = 0; i < a.getBondCount(); i++) {
            int t = a.getBond(i).getType();
            if (t == 3) {
                return true;
            }
            if (t == 2) {
                doubles++;
            }
        }
        return doubles > 1;
    }
}
