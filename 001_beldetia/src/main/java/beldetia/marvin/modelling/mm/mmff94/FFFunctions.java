package beldetia.marvin.modelling.mm.mmff94;

/**
 * The MMFF94 energy functions of one internal coordinate and their derivatives by it; lengths in
 * Å, angles in radians, energies in kcal/mol.
 */
public class FFFunctions {

    /**
     * 143.9325 / 2, the conversion of md/Å (md·Å/rad²) force constants to kcal/mol.
     */
    static final double HALF_MDYNE = 71.96625;
    static final double CS = -2.0;
    static final double CB = -0.4;
    /**
     * Angles whose reference is above this are taken as linear.
     */
    static final double LINEAR_THETA0 = Math.toRadians(175);

    public double bondStretching(double kb, double r, double r0) {
        double d = r - r0;
        return HALF_MDYNE * kb * d * d * (1 + CS * d + 7.0 / 12.0 * CS * CS * d * d);
    }

    public double bondStretchingDer(double kb, double r, double r0) {
        double d = r - r0;
        return HALF_MDYNE * kb * (2 * d + 3 * CS * d * d + 4 * 7.0 / 12.0 * CS * CS * d * d * d);
    }

    public double angleBending(double ka, double theta, double theta0) {
        if (theta0 > LINEAR_THETA0) {
            return 2 * HALF_MDYNE * ka * (1 + Math.cos(theta));
        }
        double d = theta - theta0;
        return HALF_MDYNE * ka * d * d * (1 + CB * d);
    }

    public double angleBendingDer(double ka, double theta, double theta0) {
        if (theta0 > LINEAR_THETA0) {
            return -2 * HALF_MDYNE * ka * Math.sin(theta);
        }
        double d = theta - theta0;
        return HALF_MDYNE * ka * (2 * d + 3 * CB * d * d);
    }

    /**
     * 143.9325 (kIJK ΔrIJ + kKJI ΔrKJ) Δθ.
     */
    public double stretchBend(double kIJK, double kKJI, double dRIJ, double dRKJ, double dTheta) {
        return 2 * HALF_MDYNE * (kIJK * dRIJ + kKJI * dRKJ) * dTheta;
    }

    public double outOfPlane(double koop, double chi) {
        return HALF_MDYNE * koop * chi * chi;
    }

    public double outOfPlaneDer(double koop, double chi) {
        return 2 * HALF_MDYNE * koop * chi;
    }

    public double torsion(double v1, double v2, double v3, double phi) {
        return 0.5 * (v1 * (1 + Math.cos(phi)) + v2 * (1 - Math.cos(2 * phi)) + v3 * (1 + Math.cos(3 * phi)));
    }

    public double torsionDer(double v1, double v2, double v3, double phi) {
        return 0.5 * (-v1 * Math.sin(phi) + 2 * v2 * Math.sin(2 * phi) - 3 * v3 * Math.sin(3 * phi));
    }
}
