package beldetia.calculations.training;

/**
 * Statistics of value vectors used by the training algorithms.
 */
public class Stat {

    private Stat() {
    }

    public static double mean(double[] v) {
        double sum = 0;
        for (double x : v) {
            sum += x;
        }
        return v.length == 0 ? Double.NaN : sum / v.length;
    }

    /**
     * The sample variance (divided by n-1) around the given mean; 0 for fewer than two values.
     */
    public static double variance(double[] v, double mean) {
        if (v.length < 2) {
            return 0;
        }
        double sum = 0;
        for (double x : v) {
            sum += (x - mean) * (x - mean);
        }
        return sum / (v.length - 1);
    }

    /**
     * The square of the Pearson correlation coefficient of the two vectors; NaN if either is
     * constant.
     */
    public static double pearsonR2(double[] a, double[] b) {
        double ma = mean(a);
        double mb = mean(b);
        double sab = 0;
        double saa = 0;
        double sbb = 0;
        for (int i = 0; i < a.length; i++) {
            sab += (a[i] - ma) * (b[i] - mb);
            saa += (a[i] - ma) * (a[i] - ma);
            sbb += (b[i] - mb) * (b[i] - mb);
        }
        return sab * sab / (saa * sbb);
    }

    /**
     * Scales the vector in place to zero mean and unit standard deviation; a constant vector
     * becomes all zeros.
     */
    public static void autoScale(double[] v) {
        double mean = mean(v);
        double sd = Math.sqrt(variance(v, mean));
        for (int i = 0; i < v.length; i++) {
            v[i] = sd > 0 ? (v[i] - mean) / sd : 0.0;
        }
    }
}
