package beldetia.marvin.alignment;

/**
 * This class is a half-bowl potential, what repels the ligand from the external
 * surface of the bowl. It specifies the allowed volume for the ligand to position.
 */
class ExternalHalfBowlPotential extends BowlFunction implements PotentialFunction {

    /**
     * Scale applied to the tolerance (radius) of the bowl.
     */
    public static final double EXTERNAL_RADIUS_SCALE = 0.9;
    private double tolerance;

    public ExternalHalfBowlPotential(double weight, double tolerance) {
        super(weight, weight / 2.0);
        // The working radius is shrunk by the scale, e.g. 2.0 is stored as 1.8. getTolerance
        // reverses this and reports 2.0.
        this.tolerance = tolerance * EXTERNAL_RADIUS_SCALE;
    }

    @Override
    public double functionValue(double x) {
        return function(x, tolerance, true);
    }

    private double getFunctionDerivate(double x) {
        return functionDeriv(x, tolerance, true);
    }

    @Override
    public double getTolerance() {
        return tolerance / EXTERNAL_RADIUS_SCALE;
    }

    @Override
    public boolean isOk(double x) {
        // Compares against the unscaled tolerance, so a distance between 1.8 and 2.0 counts as ok
        // while already being pushed back.
        return x < getTolerance();
    }

    @Override
    public PotentialType getType() {
        return PotentialType.HALF_BOWL;
    }

    /**
     * Zero inside r0, quadratic over the next h (hAbs from BowlFunction), then linear. Non-zero
     * branches have dist > r0, so the division needs a positive tolerance.
     */
    @Override
    public double functionDerivateDividedByDist(double dist) {
        double r0 = tolerance;
        double hSign = 1;
        double h = hAbs * hSign;
        if (hSign * dist <= hSign * r0) {
            return 0.0;
        } else {
            double dx = r0 - dist;
            if (dist * hSign<hSign* (r0+h)) {
                //dx > -h
                return weight * dx * dx / (2 * h) / dist;
            } else {
                return -weight * (dx + h / 2) / dist;
            }
        }
    }
}
