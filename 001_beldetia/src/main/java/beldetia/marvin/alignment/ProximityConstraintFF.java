/*
 * A proximity constraint whose energy and gradient come from a force field, looked up by the first
 * atom sequence numbers of the two nodes, instead of from a potential object.
 */
package beldetia.marvin.alignment;

  class ProximityConstraintFF extends ProximityConstraint<ProximityPotential> {

	ForceFieldInterface ffi;
	
	public ForceFieldInterface getFfi() {
		return ffi;
	}
	
	ProximityConstraintFF(ForceFieldInterface ffi) {
		// No potential is supplied, so pot stays null.
		super(null);
		this.ffi = ffi;
	}

	/**
	 * Repeats the parent's checks but skips the radius setup, which would dereference the null
	 * potential.
	 */
	@Override
	public void setNode2(Node a2) {
		if (node1 == null) throw new UnsupportedOperationException("set node1 first");
		if (node1.getMolID() != a2.getMolID()) 	throw new UnsupportedOperationException();
		node2 = a2;
	}
	
	@Override
	public boolean isMatch() {
		// Always matches; this constraint only contributes energy.
		return true;
	}
	

	@Override
	public double getEnergy() {
		// Both nodes must be real atoms.
		if (!(node1.isRealAtom() && node2.isRealAtom())) throw new UnsupportedOperationException();
		calcDist();
		return ffi.longRangeEnergy(node1.getFirstAtomSeq(), node2.getFirstAtomSeq());
	}
	
	/**
	 * Gradient over distance; a zero distance gives an infinite or NaN value.
	 */
	@Override
	public double derivateDividedByDist() {
		calcDist();
		return ffi.longRangeGradient(node1.getFirstAtomSeq(), 
								  node2.getFirstAtomSeq()) / dist;
	}
	
	
	@Override
	public PotentialType getPotentialType() {
		return PotentialType.FF;
	}

	
}
