package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

/**
 * Force field terms the flexible alignment asks for: the torsion energy around a bond and the
 * non-bonded energy of an atom pair, with their derivatives.
 */
public interface ForceFieldInterface {

    void init(Molecule m);

    /**
     * Optimizes the molecule given to init and returns its coordinates, one row per atom.
     */
    double[][] optimize();

    void setCoordinates(double[][] crd);

    double dihedralEnergy(int atom1, int atom2);

    double longRangeEnergy(int atom1, int atom2);

    /**
     * Derivative of the torsion energy around the bond by its dihedral angle.
     */
    double dihedralGradient(int atom1, int atom2);

    /**
     * Derivative of the non-bonded energy of the pair by their distance.
     */
    double longRangeGradient(int atom1, int atom2);
}
