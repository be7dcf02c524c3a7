package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Tells whether a structure is unfit for calculations: an atom with a negative implicit
 * hydrogen count, a query or pseudo atom, or an atom with more bonds (hydrogens counted) than
 * its element can hold.
 */
public class CriticalErrorCalculation {

    private CriticalErrorCalculation() {
    }

    public static boolean calculate(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            if (a.isQuery() || a.isPseudo() || a.getImplicitHcount() < 0) {
                return true;
            }
            int z = a.getAtno();
            int max = z == 1 ? 1 : z <= 10 ? 4 : 8;
            int bonds = a.getImplicitHcount();
            for (int j = 0; j < a.getBondCount(); j++) {
                int t = a.getBond(j).getType();
                bonds += t == MolBond.DOUBLE ? 2 : t == MolBond.TRIPLE ? 3 : 1;
            }
            if (z <= 10 && z != 5 && bonds - Math.max(0, a.getCharge()) > max) {
                return true;
            }
        }
        return false;
    }
}
