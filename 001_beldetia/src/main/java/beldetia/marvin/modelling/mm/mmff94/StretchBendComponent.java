package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.Internals;

/**
 * Stretch-bend coupling of an angle i-j-k with its bonds i-j and k-j: the coordinates are the
 * angle and the two bond lengths.
 */
public class StretchBendComponent extends MMFFComponent {

    private final InternalCoordinate[] intcoord;
    private final double kIJK, kKJI, rIJ0, rKJ0, theta0;

    public StretchBendComponent(InternalCoordinate angle, double kIJK, double kKJI, double rIJ0, double rKJ0,
            double theta0) {
        int[] a = angle.getAtomIndeces();
        double[] crd = angle.getCartesianCoordinates();
        intcoord = new InternalCoordinate[] {angle, new Internals.Bond(a[0], a[1], crd), new Internals.Bond(a[2], a[1], crd)};
        this.kIJK = kIJK;
        this.kKJI = kKJI;
        this.rIJ0 = rIJ0;
        this.rKJ0 = rKJ0;
        this.theta0 = theta0;
    }

    private double[] deltas() {
        return new double[] {intcoord[0].getValue() - theta0, intcoord[1].getValue() - rIJ0, intcoord[2].getValue() - rKJ0};
    }

    @Override
    public double getEnergy() {
        double[] d = deltas();
        return function.stretchBend(kIJK, kKJI, d[1], d[2], d[0]);
    }

    @Override
    public double[] getDerivative() {
        double[] d = deltas();
        double c = 2 * FFFunctions.HALF_MDYNE;
        return new double[] {c * (kIJK * d[1] + kKJI * d[2]), c * kIJK * d[0], c * kKJI * d[0]};
    }

    @Override
    public InternalCoordinate[] getInternalCoordinates() {
        return intcoord;
    }

    @Override
    public int getType() {
        return MMFF94.STRETCH_BENDING;
    }
}
