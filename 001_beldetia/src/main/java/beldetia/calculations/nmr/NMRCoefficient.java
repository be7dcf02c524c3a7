package beldetia.calculations.nmr;

/**
 * Plain stand-in for the trained NMR shift coefficients (the trained tables are data that no
 * served package holds): the coefficients over the {@link SphericalNMRTrainingModel} descriptors
 * are textbook additive shift increments, so a shift is the base value plus the increments of the
 * neighbours in the first three spheres. A 13C shift also rises by a step for each neighbour that
 * the carbon has fewer than four (sp2, sp), and atoms that are counted again in the pi spheres
 * correct their effect next to a pi system. The upper and lower models widen the shift by an
 * uncertainty that grows with the number of neighbours; the error classes split that error into
 * good, medium and poor. The last coefficient of each table is the constant term.
 */
public final class NMRCoefficient {

    /**
     * Reliability classes of a predicted shift.
     */
    public static enum ErrorClassification {
        good, medium, poor
    }

    private static final int N = SphericalNMRTrainingModel.DESCRIPTOR_COUNT;
    private static final int W = SphericalNMRTrainingModel.DESCRIPTOR_TYPE_COUNT;

    /** Atom type groups of the descriptor slots (see SphericalNMRTrainingModel). */
    private static final int[] C_SP3 = {0, 1, 2, 3};
    private static final int[] C_SP2 = {4, 5};
    private static final int[] C_SP = {6};
    private static final int[] C_AR = {7, 8};
    private static final int[] N_ALL = {9, 10, 11, 12, 13, 14, 15};
    private static final int[] O_SP3 = {16, 17};
    private static final int[] O_SP2 = {18};
    private static final int[] P_ALL = {19, 20};
    private static final int[] S_ALL = {21, 22, 23};
    private static final int F = 24;
    private static final int CL = 25;
    private static final int BR = 26;
    private static final int I = 27;
    /** The rise of a 13C shift for each neighbour fewer than four. */
    private static final double SP2 = 96.1;

    public static final double[] C13 = new double[N + 1];
    public static final double[] H1 = new double[N + 1];
    public static final double[] C13UP;
    public static final double[] C13LOW;
    public static final double[] H1UP;
    public static final double[] H1LOW;

    /** Upper limits of the good and the medium class, in ppm. */
    public static final double[] C13_ERROR_CLASS = {2.5, 5.0};
    public static final double[] H1_ERROR_CLASS = {0.2, 0.4};

    static {
        // 13C: methane base, alpha, beta and gamma effects. Each neighbour of the carbon, hydrogen
        // or heavy atom, lowers a base four SP2 above methane by SP2: an sp3 carbon keeps the
        // methane base, an sp2 or sp carbon lies one or two SP2 above it
        C13[N] = -2.3 + 4 * SP2;
        C13[SphericalNMRTrainingModel.ATOM_TYPE_COUNT] = -SP2;
        set(C13, 0, C_SP3, 9.1);
        set(C13, 0, new int[] {4}, 31.0);
        set(C13, 0, new int[] {5}, 29.5);
        set(C13, 0, C_SP, -118.0);
        set(C13, 0, new int[] {7}, 9.9);
        set(C13, 0, new int[] {8}, 9.2);
        set(C13, 0, N_ALL, 28.0);
        set(C13, 0, new int[] {13}, -81.3);
        set(C13, 0, O_SP3, 49.0);
        set(C13, 0, O_SP2, 100.5);
        set(C13, 0, P_ALL, 10.0);
        set(C13, 0, S_ALL, 11.0);
        set(C13, 0, new int[] {F}, 70.0);
        set(C13, 0, new int[] {CL}, 31.0);
        set(C13, 0, new int[] {BR}, 20.0);
        set(C13, 0, new int[] {I}, -6.0);
        for (int t = 0; t < 28; t++) {
            C13[t] -= SP2;
            C13[2 * W + t] += 9.4;
            C13[4 * W + t] += -2.5;
        }
        // The alpha effect of an sp carbon or a nitrile nitrogen takes back most of the second
        // step of an alkyne or nitrile carbon; at the carbon next to the triple bond, the far
        // atom of the triple bond (beta) gives it back
        set(C13, 2, C_SP, 123.6);
        set(C13, 2, new int[] {13}, 122.1);
        // Pi spheres: the first holds the substituents of a pi carbon, whose alkyl, alkoxy and
        // halogen effects are smaller there; the second the substituents of the pi atom next to
        // the carbon, whose beta effects the pi system damps
        set(C13, 1, C_SP3, -2.9);
        set(C13, 1, O_SP3, -71.4);
        set(C13, 1, new int[] {F, CL, BR, I}, -27.0);
        set(C13, 3, C_SP3, -9.4);
        set(C13, 3, C_SP2, -17.2);
        set(C13, 3, C_SP, -114.2);
        set(C13, 3, new int[] {9, 10, 11}, -23.0);
        set(C13, 3, O_SP3, -23.2);
        set(C13, 3, O_SP2, -5.4);
        set(C13, 3, new int[] {F, CL, BR, I}, -9.0);

        // 1H: methane base, the type of the carbon or heteroatom carrying the hydrogen, and the
        // neighbours of that atom
        H1[N] = 0.23;
        set(H1, 0, C_SP3, 0.5);
        set(H1, 0, new int[] {4, 5}, 4.1);
        set(H1, 0, C_SP, 1.7);
        set(H1, 0, C_AR, 4.0);
        set(H1, 0, N_ALL, 2.2);
        set(H1, 0, O_SP3, 3.1);
        set(H1, 0, S_ALL, 1.3);
        set(H1, 2, C_SP3, 0.2);
        set(H1, 2, C_SP2, 1.0);
        set(H1, 2, C_AR, 1.5);
        set(H1, 2, N_ALL, 1.8);
        set(H1, 2, O_SP3, 2.7);
        set(H1, 2, O_SP2, 5.4);
        set(H1, 2, new int[] {F}, 4.0);
        set(H1, 2, new int[] {CL}, 2.8);
        set(H1, 2, new int[] {BR}, 2.45);
        set(H1, 2, new int[] {I}, 1.9);

        C13UP = widen(C13, 2.0, 0.3);
        C13LOW = widen(C13, -2.0, -0.3);
        H1UP = widen(H1, 0.15, 0.03);
        H1LOW = widen(H1, -0.15, -0.03);
    }

    private NMRCoefficient() {
    }

    private static void set(double[] table, int block, int[] types, double value) {
        for (int t : types) {
            table[block * W + t] = value;
        }
    }

    /**
     * The table moved by a constant and by the given amount for each counted atom (slots of the
     * all-atom blocks that are atom types).
     */
    private static double[] widen(double[] table, double constant, double perAtom) {
        double[] w = table.clone();
        w[N] += constant;
        for (int block = 0; block < 14; block += 2) {
            for (int t = 0; t < 28; t++) {
                w[block * W + t] += perAtom;
            }
        }
        return w;
    }
}
