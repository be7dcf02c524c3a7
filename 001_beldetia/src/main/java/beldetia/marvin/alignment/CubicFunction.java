/*
 * Models the overlap volume of two spheres against the distance of their centres with a piecewise
 * cubic f. Its second derivative ddf is piecewise linear: it rises from 0 at x=0 to m1 at r1,
 * falls to -m1 at r2 and returns to 0 at r3, and f, df and ddf are all zero from r3 on. create
 * builds candidates over a grid of border scales, scores each with goodness against the exact lens
 * volume from sphereIntersection, and caches the best one per rounded radius pair in the shared
 * store.
 */
package beldetia.marvin.alignment;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Approximates the intersection volume of two spheres as a function of the
 * distance of their centers. Returns zero above the largest border (r3) and
 * below it a piecewise cubic function is used (see static factory method). The
 * function makes sure that the intersection volume changes smoothly along the
 * distance.
 */
final class CubicFunction {

    /**
     * Maps a rounded radius pair to its best fitted function; create reads and writes it under the
     * class lock.
     */
    private static Map<Key, CubicFunction> store =
            new HashMap<Key, CubicFunction>();

    private final double minR;
    private final double maxR;

    /**
     * Each border is its scale times the sum of the radii, and the scales chosen in create keep r1
     * < r2 < r3.
     */
    private final double r2;
    private final double r3;

    private final double r1;

    private final double m1;

    private final double r2Scale;
    private final double r3Scale;
    private final double r1Scale;

    /**
     * derivate function: 0 < x < r1
     */
    private final double df1c;//x^2 multiply
    private final double df1aC;//constant

    /**
     * derivate function: r1 < x < r2
     */
    private final double df2c;//x^2 multiply
    private final double df2aC;//constant
    private final double df2bC;//x multiply

    /**
     * derivate function: r2 < x < r3
     */
    private final double df3c;//(r3-x)^2 multiply

    /**
     * function: 0 < x < r1
     */
    private final double f1c;//x^3 multiply
    private final double f1aC;//constant
    private final double f1bC;//x multiply

    /**
     * function: r1 < x < r2
     */
    private final double f2c;//(x^3 - (r2-x)^3) multiply
    private final double f2aC;//constant
    private final double f2bC;//x multiply
    private final double f2dC;//x^2 multiply

    /**
     * function: r2 < x < r3
     */
    private final double f3c;//(r3-x)^3 multiply

    private CubicFunction(double radius1, double radius2,
            double r3Scale, double r2Scale, double r1Scale) {

        this.r1Scale = r1Scale;
        this.r2Scale = r2Scale;
        this.r3Scale = r3Scale;

        assert r1Scale < r2Scale;
        assert r1Scale < r2Scale;
        minR = Math.min(radius1, radius2);
        maxR = Math.max(radius1, radius2);

        // Scales apply to the sum of the radii, the distance at which the spheres stop touching:
        // for radii 1.0 and 1.5 with r3Scale 1.0, r3 = 2.5, so f is zero from contact onward.
        double rr = minR + maxR;

        r3 = rr * r3Scale;
        r2 = rr * r2Scale;
        r1 = rr * r1Scale;

        double volume = 4 * minR * minR * minR * Math.PI / 3.0;
        // m1 is sized so that f(0) equals the smaller sphere's volume: f1aC expands to
        // (m1/6)((r1+r2)^2 - r2*r3 - r3^2), and this line sets that to volume.
        m1 = 6 * volume / ((r1 + r2) * (r1 + r2) - r2 * r3 - r3 * r3);

        /**
         * derivate function: 0 < x < r1
         */
        df1c = m1 / (2 * r1);//x^2 multiply
        df1aC = df1c * (-r1 * (r1 + r2 - r3));//constant

        /**
         * derivate function: r1 < x < r2
         */
        df2c = m1 / (2 * (r1 - r2));//x^2 multiply
        df2aC = df2c * (r2 * r2 + r1 * (r2 + r3) - r2 * r3);//constant
        df2bC = -2 * df2c * (r1 + r2);//x multiply

        /**
         * derivate function: r2 < x < r3
         */
        df3c = -m1 / (2 * (r2 - r3));//(r3-x)^2 multiply

        /**
         * function: 0 < x < r1
         */
        f1c = m1 / (6 * r1);//x^3 multiply
        f1aC = f1c * r1 * r2 * (r1 + r2) + f1c * r1 * (r1 - r3) * (r1 + r2 + r3);//constant
        f1bC = -3 * f1c * (r1 * (r1 - r3) + r1 * r2);//x multiply


        /**
         * function: r1 < x < r2
         */
        f2c = 1 / (6 * (r1 - r2)) * m1;//(x^3 - (r2-x)^3) multiply
        f2aC = f2c * r2 * r3 * (r2 + r3) - f2c * r1 * r2 * r2 - f2c * r1 * r2 * r3 - f2c * r1 * r3 * r3;//constant
        f2bC = 3 * f2c * (r1 * (r2 + r3) - r2 * r3);//x multiply
        f2dC = -f2c * r1 * 3;//x^2 multiply

        /**
         * function: r2 < x < r3
         */
        f3c = m1 / (6 * (r2 - r3));//(r3-x)^3 multiply

    }

    /**
     * Negative distances are clamped to 0. The final else is reached only for NaN, because
     * Math.max(0, NaN) is NaN and every comparison on it is false.
     */
    public double ddf(double x) {
        x = Math.max(0, x);
        if (x >= 0 && x < r1) {
            return m1 * x / r1;
        } else if (x >= r1 && x < r2) {
            return -(m1 * (r1 + r2 - 2 * x)) / (r1 - r2);
        } else if (x >= r2 && x < r3) {
            return m1 * (r3 - x) / (r2 - r3);
        } else if (x >= r3) {
            return 0;
        } else {
            throw new IllegalStateException("invalid x");
        }
    }

    /**
     * Uses the same borders as ddf; in the last piece df3c*(r3-x)^2 is the derivative of
     * f3c*(r3-x)^3, so df reaches 0 at r3.
     */
    public double df(double x) {
        x = Math.max(0, x);
        if (x >= 0 && x < r1) {
            return df1aC + df1c * x * x;
        } else if (x >= r1 && x < r2) {
            return df2aC + df2bC * x + df2c * 2 * x * x;
        } else if (x >= r2 && x < r3) {
            return df3c * (r3 - x) * (r3 - x);
        } else if (x >= r3) {
            return 0;
        } else {
            throw new IllegalStateException("invalid x");
        }
    }

    /**
     * In the last piece f3c*(r3-x)^3 vanishes at r3 together with its first and second
     * derivatives, so f joins the zero tail smoothly.
     */
    public double f(double x) {
        x = Math.max(0, x);
        if (x >= 0 && x < r1) {
            return f1aC + f1bC * x + f1c * x * x * x;
        } else if (x >= r1 && x < r2) {
            double p = r2 - x;
            return f2aC + f2bC * x + f2c * (x * x * x - p * p * p) + f2dC * x * x;
        } else if (x >= r2 && x < r3) {
            double p = r3 - x;
            return f3c * p * p * p;
        } else if (x >= r3) {
            return 0;
        } else {
            throw new IllegalStateException("invalid x");
        }
    }

    private double sphereIntersection(double x) {
        return sphereIntersection(x, minR, maxR);
    }

    /**
     * Radius of a sphere whose volume equals the exact overlap, from V = 4*pi*r^3/3 solved for r;
     * gives 0 when the spheres do not meet.
     */
    public static double radiusForIntersection(double x, double c1, double c2) {
        return Math.pow(sphereIntersection(x, c1, c2) / 4.0 * 3.0 / Math.PI, 1.0 / 3.0);
    }

    private static double sphereIntersection(double x, double radius1, double radius2) {
        double rmin = Math.min(radius1, radius2);
        double rmax = Math.max(radius1, radius2);

        // The smaller sphere lies fully inside the larger one, for example radii 1 and 3 at
        // distance 1.5, so the overlap is the whole smaller sphere; x = 0 always lands here.
        if (x + rmin <= rmax) {
            return 4 * rmin * rmin * rmin * Math.PI / 3;
        }
        if (x > radius1 + radius2) {
            return 0.0;
        }

        // Lens volume pi*(R+r-d)^2*(d^2 + 2d(R+r) - 3(R-r)^2)/(12d); x is positive here because x
        // = 0 was handled by the containment branch.
        double p1 = -x + rmax + rmin;
        double p2 = rmax - rmin;
        return Math.PI * p1 * p1 * (x * x - 3 * p2 * p2 + 2 * x * (rmax + rmin)) / (12 * x);
    }

    /**
     * Adds a row exactly at a border when it falls strictly between the sample x and the next
     * sample, so the table shows the values at r1, r2 and r3.
     */
    private StringBuilder addExtraPoints(StringBuilder sb, double border,
            double x, double step) {
        if (x < border && x + step > border) {
            sb.append(border).append(" ").
                    append(sphereIntersection(border)).append(" ").
                    append(f(border)).append(" ").
                    append(df(border)).append(" ").
                    append(ddf(border)).append("\n");
        }

        return sb;
    }

    /**
     * Builds a space-separated table with a header, sampled from 0 up to 1.2*r3 in steps of 1% of
     * r3.
     */
    private String chart() {
        StringBuilder sb = new StringBuilder("x sphere f(x) df(x) ddf(x) \n");
        double step = r3 * 0.01;
        for (double x = 0; x < r3 * 1.2; x += step) {
            sb.append(x).append(" ").
                    append(sphereIntersection(x)).append(" ").
                    append(f(x)).append(" ").
                    append(df(x)).append(" ").
                    append(ddf(x)).append("\n");

            addExtraPoints(sb, r1, x, step);
            addExtraPoints(sb, r2, x, step);
            addExtraPoints(sb, r3, x, step);
        }
        return sb.toString();
    }

    /**
     * Samples the same points as chart; the part past r3 also penalises any real overlap that the
     * fit sets to zero there, and lower totals are better.
     */
    private double goodness() {
        // sum of squares
        double step = r3 * 0.01;
        double val = 0;
        for (double x = 0; x < r3 * 1.2; x += step) {
            double e = f(x) - sphereIntersection(x);
            val += e * e;
        }
        return val;
    }

    @Override
    public final String toString() {

        NumberFormat df = new DecimalFormat("0.00");

        return "r1Scale: " + df.format(r1Scale) + " " +
                "r2Scale: " + df.format(r2Scale) +
                " r3Scale: " + df.format(r3Scale);

    }

    /**
     * Sorts the radii and truncates them to hundredths, so 1.234 and 1.238 both become 123 and
     * share one function.
     */
    private static class Key {

        private final int min;
        private final int max;

        public Key(double radius1, double radius2) {

            min = (int) (Math.min(radius1, radius2) * 100);
            max = (int) (Math.max(radius1, radius2) * 100);

        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Key)) {
                return false;
            }
            Key other = (Key) obj;

            return this.max == other.max && this.min == other.min;

        }

        @Override
        public int hashCode() {
            int hash = 7;
            hash = 29 * hash + this.min;
            hash = 29 * hash + this.max;
            return hash;
        }
    }

    /**
     * Search ranges: r3Scale from 0.8 below 1.5, r2Scale from 0.3 up to r3Scale-0.1 and r1Scale
     * from 0.1 up to r2Scale-0.1, all in 0.1 steps. It is synchronized because store is a plain
     * HashMap shared by all callers.
     */
    public synchronized static CubicFunction create(double radius1, double radius2) {
        Key key = new Key(radius1, radius2);
        CubicFunction ret = store.get(key);
        if (ret == null) {

            for (double r3Scale = 0.8; r3Scale < 1.5; r3Scale += 0.1) {
                for (double r2Scale = 0.3; r2Scale <= r3Scale - 0.1; r2Scale += 0.1) {
                    for (double r1Scale = 0.1; r1Scale <= r2Scale - 0.1; r1Scale += 0.1) {
                        CubicFunction cp = new CubicFunction(radius1, radius2, r3Scale, r2Scale, r1Scale);

                        // The strict comparison keeps the earlier candidate on ties.
                        if (ret == null || ret.goodness() > cp.goodness()) {
                            ret = cp;
                        }
                    }
                }

            }

            // The function is fitted to the first caller's exact radii; later calls whose radii
            // round to the same key get this instance.
            store.put(key, ret);
        }

        return ret;
    }
}
