/*
 * A Gaussian proximity penalty, weight·exp(−alpha·x²), whose width alpha is derived from the van
 * der Waals radius and the weight.
 */
package beldetia.marvin.alignment;

class ProximityPotentialGauss implements ProximityPotential {
	/**
	 * Stays 0 until setVanDerWaalsRadius runs, so until then the function is the constant weight.
	 */
	double alpha = 0.0;  
	double r0;
	double weight;

	static final double EXPONENT = 1.0/3.0;
	public ProximityPotentialGauss(double weight) {
		this.weight = weight;
	}

	@Override
	public double functionValue(double x) {
		return weight * Math.exp(-alpha*x*x); 
	}
	
	@Override
	public PotentialType getType() {
		return PotentialType.PROX_GAUSS;
	}

	@Override
	public double getWeight() {
		return weight;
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
		// The derivative −2·alpha·x·weight·exp(−alpha·x²) divided by x cancels the x, so no
		// division by the distance is needed.
		return weight * -2.0 * alpha * Math.exp(-alpha * x * x);
	}

	@Override
	public double getVanDerWaalsRadius() {
		return r0;
	}
	
	/*
	 * sets the VDW radius of the start point,
	 * and derives the alpha of the Gaussian from it and the weight.
	 */
	
	@Override
	public void setVanDerWaalsRadius(double radius) {
		r0 = radius;
		// lambda = (4π/3 / weight)^(2/3) and alpha = π / lambda / radius². Example: weight = 4π/3
		// gives lambda = 1, and radius 2 gives alpha = π/4 ≈ 0.785.
		double lambda = 4.0/3.0 * Math.PI / weight;  
		lambda *= lambda;
		lambda = Math.pow(lambda, EXPONENT);
		alpha = Math.PI / lambda  / (radius * radius); 
	}
}
