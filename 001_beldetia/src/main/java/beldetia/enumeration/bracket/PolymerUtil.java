package beldetia.enumeration.bracket;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

/**
 * Tells polymers from repeating units that stand for a bounded number of repetitions.
 */
public final class PolymerUtil {

    private PolymerUtil() {
    }

    /**
     * A polymer S-group is a repeating unit of another type than a structural repeating unit
     * (copolymer, monomer, graft ...), or one whose crossing bonds end at a star atom.
     */
    public static boolean isPolymerSgroup(Sgroup sgroup) {
        if (!(sgroup instanceof RepeatingUnitSgroup)) {
            return false;
        }
        if (sgroup.getType() != Sgroup.ST_SRU) {
            return true;
        }
        for (MolBond bond : sgroup.findCrossingBonds()) {
            MolAtom outer = sgroup.contains(bond.getAtom1()) ? bond.getAtom2() : bond.getAtom1();
            if (outer.getAtno() == MolAtom.STAR) {
                return true;
            }
        }
        return false;
    }
}
