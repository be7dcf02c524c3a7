package beldetia.alchemist.utils.moleculetree;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * A tree model of {@link AlchemistTreeNode}s that can be walked with an iterator and counts its
 * structural changes; excluded nodes stay in the tree, marked.
 */
public class IterableTreeModel extends DefaultTreeModel implements Iterable<AlchemistTreeNode> {

    private static final long serialVersionUID = 1L;

    private long modificationCount = 0;

    public IterableTreeModel(TreeNode root) {
        super(root);
    }

    public long getModificationCount() {
        return modificationCount;
    }

    public void setModificationCount(long count) {
        modificationCount = count;
    }

    /**
     * Iterates over the nodes below the root, breadth first, placeholder nodes left out.
     */
    @Override
    public Iterator<AlchemistTreeNode> iterator() {
        final List<AlchemistTreeNode> nodes = new ArrayList<AlchemistTreeNode>();
        Enumeration<?> e = ((AlchemistTreeNode) getRoot()).breadthFirstEnumeration();
        while (e.hasMoreElements()) {
            AlchemistTreeNode node = (AlchemistTreeNode) e.nextElement();
            if (node != getRoot() && !node.isVirtual()) {
                nodes.add(node);
            }
        }
        final long count = modificationCount;
        final Iterator<AlchemistTreeNode> iterator = nodes.iterator();
        return new Iterator<AlchemistTreeNode>() {
            public boolean hasNext() {
                return iterator.hasNext();
            }

            public AlchemistTreeNode next() {
                if (count != modificationCount) {
                    throw new ConcurrentModificationException();
                }
                return iterator.next();
            }
        };
    }

    /**
     * @return true if the node has a child that is no placeholder
     */
    public boolean isNodeRealParent(AlchemistTreeNode node) {
        return !node.isLeaf(true);
    }

    /**
     * Returns the height of the subtree below a node: 0 for a node without real, included
     * children.
     */
    public int getSubTreeHeight(AlchemistTreeNode node) {
        int height = 0;
        for (int i = 0; i < node.getChildCount(); i++) {
            AlchemistTreeNode child = (AlchemistTreeNode) node.getChildAt(i);
            if (!child.isVirtual() && !child.isExcluded()) {
                height = Math.max(height, getSubTreeHeight(child) + 1);
            }
        }
        return height;
    }

    /**
     * @return true if the node is on a path from the root to a deepest node
     */
    public boolean isNodeInDeepestPath(AlchemistTreeNode node) {
        AlchemistTreeNode root = (AlchemistTreeNode) getRoot();
        return node.getLevel() + getSubTreeHeight(node) == getSubTreeHeight(root);
    }

    /**
     * Marks a node as excluded.
     */
    public void excludeNode(AlchemistTreeNode node) {
        node.setExcluded(true);
        nodeChanged(node);
    }

    /**
     * Marks a node as included again.
     */
    public void includeNode(AlchemistTreeNode node) {
        node.setExcluded(false);
        nodeChanged(node);
    }
}
