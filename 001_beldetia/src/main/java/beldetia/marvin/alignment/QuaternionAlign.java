package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.JQuatFit;

import java.util.List;

/**
 * Moves a molecule as a rigid body so that its constrained nodes come closest to their partners:
 * the least-squares rotation and translation of the constraint pairs is applied to all of its
 * nodes.
 */
class QuaternionAlign {

    /**
     * Fits molecule am onto the partners of its nodes in the constraints. Constraints that do not
     * touch am are ignored; with none left nothing moves.
     */
    void align(List<AlignmentConstraint> constr, AlignmentMolecule am) throws AlignmentException {
        int id = am.getMolID();
        int n = 0;
        for (AlignmentConstraint c : constr) {
            if ((c.getNode1().getMolID() == id) != (c.getNode2().getMolID() == id)) {
                n++;
            }
        }
        if (n == 0) {
            return;
        }
        double[][] ref = new double[n][];
        double[][] mov = new double[am.getNodeCount() + n][];
        int[][] matches = new int[2][n];
        for (int i = 0; i < am.getNodeCount(); i++) {
            mov[i] = am.nodes.get(i).getCrd().clone();
        }
        int k = 0;
        for (AlignmentConstraint c : constr) {
            Node mine = c.getNode1();
            Node other = c.getNode2();
            if (other.getMolID() == id) {
                mine = c.getNode2();
                other = c.getNode1();
            }
            if (mine.getMolID() != id || other.getMolID() == id) {
                continue;
            }
            ref[k] = other.getCrd().clone();
            mov[am.getNodeCount() + k] = mine.getCrd().clone();
            matches[0][k] = k;
            matches[1][k] = am.getNodeCount() + k;
            k++;
        }
        double rmsd = new JQuatFit(ref).quatfit(mov, matches);
        if (Double.isNaN(rmsd)) {
            throw new AlignmentException("Quaternion fit failed.");
        }
        for (int i = 0; i < am.getNodeCount(); i++) {
            double[] c = am.nodes.get(i).getCrd();
            c[0] = mov[i][0];
            c[1] = mov[i][1];
            c[2] = mov[i][2];
        }
    }
}
