package beldetia.descriptors;

/**
 * Dissimilarity metrics of binary fingerprints. The parameter string of a metric has six fields
 * separated by ':': the number of parameters, their names, ranges and defaults, the default
 * dissimilarity threshold and a description. The last constant stands for the default metric of
 * a descriptor and is no metric of its own.
 */
public enum MetricsType {

    TANIMOTO("0:-:-:-:0.3:1 - common bits / bits set in either fingerprint"),
    TVERSKY("2:alpha,beta:0-1,0-1:1,1:0.3:1 - common bits / (common bits + alpha * bits only in the query"
            + " + beta * bits only in the target)"),
    EUCLIDEAN("0:-:-:-:0.3:square root of the differing bits divided by the fingerprint length"),
    DEFAULT("0:-:-:-:0.3:the default metric of the descriptor");

    private final String paramString;

    MetricsType(String paramString) {
        this.paramString = paramString;
    }

    /**
     * Returns the parameter description of the metric.
     */
    public String getSimpleParamString() {
        return paramString;
    }

    /**
     * Returns the number of parameters.
     */
    public int getParamCount() {
        return Integer.parseInt(paramString.substring(0, paramString.indexOf(':')));
    }

    /**
     * Returns the default parameters.
     */
    public double[] getDefaultParams() {
        String[] f = paramString.split(":");
        if (getParamCount() == 0) {
            return new double[0];
        }
        String[] d = f[3].split(",");
        double[] p = new double[d.length];
        for (int i = 0; i < d.length; i++) {
            p[i] = Double.parseDouble(d[i]);
        }
        return p;
    }

    /**
     * Returns the metric of a name (case is ignored), or null.
     */
    public static MetricsType forName(String name) {
        for (MetricsType t : values()) {
            if (t.name().equalsIgnoreCase(name.trim())) {
                return t;
            }
        }
        return null;
    }

    /**
     * Returns the dissimilarity of two bit sets in an int range.
     *
     * @param q      the query bits
     * @param t      the target bits
     * @param from   the first int compared
     * @param to     the int after the last compared
     * @param params the parameters (the defaults if null)
     */
    public double dissimilarity(int[] q, int[] t, int from, int to, double[] params) {
        int a = 0;
        int b = 0;
        int c = 0;
        for (int i = from; i < to && i < q.length && i < t.length; i++) {
            a += Integer.bitCount(q[i]);
            b += Integer.bitCount(t[i]);
            c += Integer.bitCount(q[i] & t[i]);
        }
        double[] p = params == null ? getDefaultParams() : params;
        switch (this) {
            case TVERSKY: {
                double d = c + p[0] * (a - c) + p[1] * (b - c);
                return d == 0 ? 0 : 1 - c / d;
            }
            case EUCLIDEAN: {
                int n = (to - from) * 32;
                return n == 0 ? 0 : Math.sqrt((double) (a + b - 2 * c) / n);
            }
            default: {
                int u = a + b - c;
                return u == 0 ? 0 : 1 - (double) c / u;
            }
        }
    }
}
