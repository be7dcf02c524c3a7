/*
 * Base for pair terms computed straight in Cartesian space: subclasses fill energy and the
 * full-length gradient array in calc, using getDist and addDerivative over coord.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/**
 * Class for nonbonded interactions in the MMFF94 force field.
 */
public abstract class NonBondedComponent extends MMFFComponent {
	protected double r;
	protected double energy = 0.0;
	protected double[] gradient = null;
	/**
	 * Flat x, y, z array that a subclass must set before getDist is called.
	 */
	protected double[] coord = null;
	private double[] tmp3 = new double[3];
	private double[] coordA = new double[3];
	private double[] coordB = new double[3];
	/**
	 * Squared axis differences from the last getDist call.
	 */
	private double BA0, BA1, BA2;
	protected MMFFMolecule mol;



	public void init(MMFFMolecule mol) {
		this.mol = mol;
	}

	protected double getDist(int indexA, int indexB) {
		coordA[0] = coord[3 * indexA];
		coordA[1] = coord[3 * indexA + 1];
		coordA[2] = coord[3 * indexA + 2];
		coordB[0] = coord[3 * indexB];
		coordB[1] = coord[3 * indexB + 1];
		coordB[2] = coord[3 * indexB + 2];

		BA0 = (coordB[0] - coordA[0]) * (coordB[0] - coordA[0]);
		BA1 = (coordB[1] - coordA[1]) * (coordB[1] - coordA[1]);
		BA2 = (coordB[2] - coordA[2]) * (coordB[2] - coordA[2]);

		return Math.sqrt(BA0 + BA1 + BA2);
	}

	/**
	 * Relies on getDist having just filled coordA and coordB. It returns the shared tmp3 array, so
	 * the next call overwrites the result.
	 */
	protected double[] getIJUnitVector(int indexA, int indexB) {
		double d = getDist(indexA, indexB);
		tmp3[0] = (coordB[0] - coordA[0]) / d;
		tmp3[1] = (coordB[1] - coordA[1]) / d;
		tmp3[2] = (coordB[2] - coordA[2]) / d;
		return tmp3;
	}
	protected abstract void calc();


	@Override
	public double getEnergy() {
		// calc runs on every energy request, and gradient holds matching values only afterwards,
		// so MMFF94 calling getEnergy before addGradient is the order this needs.
		calc();
		return energy;
	}

	@Override
	public double[] getDerivative() {
		return gradient;
	}

	/**
	 * Adds derivative·unit(i→j) to atom i and subtracts it from atom j. For example, with i at the
	 * origin, j at (2,0,0) and derivative 3, u is (3,0,0), so i gains +3 in x and j loses 3 in x.
	 */
	protected void addDerivative(double derivative, int iAtom, int jAtom) {
		double[] u = getIJUnitVector(iAtom, jAtom);
		u[0] *= derivative;
		u[1] *= derivative;
		u[2] *= derivative;
		int ia = iAtom * 3;
		int ja = jAtom * 3;
		gradient[ia] += u[0];
		gradient[ia + 1] += u[1];
		gradient[ia + 2] += u[2];
		gradient[ja] -= u[0];
		gradient[ja + 1] -= u[1];
		gradient[ja + 2] -= u[2];
	}

	@Override
	public InternalCoordinate[] getInternalCoordinates() {
		// No internal coordinates exist here, so the B-matrix path of the base class is replaced
		// by the addGradient override below.
		return null;
	}

	@Override
	public void addGradient(double[] grad) {
		// The gradient is already Cartesian and is added entry by entry, so it must have the same
		// length as grad.
		JLinAlg.VectAdd(grad, getDerivative(), grad);
	}


}
