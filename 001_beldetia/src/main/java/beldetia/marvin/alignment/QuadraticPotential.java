package beldetia.marvin.alignment;

/**
 * weight · (x − r0)², satisfied within the tolerance of r0.
 */
class QuadraticPotential implements PotentialFunction {

    private final double r0;
    private final double weight;
    private final double tolerance;

    QuadraticPotential(double r0, double weight, double tolerance) {
        this.r0 = r0;
        this.weight = weight;
        this.tolerance = tolerance;
    }

    public double functionValue(double x) {
        double d = x - r0;
        return weight * d * d;
    }

    public double functionDerivateDividedByDist(double x) {
        return 2 * weight * (x - r0) / x;
    }

    public PotentialType getType() {
        return PotentialType.QUADRATIC;
    }

    public double getWeight() {
        return weight;
    }

    public double getTolerance() {
        return tolerance;
    }

    public boolean isOk(double x) {
        return Math.abs(x - r0) < tolerance;
    }
}
