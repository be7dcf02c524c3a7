/*
 * Chooses descriptor columns by backward elimination, scoring each candidate set with a
 * leave-one-out nearest-neighbour interpolation model. The setters copy the training data and
 * scale each column, and either getResult variant then runs the elimination on those copies. Each
 * round, selectOneDescriptor tries dropping every selected column and predicts all molecules
 * through createPrediction and predictForIthArray. It then picks the column whose removal gives
 * the highest squared Pearson correlation with the experimental values.
 */
package beldetia.calculations.training.pflr;

import beldetia.calculations.training.DescriptorMatrix;
import beldetia.calculations.training.FittingAlgorithm;
import beldetia.calculations.training.Stat;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.linalg.PFLRInterpolation;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Date;

public class PFLRDescriptorSelector implements FittingAlgorithm<PFLRResult> {
	double[][] descriptorVectors;
	double[] expValues;
	private int verbose;
	private int debug;
	private float prog;
	private FileWriter q2s;
	private java.io.File outDir;

	public static String getDateTime() {
	    DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
	    Date date = new Date();
	    return dateFormat.format(date);
	}
	
	public void setDebugLevel(int i) {
		debug = i;
	}
	
	public void setVerbose(int verbose) {
		this.verbose = verbose;
	}

	/**
	 * Both getResult variants call this first, so setDebugLevel must be called before them to get
	 * any output. A failed open leaves q2s null, and selection then runs without logging.
	 */
	private void initDebug() {
		if (debug > 0) {
    		outDir = new java.io.File(getDateTime() + "_selection");
    		outDir.mkdirs();
    		java.io.File q2r2 = new java.io.File(outDir, "q2.txt");
    		try {
				q2s = new FileWriter(q2r2);
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
	}
	
	public PFLRDescriptorSelector() {
		verbose = 0;
		debug = 0;
		prog = 0.0f;
	}

	public PFLRDescriptorSelector(DescriptorMatrix matrix, double[] expValues) {
		this();
		setDescriptorMatrix(matrix);
		setExperimentalValues(expValues);
	}

	/**
	 * Drops the best candidate only while its q2 is strictly higher than the previous round's
	 * best. For example, rounds scoring 0.61, 0.68 and 0.66 remove two descriptors and stop at the
	 * third, which keeps that round's descriptor. A tie or a NaN score also stops the loop,
	 * because the comparison is false.
	 */
	private BitSet selectDescriptors() {
		BitSet bs = new BitSet();
		bs.set(0, descriptorVectors[0].length, true);
		double[] q2_temparray = new double[descriptorVectors[0].length];
		double[] pred_temparray = new double[descriptorVectors.length];
		double[] bestPredictedValues = new double[descriptorVectors.length];

		double lastBestq2 = Double.NEGATIVE_INFINITY;
		while (true) {

			int selectedDescriptor = selectOneDescriptor(bs, q2_temparray, pred_temparray, bestPredictedValues);
			if (lastBestq2 < q2_temparray[selectedDescriptor]) {
				bs.set(selectedDescriptor, false);
			} else {
				break;
			}
			lastBestq2 = q2_temparray[selectedDescriptor];
		}
		return bs;
	}

	/**
	 * Each round removes the best candidate with no q2 test, until at most numberOfDescriptors
	 * remain, and saves a model after every removal. With 10 columns and a target of 3 there are 7
	 * removals, stored in result[0..6], and result[7] gets the final set, filling the 10 - 3 + 1
	 * slots.
	 */
	private PFLRResult[] selectDescriptors(int numberOfDescriptors) {
		PFLRResult[] result = new PFLRResult[descriptorVectors[0].length - numberOfDescriptors + 1];
		BitSet bs = new BitSet();
		bs.set(0, descriptorVectors[0].length, true);
		double[] q2_temparray = new double[descriptorVectors[0].length];
		double[] pred_temparray = new double[descriptorVectors.length];
		double[] bestPredictedValues = new double[descriptorVectors.length];

		int i = 0;
		while (true) {
			if (bs.cardinality() <= numberOfDescriptors) {
				break;
			}

				int selectedDescriptor = selectOneDescriptor(bs, q2_temparray, pred_temparray, bestPredictedValues);
				bs.set(selectedDescriptor, false);
				// PFLRResult keeps the BitSet it is given, so it gets a copy; bs keeps changing in
				// later rounds.
				BitSet b = new BitSet();
				b.or(bs);
				result[i] = new PFLRResult(descriptorVectors, expValues, b);
				if (debug > 0 && q2s != null) {
					try {
						q2s.append(" PFLR " + "Removed descriptor: " + selectedDescriptor + " q2: " + q2_temparray[selectedDescriptor] + "\n");
						q2s.flush();
						java.io.File plot = new java.io.File(outDir, "pflr_q2plot_" + i);
						writePlotFile(plot, expValues, bestPredictedValues);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				i++;

		}
		if (debug > 0 && q2s != null) {
			try {
				q2s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		BitSet b = new BitSet();
		b.or(bs);
		result[i] = new PFLRResult(descriptorVectors, expValues, b);
		return result;
	}

	private void writePlotFile(java.io.File plot, double[] experimentalValues, double[] predictedValues) throws IOException {
		FileWriter fw = new FileWriter(plot);
		for (int i = 0; i < predictedValues.length; i++) {
			fw.append(experimentalValues[i] + " " + predictedValues[i] + "\n");
		}
		fw.close();
	}

    /**
     * Counts selectOneDescriptor calls over the object's lifetime; it only labels verbose output.
     */
    int selectedD = 0;
	/**
	 * Clears each selected bit only while predicting without it, then sets it again, so bs is
	 * unchanged on return. Each tried index gets its q2 in q2_temparray, and the predictions of
	 * the best run so far are copied to bestPredictedValues. With one descriptor left, that lone
	 * index is returned.
	 */
	private int selectOneDescriptor(BitSet bs, double[] q2_temparray, double[] pred_temparray,
			double[] bestPredictedValues) {
		selectedD++;
		int bestQ2Index = -1;
		double newBestQ2 = Double.NEGATIVE_INFINITY;
		for (int ithDescriptor = bs.nextSetBit(0); ithDescriptor > -1; ithDescriptor = bs.nextSetBit(ithDescriptor + 1)) {
			bs.set(ithDescriptor, false);
			createPrediction(bs, pred_temparray);
			bs.set(ithDescriptor, true);
			q2_temparray[ithDescriptor] = Stat.pearsonR2(pred_temparray, expValues);
			if (q2_temparray[ithDescriptor] > newBestQ2) {
				bestQ2Index = ithDescriptor;
				newBestQ2 = q2_temparray[ithDescriptor];
				System.arraycopy(pred_temparray, 0, bestPredictedValues, 0, pred_temparray.length);
			}
		}
		if (verbose > 2) {
			System.err.println(selectedD + "th PFLR q2 predicted vaules" + Stat.pearsonR2(bestPredictedValues, expValues));
			ErrPrint.errPrint("orig", expValues);
			ErrPrint.errPrint("pred", bestPredictedValues);
		}
		if (bs.cardinality() == 1) {
			return bs.nextSetBit(0);
		} else {
			return bestQ2Index;
		}
	}

	/**
	 * The neighbour count is the smallest of rows - 1 (because self is excluded), 14, and the
	 * selected column count. For example, 20 molecules with 5 selected give 5, and 10 molecules
	 * with 30 selected give 9. The neighbour buffers are reused for every molecule.
	 */
	private void createPrediction(BitSet bs, double[] arrayToPredict) {
		int numberOfCloseVectors = Math.min(Math.min(descriptorVectors.length - 1, 14), bs.cardinality());
		double[][] closeVectors = new double[numberOfCloseVectors][];
		int[] closeVectorsIndexes = new int[numberOfCloseVectors];

		for (int ithMolecule = 0; ithMolecule < descriptorVectors.length; ithMolecule++) {
			double y = predictForIthArray(ithMolecule, descriptorVectors, expValues, bs, closeVectors, closeVectorsIndexes);
			arrayToPredict[ithMolecule] = y;
		}
	}

	/**
	 * findClosestVectors leaves out the row that is the same array object as descriptorMatrix[i],
	 * so molecule i never predicts itself. The result is the coefficient-weighted sum of the
	 * neighbours' experimental values.
	 */
	private double predictForIthArray(int i, double[][] descriptorMatrix, double[] experimentalValues, BitSet bs, double[][] closeVectors, int[] closeVectorsIndexes) {
		PFLRUtil.findClosestVectors(descriptorMatrix, descriptorMatrix[i], closeVectors, closeVectorsIndexes, true, bs);
		PFLRInterpolation pflr = new PFLRInterpolation(closeVectors);
		pflr.setSelection(bs);
		double[] c = pflr.getCoefficients(descriptorMatrix[i]);
		double y = 0;
		for (int j = 0; j < c.length; j++) {
			y += c[j] * experimentalValues[closeVectorsIndexes[j]];
		}
		return y;
	}

	@Override
	public void setDescriptorMatrix(DescriptorMatrix m) {
		descriptorVectors = new double[m.getRowCount()][];
		for (int i = 0; i < descriptorVectors.length; i++) {
			descriptorVectors[i] = new double[m.getColumnCount()];
			System.arraycopy(m.getRow(i), 0, descriptorVectors[i], 0, m.getColumnCount());
			prog = (float) i / descriptorVectors.length;
		}
		for (int col = 0; col < descriptorVectors[0].length; col++) {
			double[] v = new double[descriptorVectors.length];
			for (int row = 0; row < descriptorVectors.length; row++) {
				v[row] = descriptorVectors[row][col];
			}
			Stat.autoScale(v);
			for (int row = 0; row < descriptorVectors.length; row++) {
				descriptorVectors[row][col] = v[row];
			}
		}
	}

	@Override
	public void setExperimentalValues(double[] expValues) {
		this.expValues = new double[expValues.length];
		System.arraycopy(expValues, 0, this.expValues, 0, expValues.length);
	}

	@Override
	public PFLRResult getResult() {
		initDebug();
		PFLRResult result = new PFLRResult(descriptorVectors, expValues, selectDescriptors());
		if (debug > 0 && q2s != null) {
			try {
				q2s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public PFLRResult[] getResult(int numberOfDescriptors) {
		initDebug();
		return selectDescriptors(numberOfDescriptors);
	}

	@Override
	public float getProgress() {
		return prog;
	}

}
