package beldetia.marvin.modelling.debug;

/**
 * Prints labelled arrays to standard error.
 */
public class ErrPrint {

    private ErrPrint() {
    }

    public static void errPrint(String label, int[] a) {
        System.err.println(label + " " + java.util.Arrays.toString(a));
    }

    public static void errPrint(String label, double[] a) {
        System.err.println(label + " " + java.util.Arrays.toString(a));
    }
}
