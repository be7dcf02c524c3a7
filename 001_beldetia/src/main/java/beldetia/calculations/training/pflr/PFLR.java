package beldetia.calculations.training.pflr;

import beldetia.calculations.training.DescriptorMatrix;
import beldetia.calculations.training.FittingAlgorithm;
import beldetia.calculations.training.Stat;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.PFLRInterpolation;
import beldetia.marvin.modelling.util.Stopper;

import java.util.BitSet;

/**
 * Fitting algorithm based on PFLR interpolation with backward descriptor selection.
 */
public class PFLR implements FittingAlgorithm<PFLRResult> {

    /**
     * Row-wise copies of the descriptor matrix; the matrix passed in is not kept.
     */
    private double[][] descriptors;
    private double[] expValues;
    private float prog;
    private int descriptorNum;
    private int verbose;

    /**
     * Default constructor, neither the descriptors nor the experimental values are set
     */
    public PFLR() {
        prog = 0;
        descriptorNum = 0;
        verbose = 0;
    }

    /**
     * Constructus the algorithm with the given descriptors and experimental values
     * 
     * @param m descriptors
     * @param values exp values
     */
    public PFLR(DescriptorMatrix m, double[] values) {
        // The first call sets descriptorNum to the column count; the assignment below does the
        // same again.
        setDescriptorMatrix(m);
        setExperimentalValues(values);
        prog = 0;
        this.descriptorNum = m.getColumnCount();
        this.verbose = 0;
    }

    /**
     * Verbose level
     * 
     * @param v level (the bigger the more)
     */
    public void setVerboseLevel(int v) {
        verbose = v;
    }

    /**
     * Sets the descriptor matrix
     * 
     * @param matrix model
     */
    @Override
    public void setDescriptorMatrix(DescriptorMatrix matrix) {
        // Replacing an existing matrix resets descriptorNum to the new column count, so an earlier
        // setDescriptorNum is lost. On the first call a nonzero value set earlier is kept without
        // a bounds check.
        if (descriptors != null) {
            descriptorNum = 0;
        }
        descriptors = new double[matrix.getRowCount()][];
        for (int i = 0; i < descriptors.length; i++) {
            descriptors[i] = new double[matrix.getColumnCount()];
            System.arraycopy(matrix.getRow(i), 0, descriptors[i], 0, matrix.getColumnCount());
            // Progress reaches (n-1)/n here, not 1; for example 4 rows give at most 0.75.
            prog = i / (float) descriptors.length;
        }
        if (descriptorNum == 0) {
            descriptorNum = matrix.getColumnCount();
        }
    }

    /**
     * Sets the experimental values
     * 
     * @param values exp values
     */
    @Override
    public void setExperimentalValues(double[] values) {
        // Copied, and its length is not checked against the number of descriptor rows.
        expValues = new double[values.length];
        System.arraycopy(values, 0, expValues, 0, values.length);
    }

    /**
     * Sets the number of final descriptors (the default value equals the number of descriptors)
     * 
     * @param num number
     * @return true if the given descriptor num is within the boundary
     */
    public boolean setDescriptorNum(int num) {
        // Before a matrix is set any value is accepted. After that the value must lie in 1..column
        // count.
        if (descriptors == null) {
            descriptorNum = num;
            return true;
        }
        if (num > descriptors[0].length || num <= 0) {
            return false;
        }
        descriptorNum = num;
        return true;
    }

    /**
     * Returns the model with the selected descriptors
     * 
     * @return the model results
     */
    @Override
    public PFLRResult getResult() {
        // Needs a matrix with at least one row. Zero or the full column count returns the model
        // with every descriptor and skips selection.
        if (descriptorNum == 0 || descriptorNum == descriptors[0].length) {
            return new PFLRResult(descriptors, expValues);
        }
        BitSet selected = selectDescriptors();
        return new PFLRResult(descriptors, expValues, selected);
    }

    private BitSet selectDescriptors() {
        // Starting from negative infinity makes the first removal step always run, unless the
        // score is itself negative infinity or NaN.
        double q2 = Double.NEGATIVE_INFINITY, newQ2 = 0.;
        BitSet bs = new BitSet();
        bs.set(0, descriptors[0].length, true);
        Stopper stopper = new Stopper();
        // Stops at the requested count or when Q2 gains no more than 0.0001. A gain between 0 and
        // 0.0001 still removes a descriptor, because removeOneDescriptor drops it before this
        // test.
        while (bs.cardinality() > descriptorNum && q2 + 0.0001 < (newQ2 = removeOneDescriptor(descriptors, expValues, bs, q2))) {
            long time = stopper.stop();
            stopper.start();
            if (verbose > 0) {
                System.err.println("Current Q2 is: " + newQ2 + " in " + (time / 1000) + " seconds.");
            }
            q2 = newQ2;
        }
        return bs;
    }

    private double removeOneDescriptor(double[][] trainX, double[] trainY, BitSet selected, double prevQ2) {
        // Each leave-one-out prediction uses up to 14 neighbours, and fewer for small sets; for
        // example 10 rows give 9.
        int nDepth = Math.min(trainX.length - 1, 14);
        int nDesc = selected.cardinality();
        // Indexed by column over all columns; columns already removed keep negative infinity.
        double[] q2 = new double[trainX[0].length];
        for (int i = 0; i < q2.length; i++) {
            q2[i] = Double.NEGATIVE_INFINITY;
        }
        int ibestQ2 = 0;
        double bestQ2 = Double.NEGATIVE_INFINITY;
        double[] bestpred = null;
        // Each selected column is dropped in turn, scored, and restored at the selected.set(i)
        // line below.
        for (int i = selected.nextSetBit(0); i > -1; i = selected.nextSetBit(i + 1)) {
            double[][] closeDVs = new double[nDepth][nDesc - 1];
            double[] c = new double[nDepth];
            double[] pred = new double[trainX.length];
            selected.set(i, false);
            for (int ii = 0; ii < trainX.length; ii++) {
                double[] ds = trainX[ii];
                // Length 14 is enough, because nDepth is never more than 14.
                int[] indx = new int[14];
                findClosestVectors(ds, closeDVs, indx, trainX, true, selected);
                PFLRInterpolation pflr = new PFLRInterpolation(closeDVs);
                pflr.setSelection(selected);
                c = pflr.getCoefficients(ds);
                double y = 0;
                // The prediction is the interpolation-weighted sum of the neighbours' experimental
                // values.
                for (int j = 0; j < c.length; j++) {
                    double d = c[j];
                    y += d * trainY[indx[j]];
                }
                pred[ii] = y;
            }
            selected.set(i);
            // Q2 is the squared Pearson correlation between the leave-one-out predictions and the
            // experimental values.
            q2[i] = Stat.pearsonR2(pred, trainY);
            // Column 0, when selected, seeds bestQ2 with ibestQ2 = 0 without passing the strict >
            // test below.
            if (i == 0) {
                bestQ2 = q2[ibestQ2];
            }
            if (q2[i] > bestQ2) {
                ibestQ2 = i;
                bestQ2 = q2[i];
                bestpred = pred;
            }

        }
        if (verbose > 2) {
            System.err.println("q2 predicted vaules");
            ErrPrint.errPrint("orig", trainY);
            ErrPrint.errPrint("pred", bestpred);
        }
        // A column is removed only if the best score beats the previous one. Otherwise the
        // selection is unchanged, and the returned score ends the caller's loop.
        if (bestQ2 > prevQ2) {
            selected.set(ibestQ2, false);
        }
        return bestQ2;
    }

    /**
     * Distances are squared Euclidean over the selected columns only. The closestTrainVectors rows
     * are replaced by references to full trainX rows.
     */
    private void findClosestVectors(double[] currentTestX, double[][] closestTrainVectors, int[] closestTrainVectorsIndex, double[][] trainX,
            boolean LOO, BitSet selected) {
        //calculate the distances
        double[] distances = new double[trainX.length];
        int[] indexes = new int[trainX.length];
        for (int i = 0; i < trainX.length; i++) {
            double[] distVect = JLinAlg.vectSubtract(currentTestX, trainX[i], selected);
            distances[i] = JLinAlg.VDot(distVect, distVect, selected);
            indexes[i] = i;
        }

        //choose the closes distances
        for (int i = 0; i < closestTrainVectors.length + 1; i++) {
            int index_of_min = i;
            for (int y = i; y < distances.length; y++) {
                if (distances[index_of_min] > distances[y]) {
                    index_of_min = y;
                }
            }
            //swap values
            double temp = distances[i];
            distances[i] = distances[index_of_min];
            distances[index_of_min] = temp;

            //also to keep track of indexes
            int ttmp = indexes[i];
            indexes[i] = indexes[index_of_min];
            indexes[index_of_min] = ttmp;
        }
        //copy closes vectors
        int shift = 0;
        for (int i = 0; i < closestTrainVectors.length; i++) {
            // In LOO mode the query's own row is skipped so the query does not predict itself;
            // exact duplicates of the query also have zero distance and are kept.
            if (LOO && shift == 0 && trainX[indexes[i]] == currentTestX) {
                shift++;
            }
            closestTrainVectors[i] = trainX[indexes[i + shift]];
            closestTrainVectorsIndex[i] = indexes[i + shift];
        }
    }

    /**
     * Returns the progress of building the model
     * 
     * @return the progress of building the model
     */
    @Override
    public float getProgress() {
        return prog;
    }
}
