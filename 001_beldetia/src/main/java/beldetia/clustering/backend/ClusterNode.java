package beldetia.clustering.backend;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * A cluster of a level of the hierarchy: its representant structure, and
 * the clusters of the level below (level 1: the input structures) it holds.
 */
public class ClusterNode {

    private final int id;
    private final int level;
    Molecule representant;
    final List<ClusterNode> children = new ArrayList<ClusterNode>();
    final List<Leaf> leaves = new ArrayList<Leaf>();
    ClusterNode parent;
    int size;

    ClusterNode(int id, int level, Molecule representant) {
        this.id = id;
        this.level = level;
        this.representant = representant;
    }

    /** The identifier of the cluster, unique in its level, from 0. */
    public int getId() {
        return id;
    }

    /** The level: 1 just above the input structures. */
    public int getLevel() {
        return level;
    }

    /** The structure representing the cluster, e.g. a framework. */
    public Molecule getRepresentant() {
        return representant;
    }

    /** The clusters of the level below. */
    public List<ClusterNode> getChildren() {
        return children;
    }

    /** The number of input structures in the cluster. */
    public int getSize() {
        return size;
    }

    /** The cluster of the level above, null at the top. */
    public ClusterNode getParent() {
        return parent;
    }

    /**
     * The input structures of the cluster (those kept), in input order.
     */
    public List<Leaf> getLeaves() {
        if (level == 1 || children.isEmpty()) {
            return leaves;
        }
        List<Leaf> all = new ArrayList<Leaf>();
        for (ClusterNode c : children) {
            all.addAll(c.getLeaves());
        }
        return all;
    }

    /** The representant as unique SMILES ("" for none or an empty one). */
    public String getRepresentantSmiles() {
        if (representant == null || representant.getAtomCount() == 0) {
            return "";
        }
        return representant.toFormat("smiles:u");
    }

    void addLeaf(Leaf leaf) {
        leaves.add(leaf);
        leaf.parent = this;
        for (ClusterNode n = this; n != null; n = n.parent) {
            n.size++;
        }
    }

    void addChild(ClusterNode child) {
        children.add(child);
        child.parent = this;
        for (ClusterNode n = this; n != null; n = n.parent) {
            n.size += child.size;
        }
    }

    /**
     * Writes the subtree, one cluster a line, indented by level.
     *
     * @param sb the output
     * @param indent the indentation of this node
     * @param step the indentation added per level
     */
    public void toString(StringBuffer sb, int indent, int step) {
        for (int i = 0; i < indent; i++) {
            sb.append(' ');
        }
        if (level > 0) {
            sb.append("L").append(level).append(" #").append(id).append(" size ").append(size)
                    .append(' ').append(getRepresentantSmiles());
        } else {
            sb.append("root, size ").append(size);
        }
        sb.append('\n');
        for (ClusterNode c : children) {
            c.toString(sb, indent + step, step);
        }
    }

    @Override
    public String toString() {
        return "cluster " + id + " (level " + level + ", size " + size + ")";
    }
}
