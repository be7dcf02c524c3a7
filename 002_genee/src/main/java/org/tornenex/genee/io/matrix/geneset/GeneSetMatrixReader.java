package org.tornenex.genee.io.matrix.geneset;

import java.io.IOException;

import org.tornenex.genee.matrix.geneset.GeneSetMatrix;

/**
 * Reads the gene sets of a file.
 */
public interface GeneSetMatrixReader {
    GeneSetMatrix read(String filename) throws IOException;
}
