package beldetia.calculations.training.pflr;

import beldetia.calculations.training.DescriptorMatrix;
import beldetia.calculations.training.Stat;
import beldetia.marvin.modelling.linalg.JLinAlg;

import java.util.BitSet;

public class PFLRUtil {

    /**
     * Finds the vectors of "vectorSet" that are closest to "currentVector".
     *
     * @param vectorSet
     *            The vectors of this matrix will be compared to currentVector
     * @param currentVector
     *            The vector which will be compared to the vectors given in vectorSet
     * @param closestVectors
     *            [out] All closest vectors are written into this array. The number of vectors found equals its length.
     * @param closestVectorsIndexes
     *            [out] Indexes of the closest vectors in vectorSet
     * @param leaveSelfOut
     *            If elements from vectorSet are compared with other elements of vectorSet then no element should be compared with itself.
     *            If we don't do so then it always gives back the same element with zero distance.
     *            
     *  @param selected
     *            this set shows which fields of vectors should be calculated with
     */
	
	protected static void findClosestVectors(double[][] vectorSet, double[] currentVector, double[][] closestVectors, int[] closestVectorsIndexes, boolean leaveSelfOut, BitSet selected) {

		double[] distances = new double[vectorSet.length];
		int[] indexes = new int[vectorSet.length];
		for (int i = 0; i < vectorSet.length; i++) {
			double[] distVect;
			if(selected == null) {
				distVect = JLinAlg.vectSubtract(currentVector, vectorSet[i]);
			} else {
				distVect = JLinAlg.vectSubtract(currentVector, vectorSet[i], selected);
			}			
			distances[i] = JLinAlg.VDot(distVect, distVect);
			indexes[i] = i;
		}
		
		int len;
		if (leaveSelfOut) {
			len = closestVectors.length + 1;
		} else {
			len = closestVectors.length;
		}
//        we stop the sorting at 'len' index
		for (int i = 0; i < len; i++) {
			int index_of_min = i;
			for (int y = i; y < distances.length; y++) {
				if (distances[index_of_min] > distances[y]) {
					index_of_min = y;
				}
			}
			double temp = distances[i];
			distances[i] = distances[index_of_min];
			distances[index_of_min] = temp;
			int ttmp = indexes[i];
			indexes[i] = indexes[index_of_min];
			indexes[index_of_min] = ttmp;

		}

		int shift = 0;
		for (int i = 0; i < closestVectors.length; i++) {
			if (leaveSelfOut && shift == 0 && vectorSet[indexes[i]] == currentVector) {
				shift++;
			}
			closestVectors[i] = vectorSet[indexes[i + shift]];
			closestVectorsIndexes[i] = indexes[i + shift];

		}
	}
	
	public static void scaleTestMatrixWithTrainMatrix(DescriptorMatrix train, DescriptorMatrix test) {
		for (int col = 0; col < train.getColumnCount(); col++) {
			double[] v = new double[train.getRowCount()];
			for (int row = 0; row < train.getRowCount(); row++) {
				v[row] = train.getValueAt(row, col);
			}
			double mean = Stat.mean(v);
			double sd = Math.sqrt(Stat.variance(v, mean));

			// As Stat.autoScale does for the training columns, a constant column scales to 0.
			for (int row = 0; row < test.getRowCount(); row++) {
				double scaled = sd > 0 ? (test.getValueAt(row, col) - mean) / sd : 0.0;
				test.setValueAt(row, col, scaled);
			}
		}
	}
	
}
