package beldetia.alchemist.utils.moleculetree;

import beldetia.alchemist.utils.AlchemistProgressMonitor;

import java.io.IOException;

/**
 * Supplies the nodes of a molecule tree.
 *
 * @param <T> the node type
 */
public interface TreeDataProvider<T extends AlchemistTreeNode> {

    /**
     * Returns the children of a node (and their descendants, each with its parent id), or the top
     * nodes for a null parent.
     *
     * @param parent the node being expanded, or null
     * @param monitor the progress of the loading, may be null
     * @return the nodes, or null if there are none
     */
    T[] getTreeData(T parent, AlchemistProgressMonitor monitor) throws IOException;
}
