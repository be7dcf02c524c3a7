package beldetia.clustering.backend;

import beldetia.clustering.backend.oa.ChemFormatFactory;
import beldetia.clustering.boundary.ComparableDescriptor;
import beldetia.clustering.calculations.impl.MMDS;

import java.util.ArrayList;
import java.util.List;

/**
 * Dissimilarity selection based clustering: a selection method picks k
 * diverse structures as centroids, and every structure joins the cluster of
 * its nearest centroid.
 */
public class DSSC extends Clustor {

    private final int k;
    private final MMDS selection;

    /**
     * @param cff the input settings
     * @param k the number of clusters
     * @param selection the centroid selection
     */
    public DSSC(ChemFormatFactory cff, int k, MMDS selection) {
        super(cff);
        this.k = k;
        this.selection = selection;
    }

    public String getShortName() {
        return "MMDS";
    }

    @Override
    protected boolean needsLeaves() {
        return true;
    }

    @Override
    protected boolean needsDescriptors() {
        return true;
    }

    @Override
    protected void allImportFinished() {
        ComparableDescriptor d = cff.getDescriptor();
        List<Leaf> leaves = hc.getLeaves();
        List<Object> values = new ArrayList<Object>();
        for (Leaf l : leaves) {
            values.add(l.getDescriptor());
        }
        int[] centroids = selection.select(values, k, d);
        ClusterNode[] nodes = new ClusterNode[centroids.length];
        for (int c = 0; c < centroids.length; c++) {
            nodes[c] = hc.createCluster(1, leaves.get(centroids[c]).getMolecule());
        }
        for (Leaf l : leaves) {
            int best = 0;
            double bestD = Double.MAX_VALUE;
            for (int c = 0; c < centroids.length; c++) {
                double dis = d.dissimilarity(leaves.get(centroids[c]).getDescriptor(),
                        l.getDescriptor());
                if (dis < bestD) {
                    bestD = dis;
                    best = c;
                }
            }
            if (nodes.length > 0) {
                nodes[best].addLeaf(l);
            }
        }
        hc.attachTopLevel();
    }
}
