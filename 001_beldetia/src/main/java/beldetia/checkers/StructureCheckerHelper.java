package beldetia.checkers;

import beldetia.calculations.stereo.Stereochemistry;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry and stereo helpers of the checkers.
 */
public final class StructureCheckerHelper {

    private StructureCheckerHelper() {
    }

    /**
     * Returns the cosine of the angle of two bonds, from the scalar product of their vectors. The
     * vectors point from the shared atom to the other ends; bonds without a shared atom point
     * from their first to their second atom.
     */
    public static double calculateCosAFromScalarMul(MolBond bond1, MolBond bond2) {
        MolAtom common = null;
        if (bond2.contains(bond1.getAtom1())) {
            common = bond1.getAtom1();
        } else if (bond2.contains(bond1.getAtom2())) {
            common = bond1.getAtom2();
        }
        MolAtom s1 = common != null ? common : bond1.getAtom1();
        MolAtom e1 = common != null ? bond1.getOtherAtom(common) : bond1.getAtom2();
        MolAtom s2 = common != null ? common : bond2.getAtom1();
        MolAtom e2 = common != null ? bond2.getOtherAtom(common) : bond2.getAtom2();
        double x1 = e1.getX() - s1.getX(), y1 = e1.getY() - s1.getY(), z1 = e1.getZ() - s1.getZ();
        double x2 = e2.getX() - s2.getX(), y2 = e2.getY() - s2.getY(), z2 = e2.getZ() - s2.getZ();
        double l = Math.sqrt((x1 * x1 + y1 * y1 + z1 * z1) * (x2 * x2 + y2 * y2 + z2 * z2));
        if (l == 0) {
            return 1;
        }
        return (x1 * x2 + y1 * y2 + z1 * z2) / l;
    }

    /**
     * Returns the bonds sharing an atom with the given bond.
     *
     * @param skipCoordinate leave out coordinate bonds
     */
    public static List<MolBond> createNeighbourBonds(Molecule molecule, MolBond bond, boolean skipCoordinate) {
        List<MolBond> result = new ArrayList<MolBond>();
        for (MolAtom atom : new MolAtom[] {bond.getAtom1(), bond.getAtom2()}) {
            for (int i = 0; i < atom.getBondCount(); i++) {
                MolBond b = atom.getBond(i);
                if (b != bond && !result.contains(b)
                        && !(skipCoordinate && b.getType() == MolBond.COORDINATE)) {
                    result.add(b);
                }
            }
        }
        return result;
    }

    /**
     * Returns true if the molecule has a stereocenter.
     */
    public static boolean isChiral(Molecule molecule) {
        Stereochemistry sc = new Stereochemistry();
        sc.setMolecule(molecule);
        int[] centers = sc.chiralCenters();
        return centers != null && centers.length > 0;
    }
}
