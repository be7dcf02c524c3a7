/*
 * Keeps a copy of the training descriptors and values plus an optional column selection, and
 * predicts a value by interpolating among the nearest training rows. Distances and the
 * PFLRInterpolation coefficients use only the selected columns, or all columns when the selection
 * is null. calcQ2 reruns the same prediction leave-one-out over the training set. toString and
 * fromString convert the model through StringConversionUtility.
 */
package beldetia.calculations.training.pflr;

import beldetia.calculations.training.Stat;
import beldetia.marvin.modelling.linalg.PFLRInterpolation;
import beldetia.marvin.modelling.util.StringConversionUtility;

import java.io.Serializable;
import java.security.GuardedObject;
import java.util.BitSet;

public class PFLRResult implements Serializable {
	private double[][] trainX;
	private double[] trainY;
	private boolean useCenter = false;
	private BitSet selected;

	public PFLRResult(double[][] descriptors, double[] experimentalValues) {
		trainX = new double[descriptors.length][];
		for (int i = 0; i < trainX.length; i++) {
			trainX[i] = new double[descriptors[0].length];
			System.arraycopy(descriptors[i], 0, trainX[i], 0, descriptors[i].length);
		}

		trainY = new double[experimentalValues.length];
		System.arraycopy(experimentalValues, 0, trainY, 0, experimentalValues.length);
		selected = null;
	}

	/**
	 * The BitSet is stored as given, not copied, so a caller that later changes it also changes
	 * this model.
	 */
	public PFLRResult(double[][] descriptors, double[] experimentalValues, BitSet selected) {
		trainX = new double[descriptors.length][];
		for (int i = 0; i < trainX.length; i++) {
			trainX[i] = new double[descriptors[0].length];
			System.arraycopy(descriptors[i], 0, trainX[i], 0, descriptors[i].length);
		}

		trainY = new double[experimentalValues.length];
		System.arraycopy(experimentalValues, 0, trainY, 0, experimentalValues.length);
		this.selected = selected;
	}

	/**
	 * Takes the closeVectNum nearest training rows by squared distance, gets one coefficient per
	 * row for the query, and returns the weighted sum of their training values. When q2 is true,
	 * the training row that is the same array object as the query is skipped.
	 */
	private double predict(double[] descriptors, int closeVectNum, boolean q2) {
		PFLRInterpolation pflr = new PFLRInterpolation();
		pflr.setSelection(selected);
		double[][] closestTrainVectors = new double[closeVectNum][];
		int[] closestTrainVectorsIndex = new int[closeVectNum];
		double predictedY = 0.0;
		pflr.setUseCenter(useCenter);
		PFLRUtil.findClosestVectors(trainX, descriptors, closestTrainVectors, closestTrainVectorsIndex, q2, selected);
		pflr.setSubspaceVectors(closestTrainVectors);
		double[] coeff = pflr.getCoefficients(descriptors);
		for (int j = 0; j < closeVectNum; j++) {
			predictedY += coeff[j] * trainY[closestTrainVectorsIndex[j]];
		}
		return predictedY;
	}

	public double predict(double[] descriptors) {
		// Uses at most 14 neighbours, also limited by trainX.length - 1 and the query length. For
		// example, 100 rows with 20 descriptors give 14, and 10 rows give 9.
		return predict(descriptors, Math.min(Math.min(trainX.length - 1, 14), descriptors.length), false);
	}

	public void setUseCenter(boolean useCenter) {
		this.useCenter = useCenter;
	}

	public double[][] getTraningXData() {
		double[][] v = new double[trainX.length][];
		for (int i = 0; i < v.length; i++) {
			v[i] = new double[trainX[i].length];
			System.arraycopy(trainX[i], 0, v[i], 0, v[i].length);
		}
		return v;
	}
	
	public double[] getTrainingYData() {
		double[] v = new double[trainY.length];
		System.arraycopy(trainY, 0, v, 0, v.length);
		return v;
	}	
	
	public double calcQ2() {
		double[] pred = new double[trainY.length];
		// Passing trainX[i] itself lets the leave-self-out check match it by reference.
		for (int i = 0; i < trainX.length; i++) {
			pred[i] = predict(trainX[i], Math.min(Math.min(trainX.length - 1, 14), trainX[i].length), true);
		}
		return Stat.pearsonR2(trainY, pred);
	}
	
	public BitSet getSelection() {
		if (selected == null) {
			return null;
		}
		return (BitSet) selected.clone();
	}
	
	@Override
	public String toString() {
		return StringConversionUtility.itemToString(new GuardedObject(this, null));
	}
	
	public static PFLRResult fromString(String s) {
		return (PFLRResult) StringConversionUtility.fromString(s);
	}

}
