package org.tornenex.genee.io.matrix.geneset;

/**
 * Represents a pair of gene sets.
 *
 *
 */

public interface GeneSetPair {
    /**
     * Get the up gene set (increased).
     * 
     * @return  A GeneSet.
     */
    public GeneSet getUp();

    /**
     * Get the down gene set (decreased).
     *
     * @return  A GeneSet.
     */
    public GeneSet getDown();

    /**
     * Name of the pair itself; the up and down sets carry their own names.
     */
    public String getName();
}
