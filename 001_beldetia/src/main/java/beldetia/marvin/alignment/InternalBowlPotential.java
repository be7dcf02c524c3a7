package beldetia.marvin.alignment;

/**
 * Bowl around a distance: free within the tolerance of r0, walls on both sides.
 */
class InternalBowlPotential extends BowlFunction implements PotentialFunction {

    private final double tolerance;
    private final double r0;

    InternalBowlPotential(double weight, double tolerance, double r0) {
        super(weight, weight / 2.0);
        this.tolerance = tolerance;
        this.r0 = r0;
    }

    public double functionValue(double x) {
        return function(x, r0 + tolerance, true) + function(x, r0 - tolerance, false);
    }

    public double functionDerivateDividedByDist(double x) {
        return (functionDeriv(x, r0 + tolerance, true) + functionDeriv(x, r0 - tolerance, false)) / x;
    }

    public PotentialType getType() {
        return PotentialType.BOWL;
    }

    public double getWeight() {
        return weight;
    }

    public double getTolerance() {
        return tolerance;
    }

    public boolean isOk(double x) {
        return Math.abs(x - r0) <= tolerance;
    }
}
