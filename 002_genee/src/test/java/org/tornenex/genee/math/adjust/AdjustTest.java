package org.tornenex.genee.math.adjust;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.tornenex.genee.math.stat.MedianPolish;
import org.tornenex.genee.math.stat.QuantileNorm;
import org.tornenex.genee.matrix.ArrayFloatList;
import org.tornenex.genee.matrix.DatasetRowColumnNorm;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;

/**
 * Dataset adjustments, in place, with known answers.
 */
public class AdjustTest {

    @Test
    public void logFloorCeilingAndInverse() {
        float[] values = { 1, 4, Float.NaN, 16 };
        ArrayFloatList list = new ArrayFloatList(values);
        new LogScale().evaluate(list);
        assertArrayEquals(new float[] { 0, 2, Float.NaN, 4 }, values, 1e-6f);
        Floor floor = new Floor();
        floor.setFloor(1);
        floor.evaluate(list);
        Ceiling ceiling = new Ceiling();
        ceiling.setCeiling(3);
        ceiling.evaluate(list);
        assertArrayEquals(new float[] { 1, 2, Float.NaN, 3 }, values, 1e-6f);
        new InverseLog2().evaluate(list);
        assertArrayEquals(new float[] { 2, 4, Float.NaN, 8 }, values, 1e-6f);
    }

    @Test
    public void quantileNormalizationGivesEveryColumnTheMeanDistribution() {
        // column 0 sorted: 1,2,3; column 1 sorted: 4,6,8 -> means 2.5, 4, 5.5
        RowMajorArray2DDataset d = new RowMajorArray2DDataset("", new float[][] { { 3, 4 }, { 1, 8 }, { 2, 6 } });
        QuantileNorm.qnorm(d);
        assertArrayEquals(new float[] { 5.5f, 2.5f }, d.getArray()[0], 1e-6f);
        assertArrayEquals(new float[] { 2.5f, 5.5f }, d.getArray()[1], 1e-6f);
        assertArrayEquals(new float[] { 4, 4 }, d.getArray()[2], 1e-6f);
    }

    @Test
    public void zScoreRowsAndMedianPolish() {
        RowMajorArray2DDataset d = new RowMajorArray2DDataset("", new float[][] { { 1, 2, 3 }, { 10, 10, 40 } });
        DatasetRowColumnNorm.rowNormalize(d);
        assertArrayEquals(new float[] { -1, 0, 1 }, d.getArray()[0], 1e-6f);
        // an additive table: row effects 0, 10 and column effects 1, 2, 5
        float[] r = MedianPolish.medianPolish(new RowMajorArray2DDataset("", new float[][] { { 1, 2, 5 }, { 11, 12, 15 } }));
        assertArrayEquals(new float[] { 6, 7, 10 }, r, 1e-5f);
        assertTrue(r.length == 3);
    }
}
