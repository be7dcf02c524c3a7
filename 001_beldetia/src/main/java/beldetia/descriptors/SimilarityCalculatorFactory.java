package beldetia.descriptors;

import java.text.ParseException;

/**
 * Creates the similarity calculators of binary fingerprints from a metric name with parameters,
 * e.g. <code>tversky;0.7;0.3</code>.
 */
public class SimilarityCalculatorFactory {

    /** Separates the metric name and its parameters. */
    public static final String SEPARATOR = ";";

    private SimilarityCalculatorFactory() {
    }

    /**
     * Creates a calculator that compares the ints from <code>from</code> to <code>to</code>.
     *
     * @param metric the metric name (see {@link MetricsType}) and parameters
     * @throws ParseException      if a parameter is no number or their number is wrong
     * @throws SimilarityException if there is no such metric
     */
    public static SimilarityCalculator<int[]> create(String metric, final int from, final int to)
            throws ParseException, SimilarityException {
        String[] parts = metric.split(SEPARATOR + "|,");
        final MetricsType type = MetricsType.forName(parts[0]);
        if (type == null || type == MetricsType.DEFAULT) {
            throw new SimilarityException("Unknown dissimilarity metric: " + parts[0]);
        }
        final double[] params;
        if (parts.length == 1) {
            params = type.getDefaultParams();
        } else {
            if (parts.length - 1 != type.getParamCount()) {
                throw new ParseException("Metric " + type + " takes " + type.getParamCount()
                        + " parameter(s): " + metric, parts[0].length());
            }
            params = new double[parts.length - 1];
            int pos = parts[0].length() + 1;
            for (int i = 1; i < parts.length; i++) {
                try {
                    params[i - 1] = Double.parseDouble(parts[i].trim());
                } catch (NumberFormatException e) {
                    throw new ParseException("Invalid metric parameter: " + parts[i], pos);
                }
                pos += parts[i].length() + 1;
            }
        }
        return new SimilarityCalculator<int[]>() {
            private int[] query;

            @Override
            public void setQueryFingerprint(int[] q) throws SimilarityException {
                if (q == null || q.length < to) {
                    throw new SimilarityException("The query fingerprint is shorter than " + to + " ints.");
                }
                query = q;
            }

            @Override
            public double getDissimilarity(int[] target) throws SimilarityException {
                if (query == null) {
                    throw new SimilarityException("No query fingerprint.");
                }
                if (target.length < to) {
                    throw new SimilarityException("The target fingerprint is shorter than " + to + " ints.");
                }
                return type.dissimilarity(query, target, from, to, params);
            }
        };
    }
}
