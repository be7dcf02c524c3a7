/*
 * A Swing component that shows gene set pairs and lets them be set and read back.
 */
package org.tornenex.genee.cmap.query;

import javax.swing.JComponent;

import org.tornenex.genee.io.matrix.geneset.GeneSetPair;

public interface SignatureQueryComponent {
    public JComponent getComponent();

    public void setGeneSetPairs(GeneSetPair[] pairs);

    public GeneSetPair[] getGeneSetPairs();
}
