package beldetia.core.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * Util class for valence calculation.
 */
public class ValenceCalculatorUtil {

    /**
     * Picks candidate delocalized electron counts from the corrected column number. Example: N+
     * (7, charge +1) gives 6 and is treated like C, returning {1}. Any column other than 5 to 8
     * returns {0}.
     */
    protected static int[] getPossibleDelocElectronCount(MolAtom atom) {
        atom.getCharge();
        int[] result = null;
        int correctedColumnNumber = getCorrectedColumnNumber(atom);

        switch (correctedColumnNumber) {
            case 5: // may be B
                result = calculateBoronLikeDelocalizedElectronCount(atom);
                break;
            case 6: // may be C
                result = new int[]{1};
                break;
            case 7: // may be N
                result = calculateNitrogenLikeDelocalizedElectronCount(atom);
                break;
            case 8: // may be O
                result = new int[]{2};
                break;
            default:
                result = new int[]{0};
        }

        return result;
    }

    /**
     * With at most two real bonds and no radical, both 1 and 2 are possible counts; otherwise only
     * 2.
     */
    private static int[] calculateNitrogenLikeDelocalizedElectronCount(MolAtom atom) {
        if (atom.getRealBondCount() <= 2 && atom.getRadicalCount() == 0) {
            return new int[]{1, 2};
        } else {
            return new int[]{2};
        }
    }

    /**
     * Counts all bonds, not only real ones, when deciding whether 0 or 1 is possible.
     */
    private static int[] calculateBoronLikeDelocalizedElectronCount(MolAtom atom) {
        if (atom.getBondCount() <= 2 && atom.getRadicalCount() == 0) {
            return new int[]{0, 1};
        } else {
            return new int[]{0};
        }
    }

    /**
     * The number of single p-electrons (single unpaired electrons + deloc.
     * electrons) and sigma-electrons (needed for filling p-orbitals to stable
     * level) is equal to the corrected column number of the atom.
     *
     * @param atom MolAtom
     * @return int
     */
    private static int getCorrectedColumnNumber(MolAtom atom) {
        // Subtracts 8 at most once, so S (16) becomes 8 and is handled like O, and P (15) becomes
        // 7 and is nitrogen-like. Heavier atoms such as Se (34 to 26) fall through to the default.
        int atNo = atom.getAtno();
        int charge = atom.getCharge();
        if (atNo > 8) {
            atNo -= 8;
        }
        // The charge is subtracted, so an anion moves one column right. Example: O- gives 8 + 1 =
        // 9, which falls to the default.
        return atNo - charge + exocyclicBondCorrection(atom);
    }

    /**
     * If any exocyclic ligand is bonded with double bond, the corrected
     * column number has to be decreased.
     * @param atom MolAtom
     * @return int
     */
    private static int exocyclicBondCorrection(MolAtom atom) {
        if (hasDoubleBondedExocyclic(atom)) {
            return -1;
        }
        return 0;
    }

    /**
     * True if the atom has a double bonded O or S ligand, or a double bonded
     * N or P ligand that is exocyclic or bonded to an N or P atom.
     * @param atom MolAtom
     * @return boolean
     */
    private static boolean hasDoubleBondedExocyclic(MolAtom atom) {
        // Checks only bonds of type 2. The null check skips empty bond slots.
        MolAtom ma;
        int ligandAtno;
        MolBond mb;
        int atNo = atom.getAtno();

        for (int i = 0; i < atom.getBondCount(); i++) {
            mb = atom.getBond(i);
            if (mb != null && mb.getType() == MolBond.DOUBLE) {
                ma = mb.getOtherAtom(atom);
                ligandAtno = ma.getAtno();
                if (ligandAtno == 8 || ligandAtno == 16) {
                    return true;
                } else if (ligandAtno == 7 || ligandAtno == 15) {
                    if (atNo == 7 || atNo == 15) {
                        return true;
                    }
                    if (isExocyclic(ma)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True if atom is in no ring.
     * @param atom MolAtom
     * @return boolean
     */
    private static boolean isExocyclic(MolAtom atom) {
        // The smallest ring size is Integer.MAX_VALUE when the atom belongs to no ring.
        return atom.sringsize() == Integer.MAX_VALUE;
    }
}
