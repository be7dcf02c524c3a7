package org.tornenex.genee.io.matrix.geneset;

/**
 * An annotation that gives access to the original {@link GeneSet}.
 *
 *
 */

public interface GeneSetAnnotation {
    /**
     * Gives the original gene set this annotation refers to.
     */
    GeneSet getGeneSet_orig();

}
