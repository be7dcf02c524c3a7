/*
 * A distance constraint between two nodes of the same molecule. Setting the second node sets the
 * potential's radius to the sum of both nodes' van der Waals radii, and a match means the current
 * distance passes the potential's isOk test.
 */
package beldetia.marvin.alignment;

class ProximityConstraint<P extends ProximityPotential>	extends Constraint<P> implements Matchable {

	/**
	 * The nodes start out null and must be set through setNode1 and then setNode2.
	 */
	ProximityConstraint(P pot) {
		super(null, null, pot);
	}

	public void setNode1(Node a1) {
		node1 = a1;		
	}
	
	public void setNode2(Node a2) {
		// Order matters: setNode1 must come first, and both nodes must share a molecule ID.
		if (node1 == null) throw new UnsupportedOperationException("set node1 first");
		if (node1.getMolID() != a2.getMolID()) 	throw new UnsupportedOperationException();
		node2 = a2;
		// ask both atoms from its vdw radious and initialize the potential with the
		// sum of these
		double r0 = ((VanDerWaalsInterface) node1).getVanDerWaalsRadius();
		r0 += ((VanDerWaalsInterface) node2).getVanDerWaalsRadius();
		((ProximityPotential)pot).setVanDerWaalsRadius(r0);
	}

	public int getMolID() {
		return node1.getMolID();
	}

	@Override
	public boolean isMatch() {
		// The distance is refreshed first, so the test uses the current positions.
		calcDist();
		return ((ProximityPotential)pot).isOk(dist);
	}

}
