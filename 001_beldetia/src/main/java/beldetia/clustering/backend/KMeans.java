package beldetia.clustering.backend;

import beldetia.clustering.backend.oa.ChemFormatFactory;
import beldetia.clustering.boundary.ComparableDescriptor;
import beldetia.clustering.calculations.impl.MMDS;

import java.util.ArrayList;
import java.util.List;

/**
 * K-means clustering of the descriptor vectors (Euclidean distance), started
 * from k diverse structures; the representant of a cluster is the member
 * nearest to its mean. Empty clusters are dropped.
 */
public class KMeans extends Clustor {

    /** Iterations at most. */
    public static final int MAX_ITERATIONS = 100;

    private final int k;

    public KMeans(ChemFormatFactory cff, int k) {
        super(cff);
        this.k = k;
    }

    public String getShortName() {
        return "KMEANS";
    }

    @Override
    protected boolean needsLeaves() {
        return true;
    }

    @Override
    protected boolean needsDescriptors() {
        return true;
    }

    private static double dist2(double[] a, double[] b) {
        double s = 0;
        for (int i = 0; i < a.length; i++) {
            double x = a[i] - b[i];
            s += x * x;
        }
        return s;
    }

    @Override
    protected void allImportFinished() {
        ComparableDescriptor d = cff.getDescriptor();
        List<Leaf> leaves = hc.getLeaves();
        int n = leaves.size();
        if (n == 0) {
            hc.attachTopLevel();
            return;
        }
        double[][] v = new double[n][];
        List<Object> values = new ArrayList<Object>();
        for (int i = 0; i < n; i++) {
            v[i] = d.toVector(leaves.get(i).getDescriptor());
            values.add(leaves.get(i).getDescriptor());
        }
        int[] start = new MMDS().select(values, k, d);
        double[][] centers = new double[start.length][];
        for (int c = 0; c < start.length; c++) {
            centers[c] = v[start[c]].clone();
        }
        int[] assign = new int[n];
        for (int it = 0; it < MAX_ITERATIONS; it++) {
            boolean changed = false;
            for (int i = 0; i < n; i++) {
                int best = 0;
                for (int c = 1; c < centers.length; c++) {
                    if (dist2(v[i], centers[c]) < dist2(v[i], centers[best])) {
                        best = c;
                    }
                }
                if (it == 0 || assign[i] != best) {
                    changed |= it > 0;
                    assign[i] = best;
                }
            }
            for (int c = 0; c < centers.length; c++) {
                double[] sum = new double[v[0].length];
                int count = 0;
                for (int i = 0; i < n; i++) {
                    if (assign[i] == c) {
                        for (int j = 0; j < sum.length; j++) {
                            sum[j] += v[i][j];
                        }
                        count++;
                    }
                }
                if (count > 0) {
                    for (int j = 0; j < sum.length; j++) {
                        sum[j] /= count;
                    }
                    centers[c] = sum;
                }
            }
            if (it > 0 && !changed) {
                break;
            }
        }
        for (int c = 0; c < centers.length; c++) {
            int rep = -1;
            for (int i = 0; i < n; i++) {
                if (assign[i] == c && (rep < 0 || dist2(v[i], centers[c]) < dist2(v[rep], centers[c]))) {
                    rep = i;
                }
            }
            if (rep < 0) {
                continue;
            }
            ClusterNode node = hc.createCluster(1, leaves.get(rep).getMolecule());
            for (int i = 0; i < n; i++) {
                if (assign[i] == c) {
                    node.addLeaf(leaves.get(i));
                }
            }
        }
        hc.attachTopLevel();
    }
}
