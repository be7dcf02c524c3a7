/*
 * Base for one force-field term: subclasses supply energy and derivatives with respect to their
 * internal coordinates, and addGradient turns these into Cartesian gradient contributions.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

public abstract class MMFFComponent {

	protected FFFunctions function = new FFFunctions();


	public MMFFComponent() {
	}


	public abstract double getEnergy();
	public abstract double[] getDerivative();

	/**
	 * Chain rule: each coordinate's B-matrix row is scaled by its derivative, and block k of three
	 * values is added at grad[3·indeces[k]] to grad[3·indeces[k]+2].
	 */
	public void addGradient(double[] grad) {
		double[] der = getDerivative();

		for (int j = 0; j < der.length; j++) {

			int[] indeces = getInternalCoordinates()[j].getAtomIndeces();
		double[]   d =
			JLinAlg.VectScale(getInternalCoordinates()[j].getBMatrixLine().getLineArray(), der[j]);
			for (int k = 0; k < indeces.length; k++) {
				JLinAlg.VectAdd(3, d, 3 * k, grad, 3 * indeces[k], grad, 3 * indeces[k]);
			}

		}
	}


	public abstract InternalCoordinate[] getInternalCoordinates();
	public abstract int getType();
}
