package org.tornenex.genee.io.matrix.geneset;

import java.io.PrintWriter;

import org.tornenex.genee.matrix.geneset.GeneSetMatrix;

/**
 * Write a GeneSetMatrix to a PrintWriter.
 *
 *
 */

public interface GeneSetMatrixWriter {
    /**
     * Save a GeneSetMatrix to a PrintWriter.
     *
     * @param   matrix      A GeneSetMatrix.
     * @param   pw          A PrintWriter.
     */
    public void save(GeneSetMatrix matrix, PrintWriter pw);

}
