/*
 * Adds a second gaussian, five times narrower, to a normal one. isOk uses the narrow one's
 * tolerance, so tolerance 1 accepts only distances under 0.2.
 */
package beldetia.marvin.alignment;

/**
 * two gaussians in one 
 */
class GaussianPotentialDouble implements PotentialFunction {
    GaussianPotential g1;
    GaussianPotential g2;
    double magic = 0.2;
    
    public GaussianPotentialDouble(double weight, double tolerance) {
        g1 = new GaussianPotential(weight,tolerance);
        // Weight and tolerance are scaled by the same factor, which keeps the peak height equal,
        // so at distance 0 the value is twice g1's.
        g2 = new GaussianPotential(weight*magic,tolerance*magic);
    }

    public double functionValue(double x) {
        return g1.functionValue(x) + g2.functionValue(x);
    }

    public double functionDerivateDividedByDist(double x) {
        return g1.functionDerivateDividedByDist(x) + g2.functionDerivateDividedByDist(x);
    }

    public PotentialType getType() {
        return PotentialType.GAUSSIAN_DOUBLE;
    }

    public double getWeight() {
        return g1.getWeight();
    }

    public double getTolerance() {
        return g1.getTolerance();
    }

    public boolean isOk(double x) {
        return g2.isOk(x); //g2=tighter
    }

}
