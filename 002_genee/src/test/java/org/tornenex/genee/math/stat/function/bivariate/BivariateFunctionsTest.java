package org.tornenex.genee.math.stat.function.bivariate;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.tornenex.genee.matrix.ArrayFloatList;
import org.tornenex.genee.matrix.FloatList;

/**
 * Two-list distances and similarities with known answers; pairs with a NaN are skipped.
 */
public class BivariateFunctionsTest {

    private static FloatList list(float... values) {
        return new ArrayFloatList(values);
    }

    @Test
    public void distancesAndCorrelations() {
        FloatList x = list(1, 2, 3, 4);
        FloatList y = list(2, 4, 7, 8);
        FloatList reversed = list(4, 3, 2, 1);
        assertEquals(0f, new OneMinusPearsonCorrelation().evaluate(x, list(2, 4, 6, 8)), 1e-6f);
        assertEquals(2f, new OneMinusPearsonCorrelation().evaluate(x, reversed), 1e-6f);
        assertEquals(0f, new SpearmanDistance().evaluate(x, y), 1e-6f);
        assertEquals(2f, new SpearmanDistance().evaluate(x, reversed), 1e-6f);
        assertEquals(1f, new KendallsTauCorrelation().evaluate(x, y), 1e-6f);
        assertEquals(-1f, new KendallsTauCorrelation().evaluate(x, reversed), 1e-6f);
        // differences 1, 2, 4, 4
        assertEquals((float) Math.sqrt(37), new EuclideanDistance().evaluate(x, y), 1e-5f);
        assertEquals(11f, new CityBlock().evaluate(x, y), 1e-6f);
        assertEquals(1f, new CosineSimilarity().evaluate(x, list(2, 4, 6, 8)), 1e-6f);
        assertEquals(0f, new CosineSimilarity().evaluate(list(1, 0), list(0, 5)), 1e-6f);
    }

    @Test
    public void pairsWithNaNAreSkipped() {
        FloatList x = list(1, Float.NaN, 3);
        FloatList y = list(2, 100, 5);
        assertEquals(3f, new CityBlock().evaluate(x, y), 1e-6f);
        assertEquals((float) Math.sqrt(5), new EuclideanDistance().evaluate(x, y), 1e-6f);
        assertEquals(1f, new KendallsTauCorrelation().evaluate(x, y), 1e-6f);
        // a single complete pair has no correlation
        assertEquals(Float.NaN, new SpearmanCorrelation().evaluate(x, list(2, 100, Float.NaN)), 0f);
    }
}
