package org.tornenex.genee.matrix.geneset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.tornenex.genee.io.matrix.geneset.GeneSet;

/**
 * Gene sets in a list, with a name.
 */
public class DefaultGeneSetMatrix implements GeneSetMatrix {
    private String name;
    private List<GeneSet> geneSets;

    public DefaultGeneSetMatrix(String name, GeneSet... geneSets) {
        this(name, new ArrayList<GeneSet>(Arrays.asList(geneSets)));
    }

    /**
     * The list is kept, not copied.
     */
    public DefaultGeneSetMatrix(String name, List<GeneSet> geneSets) {
        this.name = name;
        this.geneSets = geneSets;
    }

    public GeneSet get(int index) {
        return geneSets.get(index);
    }

    public List<GeneSet> getGeneSets() {
        return geneSets;
    }

    public int getNumGeneSets() {
        return geneSets.size();
    }

    public String toString() {
        return name;
    }
}
