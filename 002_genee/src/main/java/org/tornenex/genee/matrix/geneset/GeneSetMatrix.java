package org.tornenex.genee.matrix.geneset;

import java.util.List;

import org.tornenex.genee.io.matrix.geneset.GeneSet;

/**
 * An ordered list of gene sets; toString gives its name.
 */
public interface GeneSetMatrix {
    GeneSet get(int index);

    List<GeneSet> getGeneSets();

    int getNumGeneSets();
}
