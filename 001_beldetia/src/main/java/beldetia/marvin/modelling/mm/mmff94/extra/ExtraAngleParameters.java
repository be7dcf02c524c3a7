package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.mm.mmff94.AngleComponent;
import beldetia.marvin.modelling.mm.mmff94.FFComponentProvider;
import beldetia.marvin.modelling.mm.mmff94.MMFFComponent;
import beldetia.marvin.modelling.mm.mmff94.MMFFMolecule;

/**
 * Empirical angle bending parameters for an angle without tabulated ones.
 */
public class ExtraAngleParameters implements FFComponentProvider {

    private final double ka;
    private double theta0;

    public ExtraAngleParameters(double ka, double theta0) {
        this.ka = ka;
        this.theta0 = theta0;
    }

    public void setTheta0(double theta0) {
        this.theta0 = theta0;
    }

    public double getTheta0() {
        return theta0;
    }

    public MMFFComponent getComponent(InternalCoordinate q, MMFFMolecule mol) {
        AngleComponent ac = new AngleComponent();
        ac.setKa(ka);
        ac.setTheta0(theta0);
        ac.setInternalCoordinate(q);
        return ac;
    }

    public double[] getOptimalValues() {
        return new double[] {theta0};
    }
}
