/*
 * Represents one angle-bending term: it holds the force constant ka, the reference angle theta0
 * and one internal coordinate. Energy and derivative both pass the coordinate's current value to
 * the shared function object, and getType reports 1.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

public class AngleComponent extends MMFFComponent {

	private double ka;
	private double theta0;

	/**
	 * A one-element array, so getInternalCoordinates can return it directly. setInternalCoordinate
	 * must run before getEnergy or getDerivative, or those calls throw NullPointerException.
	 */
	private InternalCoordinate[] intcoord;



	public AngleComponent() {
		intcoord = new InternalCoordinate[1];
	}

	public double getKa() {
		return ka;
	}

	public void setKa(double ka) {
		this.ka = ka;
	}

	public double getTheta0() {
		return theta0;
	}

	public void setTheta0(double theta0) {
		this.theta0 = theta0;
	}


	@Override
	public InternalCoordinate[] getInternalCoordinates() {
		return intcoord;
	}

	public void setInternalCoordinate(InternalCoordinate intcoord) {
		this.intcoord[0] = intcoord;
	}

	@Override
	public double[] getDerivative() {
		// One derivative is returned, matching the single coordinate.
		double[] der = { function.angleBendingDer(ka, intcoord[0].getValue(), theta0) };
		return der;
	}

	@Override
	public double getEnergy() {
		return function.angleBending(ka, intcoord[0].getValue(), theta0);
	}

	@Override
	public int getType(){
		return 1;
	}
}
