/*
 * Represents one bond-stretching term built from kb, r0 and a single bond-length coordinate.
 * Energy and derivative pass the coordinate's current value to the function object, and getType
 * reports 0.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

public class BondComponent extends MMFFComponent {

	private double kb;

	private double r0;

	/**
	 * Holds one slot, which setInternalCoordinate fills; until it is filled, energy and derivative
	 * calls throw NullPointerException.
	 */
	private InternalCoordinate[] intcoord;



	public BondComponent() {
		intcoord = new InternalCoordinate[1];
	}

	public double getKb() {
		return kb;
	}

	public void setKb(double kb) {
		this.kb = kb;
	}

	public double getR0() {
		return r0;
	}

	public void setR0(double r0) {
		this.r0 = r0;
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
		// The result has one entry, matching the single coordinate.
		double[] der = { function.bondStretchingDer(kb, intcoord[0].getValue(), r0) };
		return der;
	}

	@Override
	public double getEnergy() {
		return function.bondStretching(kb, intcoord[0].getValue(), r0);
	}

	@Override
	public int getType(){
		return 0;
	}
}
