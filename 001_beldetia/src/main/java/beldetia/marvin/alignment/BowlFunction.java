package beldetia.marvin.alignment;

import java.io.Serializable;

/**
 * Smooth one-sided wall: zero on the allowed side of r0, cubic over the next hAbs, and linear
 * beyond, with continuous value and slope. The external wall lets distances below r0 go free and
 * pushes larger ones back; the internal wall does the opposite.
 */
class BowlFunction implements Serializable {

    double weight;
    double hAbs;

    BowlFunction(double weight, double hAbs) {
        this.weight = weight;
        this.hAbs = hAbs;
    }

    public double getWeight() {
        return weight;
    }

    /**
     * How far x is past the wall on its forbidden side; 0 or less is allowed.
     */
    private static double over(double x, double r0, boolean external) {
        return external ? x - r0 : r0 - x;
    }

    double function(double x, double r0, boolean external) {
        double u = over(x, r0, external);
        if (u <= 0) {
            return 0.0;
        }
        if (u < hAbs) {
            return weight * u * u * u / (6 * hAbs);
        }
        return weight * (u * u / 2 - hAbs * u / 2 + hAbs * hAbs / 6);
    }

    /**
     * Derivative with respect to x.
     */
    double functionDeriv(double x, double r0, boolean external) {
        double u = over(x, r0, external);
        if (u <= 0) {
            return 0.0;
        }
        double d = u < hAbs ? weight * u * u / (2 * hAbs) : weight * (u - hAbs / 2);
        return external ? d : -d;
    }
}
