package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/**
 * Makes the bonds of a molecule from its 3D coordinates: two atoms are bonded if their distance
 * is below the sum of their covalent radii (with a tolerance). Option "b" makes the bonds of
 * type "any" and marks the molecule with the "anyBondsFromCoords" property, for readers that
 * set the bond types afterwards.
 */
public class BondsFromCoords {

    /** Tolerance factor on the sum of the covalent radii. */
    private static final double TOLERANCE = 1.15;
    /** Closer atoms are not bonded (overlapping atoms). */
    private static final double MIN_DISTANCE = 0.4;

    private boolean anyBonds;

    /**
     * Resets the options.
     */
    public void initParser() {
        anyBonds = false;
    }

    /**
     * Parses the option at index i and returns the index after it (i if unknown).
     */
    public int parseOption(String opts, int i) {
        if (i < opts.length() && opts.charAt(i) == 'b') {
            anyBonds = true;
            return i + 1;
        }
        return i;
    }

    /**
     * Replaces the bonds of the molecule with the bonds its coordinates give.
     */
    public void calc(Molecule mol) {
        mol.removeAllBonds();
        int n = mol.getAtomCount();
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            double ra = PeriodicSystem.getCovalentRadius(a.getAtno());
            for (int j = 0; j < i; j++) {
                MolAtom b = mol.getAtom(j);
                double dx = a.getX() - b.getX(), dy = a.getY() - b.getY(), dz = a.getZ() - b.getZ();
                double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                double max = (ra + PeriodicSystem.getCovalentRadius(b.getAtno())) * TOLERANCE;
                if (d > MIN_DISTANCE && d < max) {
                    mol.add(new MolBond(b, a, anyBonds ? MolBond.ANY : MolBond.SINGLE));
                }
            }
        }
        if (anyBonds) {
            mol.setProperty("anyBondsFromCoords", "true");
        }
    }
}
