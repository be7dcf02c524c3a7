package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

import java.util.ArrayList;
import java.util.List;

/**
 * A class encapsulating various kinds of orientations.
 *
 */
abstract class Orientation {
    boolean switch12 = false;

    /**
     * First molecule to align.
     */
    AlignmentMolecule am1;

    /**
     * Second molecule to align.
     */
    AlignmentMolecule am2;

    /**
     * Quaternion alignment calculation.
     */
    QuaternionAlign qua;

    /**
     * List of constraints.
     */
    List<AlignmentConstraint> constr;

    boolean enableVis = true;

    public static double WEIGHT = 10;

    double[][] crd1;
    double[][] crd2;

    /**
     * Constructor
     *
     * @param am1 First molecule to align.
     * @param am2 Second molecule to align.
     */
    public Orientation(AlignmentMolecule am1, AlignmentMolecule am2) throws
            AlignmentException {
        this.am1 = am1;
        this.am2 = am2;

        // Type codes are compared across the two molecules, so both must use the same coloring
        // scheme.
        if (am1.getColoringScheme() != am2.getColoringScheme()) {
            throw new AlignmentException("Coloring Scheme mismatch. ");
        }
        // am1 is the molecule passed to the quaternion alignment, so it must be free to move.
        if (!am1.isEnableTranslateAndRotate()) {
            throw new AlignmentException(
                    "First molecule is requested to be translated/rotated freely.");
        }
        qua = new QuaternionAlign();
        constr = new ArrayList<AlignmentConstraint>();
    }

    public abstract boolean addConstraints() throws
            AlignmentException;

    /**
     * Constraints are rebuilt for every orientation; false means no orientation is left. The saved
     * conformations are restored before aligning, so saveConformations must run first.
     */
    public boolean nextOrientation() throws AlignmentException {
        constr.clear();
        if (!addConstraints()) {
            return false;
        }
        putConformations();
        qua.align(constr, am1);
        return true;
    }

    public abstract void reset();

    public List<AlignmentConstraint> getConstr() {
        return constr;
    }

    /**
     * Rigid molecules are also reset to original coordinates, so dependent Gaussian products, ring
     * centers and the iterator are refreshed every time.
     */
    private boolean randomize(AlignmentMolecule am1) {
        am1.resetToOriginalCoordinates();
        boolean b = false;
        if (!am1.isRigid()) {
            FlexibleMolecule f = (FlexibleMolecule) am1;
            f.randomizeDihedrals();
            f.updateConstraints();
            f.updateDihedrals();
            b = true;
        }
        am1.updateGaussianProducts();
        am1.updateRingCenters();
        am1.updateIterator();
        return b;
    }

    /**
     * Resets both molecules to their original coordinates and randomizes
     * the dihedrals of the non-rigid ones.
     *
     * @return True if there is at least one non-rigid molecule or false
     *         if all molecules are rigid.
     */
    public boolean randomize() {
        // Both calls always run, not short-circuited, so both molecules get randomized.
        boolean b1 = randomize(am1);
        boolean b2 = randomize(am2);
        return b1 || b2;
    }

    /**
     * Tests whether internal states for the active constraints
     * allow further addition of constraints.
     *
     * @return True if the further addition of any constraint is allowed by the program's internal strategy.
     */
    public abstract boolean areConstraintsAddable();

    void saveConformations() {
        crd1 = MolGeom.arrayCopy(am1.getAllCrd());
        crd2 = MolGeom.arrayCopy(am2.getAllCrd());
    }

    void putConformations() {
        am1.copyAllCrd(crd1);
        am2.copyAllCrd(crd2);
        // Flexible molecules rebuild constraints and dihedrals from the restored coordinates.
        if (!am1.isRigid()) {
             FlexibleMolecule fm=   (FlexibleMolecule)am1;
         fm.updateConstraints();
                fm.updateDihedrals();
        }
        if (!am2.isRigid()) {
             FlexibleMolecule fm= (FlexibleMolecule) am2;
         fm.updateConstraints();
                   fm.updateDihedrals();
        }
    }

    public AlignmentMolecule getAm1() {
        return am1;
    }

    public AlignmentMolecule getAm2() {
        return am2;
    }

    public abstract int getOrientationCount();
}
