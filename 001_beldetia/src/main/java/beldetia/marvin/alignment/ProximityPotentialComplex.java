/*
 * A proximity potential backed by a bowl function with weight 1 and a second parameter of 0.5,
 * centred on r0, the van der Waals radius set by the owning constraint.
 */
package beldetia.marvin.alignment;

class ProximityPotentialComplex implements ProximityPotential {

	BowlFunction b;
	/**
	 * Stays 0 until setVanDerWaalsRadius is called.
	 */
	double r0;
	
	public ProximityPotentialComplex() {
		double weight = 1.0;
		b = new BowlFunction(weight, weight * 0.5);
	} 
		
	@Override
	public double functionValue(double x) {
		return b.function(x, r0, false);
	}

	@Override
	public PotentialType getType() {
		return PotentialType.PROX_COMPLEX;
	}

	@Override
	public double getWeight() {
		return 1.0;
	}

	@Override
	public double getTolerance() {
		return r0;
	}

	@Override
	public boolean isOk(double dist) {
		// Satisfied only when the distance strictly exceeds r0.
		return	dist > r0;
	}
	
	@Override
	public double functionDerivateDividedByDist(double dist) {
		return b.functionDeriv(dist, r0, false) / dist;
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
