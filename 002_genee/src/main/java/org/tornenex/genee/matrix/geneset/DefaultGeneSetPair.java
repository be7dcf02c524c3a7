/*
 * Groups an up gene set and a down gene set under one name. The name is fixed at construction,
 * while either set can be swapped later through its setter.
 */
package org.tornenex.genee.matrix.geneset;

import org.tornenex.genee.io.matrix.geneset.GeneSet;
import org.tornenex.genee.io.matrix.geneset.GeneSetPair;

public class DefaultGeneSetPair implements GeneSetPair {

    private GeneSet down;
    private String name;
    private GeneSet up;

    public DefaultGeneSetPair(String name, GeneSet up, GeneSet down) {
        this.name = name;
        this.up = up;
        this.down = down;
    }

    public GeneSet getDown() {
        return down;
    }

    public String getName() {
        return name;
    }

    public GeneSet getUp() {
        return up;
    }

    public void setDown(GeneSet down) {
        this.down = down;
    }

    public void setUp(GeneSet up) {
        this.up = up;
    }
}
