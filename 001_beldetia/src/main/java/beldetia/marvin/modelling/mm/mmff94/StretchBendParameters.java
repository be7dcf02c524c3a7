package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/**
 * Stretch-bend force constants kbaIJK and kbaKJI (md/rad) of an angle; the reference bond
 * lengths and angle are taken from the bond and angle parameters.
 */
public class StretchBendParameters implements FFComponentProvider {

    private final double kIJK;
    private final double kKJI;

    public StretchBendParameters(double kIJK, double kKJI) {
        this.kIJK = kIJK;
        this.kKJI = kKJI;
    }

    /**
     * The same constants for the angle read in the other direction.
     */
    StretchBendParameters reversed() {
        return new StretchBendParameters(kKJI, kIJK);
    }

    public MMFFComponent getComponent(InternalCoordinate q, MMFFMolecule mol) {
        int[] a = q.getAtomIndeces();
        Parameters p = Parameters.getMMFFParameters();
        double rIJ = p.getBondHashMap().getOptimalValues(new int[] {a[0], a[1]}, mol);
        double rKJ = p.getBondHashMap().getOptimalValues(new int[] {a[2], a[1]}, mol);
        double theta0 = p.getAngleHashMap().getParams(Tools.getAngleType(a, mol), a, mol).getOptimalValues()[0];
        return new StretchBendComponent(q, kIJK, kKJI, rIJ, rKJ, theta0);
    }

    public double[] getOptimalValues() {
        return new double[0];
    }
}
