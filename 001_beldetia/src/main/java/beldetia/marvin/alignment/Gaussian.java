package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

import java.io.Serializable;

/**
 * Holds one gaussian function. Not overlap aware.
 * 
 */
class Gaussian implements Serializable {
    /**
     * The array passed to the constructor is kept, not copied, so set() writes into the caller's
     * array.
     */
    double [] crd;
    double p; //prefactor of p*e^(-a*r^2)
    double a; //exponent coefficient

    public Gaussian(double p, double alpha, double[] crd) {
        this.crd = crd;
        this.p = p;
        this.a = alpha;
    }

    /** Construct an empty gaussian at the origin
     * 
     */
    Gaussian() {
        // Allocated so that set() can fill this object in place, for example as a productOf
        // result.
        this.crd = new double[3];
    }

    /**
     * 
     * @return a exponent coefficient
     */
    public double getA() {
        return a;
    }
    
    /**
     * 
     * @return p
     */
    public double getP() {
        return p;
    }

    /**
     * p * Math.exp(-a * rSquare); evaluates gaussian at a given square distance 
     * @param rSquare square distance r^2
     */
    public double getValue(double rSquare) {
        // Decays with distance only when a is positive.
        return p * Math.exp(-a * rSquare);
    }
    
    /**
     * p * Math.exp(-a * rSquare); evaluates gaussian at a given coordinate 
     * @param crdPos coordinates of the evaluation point
     */
    public double getValue(double[] crdPos) {
        double rSquare = MolGeom.getDistSq(this.crd, crdPos);
        return getValue(rSquare);
    }

    /**
     * Gaussian integration
     * p*(PI/a)^(3/2)
     *
     * @return the definite integral
     */
    public double integral() {
        double v = Math.PI / a;
        // Example: a = PI gives (PI/PI)^(3/2) = 1, so the integral equals p.
        double val = p * Math.sqrt(v * v * v);
        return val;
    }

    /**
     * Product of two gaussians into preallocated place.
     * crd, a, p is computed as:
     *  a = a1+a2;
     *  p = p1*p2*Math.exp(-(a1*a2/(a1+a2))*distSQ);
     *  x = (a1*x1+a2*x2)/(a1+a2)   y = ...  z=...
     * @param g1 first gaussian
     * @param g2 second gaussian
     * @param result stores the result
     * @param rSQ double r^2
     */
    static void productOf(Gaussian g1, Gaussian g2, Gaussian result, double rSQ) {
        // rSQ must be the squared distance between the two centres. Example: a1 = a2 = 1 with
        // centres on x at 0 and 2, rSQ = 4, give a = 2, p = p1*p2*e^-2 and x = 1.
        double a = g1.getA() + g2.getA();
        double p = g1.getP() * g2.getP() * Math.exp(-g1.getA() * g2.getA() * rSQ / (a));
        double x = (g1.getA() * g1.getCrd()[0] + g2.getA() * g2.getCrd()[0]) / a;
        double y = (g1.getA() * g1.getCrd()[1] + g2.getA() * g2.getCrd()[1]) / a;
        double z = (g1.getA() * g1.getCrd()[2] + g2.getA() * g2.getCrd()[2]) / a;
        // Every input is read before this write, so result may be g1 or g2 itself.
        result.set(x, y, z, a, p);
    }

    /**
     * Returns the square distance
     * @param g1 first gaussian
     * @param g2 second gaussian
     * @param result stores the product
     */
    static double productOf(Gaussian g1, Gaussian g2, Gaussian result) {
        double distSQ = g1.getDistSQ(g2);
        productOf(g1, g2, result, distSQ);
        return distSQ;
    }

    void set(double x, double y, double z, double a, double p) {
        this.crd[0] = x;
        this.crd[1] = y;
        this.crd[2] = z;
        this.a = a;
        this.p = p;
    }

    public String toString() {
        return " p: " + p + " a: " + a;
    }

    /**
     *
     * @return [0]=x, [1]=y [2]=z
     */
    public double[] getCrd() {
        return crd;
    }

    public double getDistSQ(Gaussian n) {
        return MolGeom.getDistSq(this.crd, n.getCrd());
    }

    /**
     * Fast approximation of e^val by building the upper bits of a double directly
     */
    public static double exp(double val) {
        final long tmp = (long) (1512775 * val + 1072632447);
        return Double.longBitsToDouble(tmp << 32);
    }
}
