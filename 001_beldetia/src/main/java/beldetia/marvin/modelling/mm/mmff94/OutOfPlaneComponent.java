package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/**
 * Out-of-plane bending term over one Wilson angle coordinate.
 */
public class OutOfPlaneComponent extends MMFFComponent {

    private final InternalCoordinate[] intcoord;
    private final double koop;

    public OutOfPlaneComponent(InternalCoordinate q, double koop) {
        intcoord = new InternalCoordinate[] {q};
        this.koop = koop;
    }

    @Override
    public double getEnergy() {
        return function.outOfPlane(koop, intcoord[0].getValue());
    }

    @Override
    public double[] getDerivative() {
        return new double[] {function.outOfPlaneDer(koop, intcoord[0].getValue())};
    }

    @Override
    public InternalCoordinate[] getInternalCoordinates() {
        return intcoord;
    }

    @Override
    public int getType() {
        return MMFF94.OUT_OF_PLANE;
    }
}
