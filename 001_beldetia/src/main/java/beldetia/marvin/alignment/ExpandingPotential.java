package beldetia.marvin.alignment;

/**
 * −weight · x: pushes two points apart with a constant force. It is never satisfied.
 */
class ExpandingPotential implements PotentialFunction {

    private final double weight;

    ExpandingPotential(double weight) {
        this.weight = weight;
    }

    public double functionValue(double x) {
        return -weight * x;
    }

    public double functionDerivateDividedByDist(double x) {
        return -weight / x;
    }

    public PotentialType getType() {
        return PotentialType.EXPANDING;
    }

    public double getWeight() {
        return weight;
    }

    public double getTolerance() {
        return 0;
    }

    public boolean isOk(double x) {
        return false;
    }
}
