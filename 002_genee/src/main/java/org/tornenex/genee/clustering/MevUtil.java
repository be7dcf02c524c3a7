/*
 * Lists the clustering distance metrics as named entries with integer ids, and maps
 * distance-function objects to those ids. ALL_METRICS holds all eleven entries in id order and is
 * filled by the static block. METRICS holds the five that getDistance can return an id for.
 * createFloatMatrix copies a dataset into a FloatMatrix of the same shape.
 */
package org.tornenex.genee.clustering;

import java.util.ArrayList;
import java.util.List;

import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.CityBlock;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.Correlation;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.DistanceFunction;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.Euclidean;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.KendallsDistance;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.Spearman;
import org.tornenex.genee.gui.parameters.BasicMapEntry;
import org.tornenex.genee.matrix.Dataset;
import org.tigr.util.FloatMatrix;

public class MevUtil
{
    /**
     * Filled once by the static block below, in id order 1 to 11.
     */
    private static final List<BasicMapEntry<Integer>> ALL_METRICS = new ArrayList<BasicMapEntry<Integer>>();

    public static final BasicMapEntry<Integer> PEARSON =
        new BasicMapEntry<Integer>("Pearson correlation", 1);

    public static final BasicMapEntry<Integer> COSINE =
        new BasicMapEntry<Integer>("Cosine correlation", 2);

    public static final BasicMapEntry<Integer> COVARIANCE =
        new BasicMapEntry<Integer>("Covariance", 3);

    public static final BasicMapEntry<Integer> EUCLIDEAN =
        new BasicMapEntry<Integer>("Euclidean", 4);

    public static final BasicMapEntry<Integer> DOT_PRODUCT =
        new BasicMapEntry<Integer>("Dot product", 5);

    public static final BasicMapEntry<Integer> PEARSON_UNCENTERED =
        new BasicMapEntry<Integer>("Pearson uncentered", 6);

    public static final BasicMapEntry<Integer> PEARSON_SQUARED =
        new BasicMapEntry<Integer>("Pearson squared", 7);

    public static final BasicMapEntry<Integer> MANHATTAN =
        new BasicMapEntry<Integer>("Manhattan", 8);

    public static final BasicMapEntry<Integer> SPEARMAN_RANK =
        new BasicMapEntry<Integer>("Spearman rank", 9);

    public static final BasicMapEntry<Integer> KENDALLS_TAU =
        new BasicMapEntry<Integer>("Kendall's Tau", 10);

    public static final BasicMapEntry<Integer> MUTUAL_INFO =
        new BasicMapEntry<Integer>("Mutual information", 11);

    /**
     * Five-entry subset; each id here is one that getDistance returns.
     */
    public static final BasicMapEntry<Integer>[] METRICS =
        new BasicMapEntry[] { PEARSON, SPEARMAN_RANK, KENDALLS_TAU, EUCLIDEAN, MANHATTAN };

    static
    {
        ALL_METRICS.add(PEARSON);
        ALL_METRICS.add(COSINE);
        ALL_METRICS.add(COVARIANCE);
        ALL_METRICS.add(EUCLIDEAN);
        ALL_METRICS.add(DOT_PRODUCT);
        ALL_METRICS.add(PEARSON_UNCENTERED);
        ALL_METRICS.add(PEARSON_SQUARED);
        ALL_METRICS.add(MANHATTAN);
        ALL_METRICS.add(SPEARMAN_RANK);
        ALL_METRICS.add(KENDALLS_TAU);
        ALL_METRICS.add(MUTUAL_INFO);
    }

    /** Maps a distance function to its metric id, or -1 if it has none. */
    public static final int getDistance(DistanceFunction f)
    {
        // The returned ids match the constants: Correlation -> PEARSON (1), Spearman ->
        // SPEARMAN_RANK (9), KendallsDistance -> KENDALLS_TAU (10), Euclidean -> EUCLIDEAN (4),
        // CityBlock -> MANHATTAN (8).
        if (f instanceof Correlation) {
            return 1;
        } else if (f instanceof Spearman) {
            return 9;
        } else if (f instanceof KendallsDistance) {
            return 10;
        } else if (f instanceof Euclidean) {
            return 4;
        } else if (f instanceof CityBlock) {
            return 8;
        } else {
            return -1;
        }
    }


    /**
     * Copies the dataset cell by cell, so the matrix has the dataset's row and column counts; a
     * 0x0 dataset gives an empty matrix.
     */
    public static FloatMatrix createFloatMatrix(Dataset dataset)
    {
        FloatMatrix matrix = new FloatMatrix(dataset.getRowCount(), dataset.getColumnCount());
        for (int i=0; i < dataset.getRowCount(); i++)
        {
            for (int j=0; j < dataset.getColumnCount(); j++)
            {
                matrix.set(i, j, dataset.getValue(i, j));
            }
        }

        return matrix;
    }
}
