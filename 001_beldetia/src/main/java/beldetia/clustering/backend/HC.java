package beldetia.clustering.backend;

import beldetia.clustering.backend.oa.ChemFormatFactory;
import beldetia.clustering.backend.oa.IteratorWithException;
import beldetia.clustering.scaffolding.logging.VLog;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The hierarchy of clusters built by a {@link Clustor}: the input structures
 * (leaves) and the clusters of levels 1 and up.
 */
public class HC {

    private final Clustor clustor;
    private final ChemFormatFactory cff;
    private final List<Leaf> leaves = new ArrayList<Leaf>();
    private final List<List<ClusterNode>> levels = new ArrayList<List<ClusterNode>>();
    private final ClusterNode root = new ClusterNode(0, 0, null);

    HC(Clustor clustor, ChemFormatFactory cff) {
        this.clustor = clustor;
        this.cff = cff;
    }

    /**
     * Reads structures into the hierarchy.
     *
     * @param it the structures
     * @param vlog verbose messages, may be null
     * @return the number of structures read
     * @throws IOException if the input cannot be read
     */
    public int importMolecules(IteratorWithException<Molecule, IOException> it, VLog vlog)
            throws IOException {
        int count = 0;
        boolean keep = cff.isLeavesRequired() || clustor.needsLeaves();
        boolean descriptors = cff.isStoreDescriptors() || clustor.needsDescriptors();
        while (it.hasNext()) {
            Molecule mol = cff.decorate(it.next());
            Leaf leaf = new Leaf(leaves.size(), mol.getName());
            leaf.molecule = mol;
            if (descriptors) {
                leaf.descriptor = cff.getDescriptor().calculate(mol);
            }
            leaves.add(leaf);
            clustor.leafAdded(leaf);
            if (!keep) {
                leaf.molecule = null;
            }
            count++;
            if (vlog != null && vlog.isVVerboseEnabled() && count % cff.getBatchSize() == 0) {
                vlog.vverbose(count + " structures read");
            }
        }
        return count;
    }

    /**
     * Tells the clustering that every structure has been read; methods that
     * need all structures cluster now.
     */
    public void notifyAllImportFinished() {
        clustor.allImportFinished();
    }

    /** The input structures. */
    public List<Leaf> getLeaves() {
        return leaves;
    }

    /** Number of cluster levels. */
    public int getLevelCount() {
        return levels.size();
    }

    /**
     * The clusters of a level (1 is just above the input structures); empty
     * for a level not built.
     */
    public List<ClusterNode> getLevelGroup(int level) {
        return (level >= 1 && level <= levels.size()) ? levels.get(level - 1)
                : new ArrayList<ClusterNode>();
    }

    /** The root of the hierarchy: its children are the clusters of the top level. */
    public ClusterNode getTree() {
        return root;
    }

    /**
     * Creates a cluster at a level; a cluster of the top level goes under the
     * root.
     */
    ClusterNode createCluster(int level, Molecule representant) {
        while (levels.size() < level) {
            levels.add(new ArrayList<ClusterNode>());
        }
        List<ClusterNode> group = levels.get(level - 1);
        ClusterNode node = new ClusterNode(group.size(), level, representant);
        group.add(node);
        return node;
    }

    /** Removes the top level (when building it merged nothing). */
    void removeTopLevel() {
        if (!levels.isEmpty()) {
            levels.remove(levels.size() - 1);
        }
    }

    /**
     * Puts the clusters of the top level under the root, after the levels are
     * built.
     */
    void attachTopLevel() {
        root.children.clear();
        root.size = 0;
        for (ClusterNode n : getLevelGroup(levels.size())) {
            root.addChild(n);
        }
    }
}
