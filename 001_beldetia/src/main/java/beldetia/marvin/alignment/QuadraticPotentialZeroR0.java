package beldetia.marvin.alignment;

/**
 * weight · x²: pulls two points onto each other; satisfied below the tolerance.
 */
class QuadraticPotentialZeroR0 implements PotentialFunction {

    private final double weight;
    private final double tolerance;

    QuadraticPotentialZeroR0(double weight, double tolerance) {
        this.weight = weight;
        this.tolerance = tolerance;
    }

    public double functionValue(double x) {
        return weight * x * x;
    }

    public double functionDerivateDividedByDist(double x) {
        return 2 * weight;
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
        return x < tolerance;
    }
}
