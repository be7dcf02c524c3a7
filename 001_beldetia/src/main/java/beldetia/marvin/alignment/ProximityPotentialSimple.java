/*
 * A cubic proximity penalty, w·(r0 − x)³, applied only inside the radius r0 and zero beyond it.
 */
package beldetia.marvin.alignment;

class ProximityPotentialSimple implements ProximityPotential {
	double r0, w;
	
	public ProximityPotentialSimple (double w) {
		super();
		this.w = w;
	}

	@Override
	public double functionValue(double x) {
		if (x > r0) return 0.0;
		double dx = r0 - x;
		return dx * dx * dx * w;
	}
	
	/**
	 * Example with r0 = 3, w = 2, x = 2: the value is 2, the derivative is −6, and divided by the
	 * distance it is −3.
	 */
	private double functionDerivate(double x) {
		if (x > r0) return 0.0;
		double dx = r0 - x;
		return -3.0 * dx * dx * w; 
	}

	@Override
	public PotentialType getType() {
		return PotentialType.PROX_SIMPLE;
	}

	@Override
	public double getWeight() {
		return w;
	}

	@Override
	public double getTolerance() {
		return r0;
	}

	@Override
	public boolean isOk(double x) {
		return	x > r0;
	}

	@Override
	public double functionDerivateDividedByDist(double x) {
		// Distances below 1e-6 are rejected rather than divided by.
		if (x <1e-6) throw new UnsupportedOperationException("Distance too small.");
		return functionDerivate(x) / x;
	}

	@Override
	public double getVanDerWaalsRadius() {
		return r0;
	}	
	
	@Override
	public void setVanDerWaalsRadius(double radius) {
		r0 = radius;
	}
	
}
