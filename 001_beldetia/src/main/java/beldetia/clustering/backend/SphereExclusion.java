package beldetia.clustering.backend;

import beldetia.clustering.backend.oa.ChemFormatFactory;
import beldetia.clustering.boundary.ComparableDescriptor;

import java.util.List;

/**
 * Sphere exclusion clustering, one level: in input order, each structure not
 * yet in a cluster becomes the centroid of a new cluster, which takes every
 * other free structure within the exclusion radius (by the dissimilarity of
 * the descriptor).
 */
public class SphereExclusion extends Clustor {

    private final int levelCount;
    private final double radius;

    /**
     * @param cff the input settings
     * @param levelCount levels of the hierarchy with the structures: 2, one
     * cluster level
     * @param radius the exclusion radius
     */
    public SphereExclusion(ChemFormatFactory cff, int levelCount, double radius) {
        super(cff);
        this.levelCount = levelCount;
        this.radius = radius;
    }

    public String getShortName() {
        return "SPHEX";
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
        boolean[] taken = new boolean[leaves.size()];
        for (int i = 0; i < leaves.size(); i++) {
            if (taken[i]) {
                continue;
            }
            Leaf centroid = leaves.get(i);
            ClusterNode node = hc.createCluster(levelCount - 1, centroid.getMolecule());
            for (int j = i; j < leaves.size(); j++) {
                if (!taken[j] && (j == i || d.dissimilarity(centroid.getDescriptor(),
                        leaves.get(j).getDescriptor()) <= radius)) {
                    taken[j] = true;
                    node.addLeaf(leaves.get(j));
                }
            }
        }
        hc.attachTopLevel();
    }
}
