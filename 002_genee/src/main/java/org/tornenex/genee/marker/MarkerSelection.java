package org.tornenex.genee.marker;

import java.util.Arrays;

import cern.jet.random.engine.MersenneTwister;

import org.tornenex.genee.gui.ProgressNotifier;
import org.tornenex.genee.gui.parameters.TwoClassComparison;
import org.tornenex.genee.marker.permutation.CombinationGenerator;
import org.tornenex.genee.marker.permutation.PermutationGenerator;
import org.tornenex.genee.marker.permutation.Permuter;
import org.tornenex.genee.math.stat.function.bivariate.BivariateFloatListFunction;
import org.tornenex.genee.matrix.ArrayFloatList;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.FloatList;
import org.tornenex.genee.stats.Sorting;

/**
 * Scores every row of a dataset with a two-list function and estimates each score's p-value from
 * permutations. With a comparison, a row is scored as function(class one values, class two
 * values) and the class labels of the compared columns are permuted. With a reference list, a row
 * is scored as function(row, reference) and the positions of the reference are permuted. The
 * p-value of a row is the share of permuted scores at least as extreme as its score: in the tail
 * of its sign (pValueType 2), the upper tail (0) or the lower tail (1), or of the absolute values
 * when twoTailed is set; a NaN score gets a NaN p-value. FDR values follow Benjamini and Hochberg.
 */
public class MarkerSelection {
    private Dataset dataset;
    private TwoClassComparison comparison;
    private int numberOfPermutations;
    private int pValueType;
    private boolean twoTailed;
    private boolean exhaustive;
    private BivariateFloatListFunction function;
    private int seed;
    private FloatList referenceList;

    private float[] scores;
    private float[] pValues;
    private float[] fdr;
    private int permutationsDone;

    /**
     * @param numberOfPermutations random permutations to run; ignored when exhaustive
     * @param exhaustive run every distinct permutation instead of random ones
     * @param notifier not used; the permutations run without reporting progress
     * @param trimmedMean not used; the function decides how class values are summarized
     */
    public MarkerSelection(Dataset dataset, TwoClassComparison comparison, int numberOfPermutations, int pValueType,
            boolean twoTailed, boolean exhaustive, BivariateFloatListFunction function, int seed,
            ProgressNotifier notifier, boolean trimmedMean, FloatList referenceList) {
        this.dataset = dataset;
        this.comparison = comparison;
        this.numberOfPermutations = numberOfPermutations;
        this.pValueType = pValueType;
        this.twoTailed = twoTailed;
        this.exhaustive = exhaustive;
        this.function = function;
        this.seed = seed;
        this.referenceList = referenceList;
    }

    public void execute() {
        int nrows = dataset.getRowCount();
        final int[] columns;
        final int[] assignments;
        if (referenceList != null) {
            columns = null;
            assignments = null;
        } else {
            columns = new int[comparison.getClassOneIndices().size() + comparison.getClassTwoIndices().size()];
            assignments = new int[columns.length];
            int k = 0;
            for (int index : comparison.getClassOneIndices()) {
                columns[k++] = index;
            }
            for (int index : comparison.getClassTwoIndices()) {
                assignments[k] = 1;
                columns[k++] = index;
            }
        }
        scores = score(columns, assignments);
        int[] counts = new int[nrows];
        permutationsDone = 0;
        Permuter permuter = createPermuter(columns, assignments);
        int[] next;
        while ((next = permuter.next()) != null) {
            float[] permuted = score(columns, next);
            for (int i = 0; i < nrows; i++) {
                if (isAsExtreme(permuted[i], scores[i])) {
                    counts[i]++;
                }
            }
            permutationsDone++;
        }
        pValues = new float[nrows];
        for (int i = 0; i < nrows; i++) {
            pValues[i] = permutationsDone == 0 || Float.isNaN(scores[i]) ? Float.NaN : (float) counts[i] / permutationsDone;
        }
        fdr = benjaminiHochberg(pValues);
    }

    /**
     * @return the Benjamini-Hochberg FDR of each row
     */
    public float[] getFDR() {
        return fdr;
    }

    public BivariateFloatListFunction getFunction() {
        return function;
    }

    public int getNumberOfPermutations() {
        return permutationsDone;
    }

    public float[] getPValues() {
        return pValues;
    }

    /**
     * @return the rank of each row's score, 1 for the highest; NaN scores rank last
     */
    public int[] getRanks() {
        float[] negated = new float[scores.length];
        for (int i = 0; i < scores.length; i++) {
            negated[i] = Float.isNaN(scores[i]) ? Float.POSITIVE_INFINITY : -scores[i];
        }
        return Sorting.rank(Sorting.index(negated, true));
    }

    public float[] getScores() {
        return scores;
    }

    static float[] benjaminiHochberg(float[] p) {
        int n = p.length;
        int[] order = Sorting.index(p, true);
        float[] q = new float[n];
        int m = 0;
        for (float value : p) {
            if (!Float.isNaN(value)) {
                m++;
            }
        }
        float min = 1;
        for (int k = m - 1; k >= 0; k--) {
            int i = order[k];
            min = Math.min(min, p[i] * m / (k + 1));
            q[i] = min;
        }
        for (int i = 0; i < n; i++) {
            if (Float.isNaN(p[i])) {
                q[i] = Float.NaN;
            }
        }
        return q;
    }

    private Permuter createPermuter(final int[] columns, final int[] assignments) {
        final int size = referenceList != null ? referenceList.size() : columns.length;
        if (exhaustive) {
            if (referenceList != null) {
                final PermutationGenerator generator = new PermutationGenerator(size);
                generator.getNext(); // the identity is the observed score
                return new Permuter() {
                    public int[] next() {
                        return generator.hasMore() ? generator.getNext() : null;
                    }
                };
            }
            final int classOneSize = comparison.getClassOneIndices().size();
            final CombinationGenerator generator = new CombinationGenerator(size, classOneSize);
            return new Permuter() {
                public int[] next() {
                    if (!generator.hasMore()) {
                        return null;
                    }
                    int[] classOne = generator.getNext();
                    int[] next = new int[size];
                    Arrays.fill(next, 1);
                    for (int index : classOne) {
                        next[index] = 0;
                    }
                    return next;
                }
            };
        }
        final MersenneTwister random = new MersenneTwister(seed);
        return new Permuter() {
            private int done;

            public int[] next() {
                if (done++ >= numberOfPermutations) {
                    return null;
                }
                int[] next = referenceList != null ? new int[size] : assignments.clone();
                if (referenceList != null) {
                    for (int i = 0; i < size; i++) {
                        next[i] = i;
                    }
                }
                for (int i = size - 1; i > 0; i--) {
                    int j = (int) (random.nextDouble() * (i + 1));
                    int t = next[i];
                    next[i] = next[j];
                    next[j] = t;
                }
                return next;
            }
        };
    }

    private boolean isAsExtreme(float permuted, float score) {
        if (twoTailed) {
            return Math.abs(permuted) >= Math.abs(score);
        } else if (pValueType == 0 || (pValueType == 2 && score >= 0)) {
            return permuted >= score;
        }
        return permuted <= score;
    }

    /**
     * Scores every row: with a comparison, values of columns whose assignment is 0 against those
     * whose assignment is 1; with a reference list, the row against the reference reordered by
     * the assignments (null for the reference as it is).
     */
    private float[] score(int[] columns, int[] assignments) {
        int nrows = dataset.getRowCount();
        float[] result = new float[nrows];
        if (referenceList != null) {
            int ncols = referenceList.size();
            ArrayFloatList reference = new ArrayFloatList(ncols);
            for (int j = 0; j < ncols; j++) {
                reference.setValue(j, referenceList.getValue(assignments == null ? j : assignments[j]));
            }
            ArrayFloatList row = new ArrayFloatList(ncols);
            for (int i = 0; i < nrows; i++) {
                for (int j = 0; j < ncols; j++) {
                    row.setValue(j, dataset.getValue(i, j));
                }
                result[i] = function.evaluate(row, reference);
            }
            return result;
        }
        int classOneSize = 0;
        for (int a : assignments) {
            if (a == 0) {
                classOneSize++;
            }
        }
        ArrayFloatList classOne = new ArrayFloatList(classOneSize);
        ArrayFloatList classTwo = new ArrayFloatList(columns.length - classOneSize);
        for (int i = 0; i < nrows; i++) {
            for (int k = 0, one = 0, two = 0; k < columns.length; k++) {
                float value = dataset.getValue(i, columns[k]);
                if (assignments[k] == 0) {
                    classOne.setValue(one++, value);
                } else {
                    classTwo.setValue(two++, value);
                }
            }
            result[i] = function.evaluate(classOne, classTwo);
        }
        return result;
    }
}
