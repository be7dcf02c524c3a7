package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/**
 * Torsion term over one dihedral coordinate.
 */
public class TorsionComponent extends MMFFComponent {

    private final InternalCoordinate[] intcoord;
    private final double v1, v2, v3;

    public TorsionComponent(InternalCoordinate q, double v1, double v2, double v3) {
        intcoord = new InternalCoordinate[] {q};
        this.v1 = v1;
        this.v2 = v2;
        this.v3 = v3;
    }

    @Override
    public double getEnergy() {
        return function.torsion(v1, v2, v3, intcoord[0].getValue());
    }

    @Override
    public double[] getDerivative() {
        return new double[] {function.torsionDer(v1, v2, v3, intcoord[0].getValue())};
    }

    @Override
    public InternalCoordinate[] getInternalCoordinates() {
        return intcoord;
    }

    @Override
    public int getType() {
        return MMFF94.TORSION;
    }
}
