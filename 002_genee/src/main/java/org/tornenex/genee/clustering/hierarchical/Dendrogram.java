package org.tornenex.genee.clustering.hierarchical;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A tree, or several, over the rows or columns of a dataset.
 */
public interface Dendrogram {
    /**
     * @return the leaf ids from left to right
     */
    String[] getLeafNodeIds();

    Node[] getRootNodes();

    /**
     * Writes the internal nodes, children before parents, in the gtr or atr text format: node id,
     * left child id, right child id and similarity (1 - distance), tab-separated.
     *
     * @param type "gtr" for rows or "atr" for columns
     */
    void save(OutputStream os, String type) throws IOException;
}
