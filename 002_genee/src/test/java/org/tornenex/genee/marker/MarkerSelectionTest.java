package org.tornenex.genee.marker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Test;
import org.tornenex.genee.gui.parameters.TwoClassComparison;
import org.tornenex.genee.marker.permutation.CombinationGenerator;
import org.tornenex.genee.marker.permutation.PermutationGenerator;
import org.tornenex.genee.math.stat.function.bivariate.PearsonCorrelation;
import org.tornenex.genee.math.stat.function.bivariate.SignalToNoise;
import org.tornenex.genee.matrix.ArrayFloatList;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;

/**
 * Marker selection on 3 rows by 6 columns: row 0 is higher in class one (columns 0-2), row 2
 * lower, row 1 mixed.
 */
public class MarkerSelectionTest {

    private static RowMajorArray2DDataset dataset() {
        return new RowMajorArray2DDataset("m", new float[][] {
            { 10, 11, 12, 1, 2, 3 },
            { 5, 1, 4, 4, 1, 5 },
            { 1, 2, 1, 9, 10, 11 } });
    }

    private static TwoClassComparison comparison() {
        return new TwoClassComparison("one vs two", new LinkedHashSet<Integer>(Arrays.asList(0, 1, 2)),
                new LinkedHashSet<Integer>(Arrays.asList(3, 4, 5)));
    }

    @Test
    public void exhaustivePermutationsGiveExactPValues() {
        MarkerSelection ms = new MarkerSelection(dataset(), comparison(), 0, 2, false, true, new SignalToNoise(), 0,
                null, false, null);
        ms.execute();
        // C(6, 3) = 20 assignments; only the observed one is as extreme for rows 0 and 2
        assertEquals(20, ms.getNumberOfPermutations());
        assertEquals(0.05f, ms.getPValues()[0], 1e-6f);
        assertEquals(0.05f, ms.getPValues()[2], 1e-6f);
        assertTrue(ms.getPValues()[1] > 0.3f);
        assertArrayEquals(new int[] { 1, 2, 3 }, ms.getRanks());
        assertTrue(ms.getScores()[0] > 0 && ms.getScores()[2] < 0);
        // BH: the two smallest p-values, 0.05 of 3 tests, give 0.05 * 3 / 2
        assertEquals(0.075f, ms.getFDR()[0], 1e-6f);
    }

    @Test
    public void randomPermutationsAreRepeatableAndNeighborsUseTheReference() {
        float[] p1 = run(7);
        assertArrayEquals(p1, run(7), 0);
        for (float p : p1) {
            assertTrue(p >= 0 && p <= 1);
        }

        MarkerSelection ms = new MarkerSelection(dataset(), null, 50, 2, true, false, new PearsonCorrelation(), 1,
                null, false, new ArrayFloatList(new float[] { 10, 11, 12, 1, 2, 3 }));
        ms.execute();
        assertEquals(1f, ms.getScores()[0], 1e-5f);
        assertTrue(ms.getScores()[2] < -0.9f);
        assertEquals(1, ms.getRanks()[0]);
    }

    private static float[] run(int seed) {
        MarkerSelection ms = new MarkerSelection(dataset(), comparison(), 100, 2, false, false, new SignalToNoise(),
                seed, null, false, null);
        ms.execute();
        assertEquals(100, ms.getNumberOfPermutations());
        return ms.getPValues();
    }

    @Test
    public void generatorsEnumerateEverySubsetAndOrdering() {
        CombinationGenerator c = new CombinationGenerator(4, 2);
        int n = 0;
        int[] last = null;
        while (c.hasMore()) {
            last = c.getNext().clone();
            n++;
        }
        assertEquals(6, n);
        assertArrayEquals(new int[] { 2, 3 }, last);
        PermutationGenerator p = new PermutationGenerator(3);
        n = 0;
        while (p.hasMore()) {
            last = p.getNext().clone();
            n++;
        }
        assertEquals(6, n);
        assertArrayEquals(new int[] { 2, 1, 0 }, last);
    }
}
