/*
 * Scores a distance with a negated normal density whose standard deviation is tolerance, scaled by
 * weight. Its minimum, -weight/(sqrt(2π)·tolerance), is at distance 0.
 */
package beldetia.marvin.alignment;

/**
 * Inverted normalized gaussian potential
 */
class GaussianPotential implements PotentialFunction {
    double prefix;
    double denom;
    double weight;
    double tolerance;
    private static double pi = Math.sqrt(2*Math.PI);
    
    public GaussianPotential(double weight, double tolerance) {
        this.prefix = 1/pi/tolerance;
        this.denom = tolerance * tolerance * 2.0D;
        this.weight = weight;
        this.tolerance = tolerance;
    }

    public double functionValue(double x) {
        return -weight*prefix*Math.exp(-x*x/denom);
    }

    public PotentialType getType() {
        return PotentialType.GAUSSIAN;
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

    /**
     * Derivative of functionValue, weight·prefix·(2x/denom)·exp(-x²/denom), divided by x, so x
     * cancels.
     */
    public double functionDerivateDividedByDist(double dist) {
        return weight*((2/denom)*prefix*Math.exp(-dist*dist/denom));
    }
}
