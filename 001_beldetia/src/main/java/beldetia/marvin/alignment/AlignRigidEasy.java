package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

/**
 * Rigid superposition of two conformations of the same molecule, atom i onto atom i.
 */
public class AlignRigidEasy {

    private double[][] reference = null;
    private double[][] rotatable = null;
    private Molecule rotatableMol = null;
    private double rmsd = Double.NaN;

    public void setReference(Molecule m) {
        reference = MolGeom.getCoordniates(m);
    }

    public void setRotatable(Molecule m) {
        rotatableMol = m;
        rotatable = MolGeom.getCoordniates(m);
        rmsd = Double.NaN;
    }

    /**
     * Fits the rotatable conformation onto the reference; the molecule given to setRotatable is
     * moved.
     */
    public void align() {
        int n = Math.min(reference.length, rotatable.length);
        int[][] matches = new int[2][n];
        for (int i = 0; i < n; i++) {
            matches[0][i] = i;
            matches[1][i] = i;
        }
        rmsd = new JQuatFit(reference).quatfit(rotatable, matches);
        MolGeom.putCoordinates(rotatableMol, rotatable);
    }

    /**
     * RMSD of the last fit, NaN before one.
     */
    public double rmsd() {
        return rmsd;
    }
}
