package org.tornenex.genee.math.stat.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.tornenex.genee.math.FloatListStatUtils;
import org.tornenex.genee.matrix.ArrayFloatList;
import org.tornenex.genee.matrix.FloatList;

/**
 * Single-list statistics on small lists with known answers; NaN entries are skipped.
 */
public class FunctionsTest {

    private static FloatList list(float... values) {
        return new ArrayFloatList(values);
    }

    @Test
    public void centersAndSpreads() {
        FloatList x = list(2, 4, Float.NaN, 4, 4, 5, 5, 7, 9);
        assertEquals(5f, new Mean().evaluate(x), 1e-6f);
        assertEquals(40f, new Sum().evaluate(x), 1e-6f);
        assertEquals(4.5f, new Median().evaluate(x), 1e-6f);
        // sample variance of 2,4,4,4,5,5,7,9 is 32 / 7
        assertEquals(32f / 7, new Variance().evaluate(x), 1e-5f);
        assertEquals((float) Math.sqrt(32.0 / 7) / 5, new CoefficientOfVariation().evaluate(x), 1e-5f);
        assertEquals((float) Math.sqrt(32.0 / 7), new StandardDeviation().evaluate(x), 1e-5f);
        // dropping the smallest and the two largest leaves 4,4,4,5,5
        assertEquals(4.4f, new TrimmedMean(1, 2).evaluate(x), 1e-6f);
        assertEquals(4.4f, FloatListStatUtils.trimmedMean(x, 1, 2), 1e-6f);
    }

    @Test
    public void emptyAndAllNaNLists() {
        assertTrue(Float.isNaN(new Mean().evaluate(list())));
        assertTrue(Float.isNaN(new Mean().evaluate(list(Float.NaN))));
        assertEquals(0f, new Sum().evaluate(list(Float.NaN)), 0);
        assertTrue(Float.isNaN(new Variance().evaluate(list(3))));
        assertTrue(Float.isNaN(new TrimmedMean(1, 1).evaluate(list(1, 2))));
    }
}
