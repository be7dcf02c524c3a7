package org.tornenex.genee.gsea;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.tornenex.genee.matrix.ArrayFloatList;
import org.tornenex.genee.matrix.ArrayShortList;

public class GseaTest {

    /**
     * Members at ranks 1 and 2 of 10 with equal scores: the walk reaches 1 at the second hit, the
     * enrichment score that execute gives.
     */
    @Test
    public void runningScoreFollowsTheEnrichmentScore() {
        Gsea gsea = new Gsea(1);
        ArrayShortList ranks = new ArrayShortList(new short[]{1, 2});
        ArrayFloatList scores = new ArrayFloatList(new float[]{1, 1});
        KSElement[] path = gsea.runningScore(10, ranks, scores);
        assertEquals(0.5f, path[1].getRunningScore(), 1e-6f);
        assertEquals(1f, path[2].getRunningScore(), 1e-6f);
        assertEquals(gsea.execute(10, ranks, scores), path[2].getRunningScore(), 1e-6f);
    }
}
