package org.tornenex.genee.clustering.hierarchical.algorithm;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.DistanceFunction;
import org.tornenex.genee.matrix.Dataset;

/**
 * Agglomerative hierarchical clustering of the rows of a dataset. Each step joins the two closest
 * clusters (the pair with the lower indices on ties); cluster distances are updated with the
 * linkage method. The tree runs when the object is made.
 */
public class HCLCluster {
    private DistanceFunction distanceFunction;
    private String[] leafIds;
    private int[] indices;
    /** Internal nodes in the order they were made: ids, children ids and distances. */
    private List<String[]> nodes = new ArrayList<String[]>();
    private List<Float> nodeDistances = new ArrayList<Float>();

    public HCLCluster(Dataset dataset, LinkageMethod linkageMethod, DistanceFunction distanceFunction) {
        this.distanceFunction = distanceFunction;
        int n = dataset.getRowCount();
        leafIds = new String[n];
        for (int i = 0; i < n; i++) {
            leafIds[i] = makeID("GENE", i);
        }
        // distances between clusters, lower triangle: d[i][j] with j < i
        float[][] d = new float[n][];
        for (int i = 0; i < n; i++) {
            d[i] = new float[i];
            for (int j = 0; j < i; j++) {
                d[i][j] = distanceFunction.evaluate(dataset, null, i, j);
            }
        }
        String[] clusterIds = leafIds.clone();
        int[] sizes = new int[n];
        List<List<Integer>> members = new ArrayList<List<Integer>>();
        for (int i = 0; i < n; i++) {
            sizes[i] = 1;
            List<Integer> m = new ArrayList<Integer>();
            m.add(i);
            members.add(m);
        }
        boolean[] active = new boolean[n];
        java.util.Arrays.fill(active, true);
        // nearest[i]: the active j < i closest to i (the lowest such j on ties), or -1
        int[] nearest = new int[n];
        for (int i = 0; i < n; i++) {
            nearest[i] = findNearest(d, active, i);
        }
        for (int step = 1; step < n; step++) {
            int a = -1;
            int b = -1;
            float min = Float.POSITIVE_INFINITY;
            for (int i = 0; i < n; i++) {
                if (active[i] && nearest[i] != -1 && (a == -1 || d[i][nearest[i]] < min)) {
                    min = d[i][nearest[i]];
                    a = nearest[i];
                    b = i;
                }
            }
            // join b into a
            for (int k = 0; k < n; k++) {
                if (!active[k] || k == a || k == b) {
                    continue;
                }
                float da = get(d, a, k);
                float db = get(d, b, k);
                float value;
                if (linkageMethod == LinkageMethod.SINGLE_LINKAGE) {
                    value = Math.min(da, db);
                } else if (linkageMethod == LinkageMethod.COMPLETE_LINKAGE) {
                    value = Math.max(da, db);
                } else {
                    value = (sizes[a] * da + sizes[b] * db) / (sizes[a] + sizes[b]);
                }
                set(d, a, k, value);
            }
            String nodeId = makeID("NODE", step);
            nodes.add(new String[] { nodeId, clusterIds[a], clusterIds[b] });
            nodeDistances.add(min);
            clusterIds[a] = nodeId;
            sizes[a] += sizes[b];
            members.get(a).addAll(members.get(b));
            active[b] = false;
            for (int i = 0; i < n; i++) {
                if (!active[i]) {
                    continue;
                }
                if (i == a || nearest[i] == a || nearest[i] == b) {
                    nearest[i] = findNearest(d, active, i);
                } else if (i > a && (d[i][a] < d[i][nearest[i]] || (d[i][a] == d[i][nearest[i]] && a < nearest[i]))) {
                    nearest[i] = a;
                }
            }
        }
        indices = new int[n];
        int k = 0;
        for (int i = 0; i < n; i++) {
            if (active[i]) {
                for (int index : members.get(i)) {
                    indices[k++] = index;
                }
            }
        }
    }

    public DistanceFunction getDistanceFunction() {
        return distanceFunction;
    }

    /**
     * @return the row indices in leaf order
     */
    public int[] getIndices() {
        return indices;
    }

    /**
     * @return the leaf ids in leaf order
     */
    public String[] getReorderedIds() {
        String[] ids = new String[indices.length];
        for (int i = 0; i < indices.length; i++) {
            ids[i] = leafIds[indices[i]];
        }
        return ids;
    }

    /**
     * Writes the tree in the gtr text format: node id, left child, right child and similarity
     * (1 - distance), one internal node a line, children first.
     */
    public void writeAtrGtr(PrintWriter pw) {
        for (int i = 0; i < nodes.size(); i++) {
            String[] node = nodes.get(i);
            pw.print(node[0]);
            pw.print('\t');
            pw.print(node[1]);
            pw.print('\t');
            pw.print(node[2]);
            pw.print('\t');
            pw.println(1 - nodeDistances.get(i));
        }
        pw.flush();
    }

    /**
     * The id of leaf or node i, such as "GENE3X" or "NODE1X".
     */
    protected String makeID(String name, int i) {
        return name + i + "X";
    }

    private static int findNearest(float[][] d, boolean[] active, int i) {
        int nearest = -1;
        for (int j = 0; j < i; j++) {
            if (active[j] && (nearest == -1 || d[i][j] < d[i][nearest])) {
                nearest = j;
            }
        }
        return nearest;
    }

    private static float get(float[][] d, int i, int j) {
        return i > j ? d[i][j] : d[j][i];
    }

    private static void set(float[][] d, int i, int j, float value) {
        if (i > j) {
            d[i][j] = value;
        } else {
            d[j][i] = value;
        }
    }
}
