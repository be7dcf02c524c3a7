package beldetia.descriptors;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A molecular descriptor: a binary fingerprint (bits) or a vector of real values generated from
 * a molecule, and the dissimilarity of two descriptors of the same kind.
 * <p>
 * Binary descriptors compare by the metrics of {@link MetricsType} (Tanimoto by default), real
 * valued ones by Euclidean distance (by default) or continuous Tanimoto.
 */
public abstract class MolecularDescriptor {

    /** The bits of a binary descriptor, or null. */
    protected int[] bits;
    /** The values of a real valued descriptor, or null. */
    protected float[] values;
    /** The metric used by {@link #getDissimilarity(MolecularDescriptor)}. */
    protected int metricIndex = 0;
    /** The parameters of the metric, or null for the defaults. */
    protected double[] metricParams = null;

    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");

    /**
     * Creates a descriptor of a type: a class name, fully qualified or of this package.
     *
     * @throws IllegalArgumentException if there is no such descriptor
     */
    public static MolecularDescriptor newInstance(String type) {
        Class<?> c;
        try {
            c = Class.forName(type.indexOf('.') < 0 ? MolecularDescriptor.class.getPackage().getName()
                    + "." + type : type);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Unknown molecular descriptor type: " + type, e);
        }
        if (!MolecularDescriptor.class.isAssignableFrom(c)) {
            throw new IllegalArgumentException(type + " is not a molecular descriptor.");
        }
        try {
            return (MolecularDescriptor) c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create molecular descriptor " + type + ": " + e, e);
        }
    }

    /**
     * Sets the parameters from their text (see {@link MDParameters}).
     *
     * @throws IllegalArgumentException if the text is wrong
     */
    public abstract void setParameters(String settings);

    /**
     * Sets the screening configuration: the metric and its parameters, e.g.
     * <code>&lt;ScreeningConfiguration Metric="Tversky" Parameters="0.7,0.3"/&gt;</code>.
     *
     * @throws IllegalArgumentException if the configuration is wrong
     */
    public void setScreeningConfiguration(String config) {
        Matcher m = ATTRIBUTE.matcher(config == null ? "" : config);
        while (m.find()) {
            if (m.group(1).equalsIgnoreCase("Metric")) {
                metricIndex = getMetricIndex(m.group(2));
            } else if (m.group(1).equalsIgnoreCase("Parameters")) {
                String[] p = m.group(2).split(",");
                metricParams = new double[p.length];
                for (int i = 0; i < p.length; i++) {
                    metricParams[i] = Double.parseDouble(p[i].trim());
                }
            }
        }
    }

    /**
     * Generates the descriptor of a molecule.
     *
     * @throws MDGeneratorException if the molecule cannot be described
     */
    public abstract void generate(Molecule mol) throws MDGeneratorException;

    /**
     * Generates the descriptor of a molecule given in any format that can be imported.
     *
     * @throws MDGeneratorException if the structure cannot be read or described
     */
    public void generate(String mol) throws MDGeneratorException {
        try {
            generate(MolImporter.importMol(mol));
        } catch (MolFormatException e) {
            throw new MDGeneratorException("Cannot read structure: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the descriptor in byte form.
     */
    public byte[] toData() {
        if (bits != null) {
            ByteBuffer b = ByteBuffer.allocate(4 * bits.length);
            b.asIntBuffer().put(bits);
            return b.array();
        }
        if (values != null) {
            ByteBuffer b = ByteBuffer.allocate(4 * values.length);
            b.asFloatBuffer().put(values);
            return b.array();
        }
        return new byte[0];
    }

    /**
     * Sets the descriptor from its byte form.
     */
    public void fromData(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data);
        if (isBinary()) {
            bits = new int[data.length / 4];
            b.asIntBuffer().get(bits);
        } else {
            values = new float[data.length / 4];
            b.asFloatBuffer().get(values);
        }
    }

    /**
     * Tells whether the descriptor is a fingerprint (bits) rather than real values.
     */
    protected boolean isBinary() {
        return true;
    }

    /**
     * Returns the dissimilarity to another descriptor by the metric of the screening
     * configuration.
     */
    public float getDissimilarity(MolecularDescriptor other) {
        return getDissimilarity(other, metricIndex);
    }

    /**
     * Returns the dissimilarity to another descriptor by a metric (an index of
     * {@link #getDissimilarityMetrics()}).
     *
     * @throws IllegalStateException if either descriptor is not generated
     */
    public float getDissimilarity(MolecularDescriptor other, int metric) {
        if (isBinary()) {
            if (bits == null || other.bits == null) {
                throw new IllegalStateException("Descriptor not generated.");
            }
            MetricsType t = MetricsType.values()[metric];
            double[] p = metric == metricIndex ? metricParams : null;
            return (float) t.dissimilarity(bits, other.bits, 0, Math.min(bits.length, other.bits.length), p);
        }
        if (values == null || other.values == null) {
            throw new IllegalStateException("Descriptor not generated.");
        }
        int n = Math.min(values.length, other.values.length);
        if (metric == 1) {
            double ab = 0;
            double aa = 0;
            double bb = 0;
            for (int i = 0; i < n; i++) {
                ab += values[i] * other.values[i];
                aa += values[i] * values[i];
                bb += other.values[i] * other.values[i];
            }
            double d = aa + bb - ab;
            return d == 0 ? 0 : (float) (1 - ab / d);
        }
        double s = 0;
        for (int i = 0; i < n; i++) {
            double d = values[i] - other.values[i];
            s += d * d;
        }
        return (float) Math.sqrt(s);
    }

    /**
     * Returns the Tanimoto dissimilarity to another descriptor: 1 - the Tanimoto coefficient.
     */
    public float getTanimoto(MolecularDescriptor other) {
        return getDissimilarity(other, isBinary() ? MetricsType.TANIMOTO.ordinal() : 1);
    }

    /**
     * Returns the names of the dissimilarity metrics.
     */
    public String[] getDissimilarityMetrics() {
        if (isBinary()) {
            return new String[]{"Tanimoto", "Tversky", "Euclidean"};
        }
        return new String[]{"Euclidean", "Tanimoto"};
    }

    /**
     * Returns the index of a metric name (case is ignored).
     *
     * @throws IllegalArgumentException for an unknown metric
     */
    public int getMetricIndex(String name) {
        String[] m = getDissimilarityMetrics();
        for (int i = 0; i < m.length; i++) {
            if (m[i].equalsIgnoreCase(name.trim())) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown metric " + name + " of " + getName());
    }

    public int getDefaultMetricIndex() {
        return 0;
    }

    public float[] getDefaultDissimilarityMetricThresholds() {
        float[] t = new float[getDissimilarityMetrics().length];
        java.util.Arrays.fill(t, isBinary() ? 0.3f : 1f);
        return t;
    }

    public int[] getDissimilarityMetricsParamNum() {
        return isBinary() ? new int[]{0, 2, 0} : new int[]{0, 0};
    }

    public String[] getDissimilarityMetricsParamNames() {
        return isBinary() ? new String[]{"-", "alpha,beta", "-"} : new String[]{"-", "-"};
    }

    public String[] getDissimilarityMetricsParamRanges() {
        return isBinary() ? new String[]{"-", "0-1,0-1", "-"} : new String[]{"-", "-"};
    }

    public String[] getDissimilarityMetricsParamDefault() {
        return isBinary() ? new String[]{"-", "1,1", "-"} : new String[]{"-", "-"};
    }

    public String[] getDissimilarityMetricsParamHelp() {
        String[] help = new String[getDissimilarityMetrics().length];
        for (int i = 0; i < help.length; i++) {
            help[i] = isBinary() ? MetricsType.values()[i].getSimpleParamString().split(":")[5]
                    : i == 0 ? "Euclidean distance of the values" : "1 - continuous Tanimoto coefficient";
        }
        return help;
    }

    /**
     * Returns the name of the descriptor kind.
     */
    public String getName() {
        return getClass().getSimpleName();
    }

    /**
     * Returns the colors of the atom sets of {@link #getAtomSetIndexes(Molecule)} (64 entries),
     * or null if the descriptor colors no atoms.
     */
    public Color[] getAtomSetColors() {
        return null;
    }

    /**
     * Returns the atom set of each atom of a molecule, or null if the descriptor colors no atoms.
     */
    public int[] getAtomSetIndexes(Molecule mol) {
        return null;
    }

    /**
     * Returns the bits of a binary descriptor as '0' and '1' characters, first bit first.
     */
    public String toBinaryString() {
        if (bits == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bits.length * 32);
        for (int i = 0; i < bits.length * 32; i++) {
            sb.append((bits[i >> 5] >>> (i & 31) & 1) != 0 ? '1' : '0');
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        if (bits != null) {
            return getName() + "[" + InHouseDefaultParser.intArray2String(bits) + "]";
        }
        if (values != null) {
            return getName() + java.util.Arrays.toString(values);
        }
        return getName() + "[]";
    }
}
