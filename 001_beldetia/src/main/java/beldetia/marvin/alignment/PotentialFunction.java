package beldetia.marvin.alignment;

import java.io.Serializable;

/**
 * A potential of the distance x between two points.
 */
interface PotentialFunction extends Serializable {

    double functionValue(double x);

    /**
     * dV/dx divided by x, the factor that turns a coordinate difference into a gradient.
     */
    double functionDerivateDividedByDist(double x);

    PotentialType getType();

    double getWeight();

    double getTolerance();

    /**
     * Whether the distance satisfies the potential within its tolerance.
     */
    boolean isOk(double x);
}
