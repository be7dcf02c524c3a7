package beldetia.clustering.boundary;

import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.struc.Molecule;

import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Binary fingerprint descriptors with the metrics tanimoto, manhattan,
 * euclid, euclidsqr and commonbits.
 */
public abstract class FingerprintDescriptorFactory implements DescriptorFactory {

    /** The metrics, the first is the default. */
    public static final String[] METRICS = {"tanimoto", "manhattan", "euclid", "euclidsqr",
        "commonbits"};

    private static final Pattern METRIC = Pattern.compile("<metric>\\s*(.*?)\\s*</metric>");

    private int metric = 0;

    /** The name of the fingerprint, e.g. "cfp". */
    protected abstract String getName();

    /** Creates an empty fingerprint generator. */
    protected abstract MolecularDescriptor createGenerator();

    public ComparableDescriptor getDescriptor(String config) {
        FingerprintDescriptorFactory f = copy();
        if (config != null) {
            Matcher m = METRIC.matcher(config);
            if (m.find()) {
                f.metric = -1;
                for (int i = 0; i < METRICS.length; i++) {
                    if (METRICS[i].equalsIgnoreCase(m.group(1))) {
                        f.metric = i;
                    }
                }
                if (f.metric < 0) {
                    return null;
                }
            }
        }
        return f.new Descriptor();
    }

    private FingerprintDescriptorFactory copy() {
        try {
            return getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getSummaryString() {
        return getName() + " fingerprint, metric: " + METRICS[metric];
    }

    /** The number of set bits. */
    static int bits(int a) {
        return Integer.bitCount(a);
    }

    private class Descriptor extends ComparableDescriptor {

        public DescriptorFactory getFactory() {
            return FingerprintDescriptorFactory.this;
        }

        public Object calculate(Molecule mol) {
            MolecularDescriptor g = createGenerator();
            try {
                g.generate(mol);
            } catch (MDGeneratorException e) {
                throw new IllegalArgumentException("Cannot calculate " + getName()
                        + " fingerprint: " + e.getMessage(), e);
            }
            byte[] data = g.toData();
            int[] fp = new int[data.length / 4];
            ByteBuffer.wrap(data).asIntBuffer().get(fp);
            return fp;
        }

        public double dissimilarity(Object a, Object b) {
            int[] x = (int[]) a;
            int[] y = (int[]) b;
            int n = Math.min(x.length, y.length);
            int both = 0;
            int either = 0;
            int diff = 0;
            for (int i = 0; i < n; i++) {
                both += bits(x[i] & y[i]);
                either += bits(x[i] | y[i]);
                diff += bits(x[i] ^ y[i]);
            }
            switch (metric) {
                case 0:
                    return either == 0 ? 0 : 1.0 - (double) both / either;
                case 1:
                case 3:
                    return diff;
                case 2:
                    return Math.sqrt(diff);
                default:
                    return 32.0 * n - both;
            }
        }

        public double[] toVector(Object value) {
            int[] fp = (int[]) value;
            double[] v = new double[32 * fp.length];
            for (int i = 0; i < v.length; i++) {
                v[i] = (fp[i >> 5] >>> (i & 31)) & 1;
            }
            return v;
        }

        @Override
        public String toString() {
            return getSummaryString();
        }
    }
}
