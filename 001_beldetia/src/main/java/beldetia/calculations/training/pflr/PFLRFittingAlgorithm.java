/*
 * Holds copies of an unscaled descriptor matrix and experimental values, and returns a PFLRResult
 * with no descriptor selection, so predictions use every column. getResult builds a new result
 * whenever a setter or the two-argument constructor has set calcNeeded. With the no-argument
 * constructor and no setters called, it returns null.
 */
package beldetia.calculations.training.pflr;

import beldetia.calculations.training.DescriptorMatrix;
import beldetia.calculations.training.FittingAlgorithm;

public class PFLRFittingAlgorithm implements FittingAlgorithm<PFLRResult> {
	double[][] descriptors;
	double[] expValues;
	private float prog;
	private int verbose;
	private boolean calcNeeded;
	private PFLRResult result;

	public PFLRFittingAlgorithm() {
		prog = 0.0f;
		verbose = 0;
		calcNeeded = false;
	}

	/**
	 * prog is reset to zero here after setDescriptorMatrix has moved it to (rows - 1) / rows.
	 */
	public PFLRFittingAlgorithm(DescriptorMatrix m, double[] expValues) {
		setDescriptorMatrix(m);
		setExperimentalValues(expValues);
		prog = 0.0f;
		verbose = 0;
		calcNeeded = true;
	}

	public void setVerboseLevel(int v) {
		verbose = v;
	}

	@Override
	public void setDescriptorMatrix(DescriptorMatrix m) {
		descriptors = new double[m.getRowCount()][];
		for (int i = 0; i < descriptors.length; i++) {
			descriptors[i] = new double[m.getColumnCount()];
			System.arraycopy(m.getRow(i), 0, descriptors[i], 0, m.getColumnCount());
			prog = (float) i / descriptors.length;
		}
		calcNeeded = true;
	}

	@Override
	public void setExperimentalValues(double[] expValues) {
		this.expValues = new double[expValues.length];
		System.arraycopy(expValues, 0, this.expValues, 0, expValues.length);
		calcNeeded = true;
	}

	@Override
	public PFLRResult getResult() {
		if (calcNeeded) {
			result = new PFLRResult(descriptors, expValues);
		}
		return result;
	}

	@Override
	public float getProgress() {
		return prog;
	}

}
