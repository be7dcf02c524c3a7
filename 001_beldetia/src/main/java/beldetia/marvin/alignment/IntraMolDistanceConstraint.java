package beldetia.marvin.alignment;

/**
 * User distance constraint inside one molecule between two point IDs; the points are bound to
 * atoms by tryToMap.
 */
class IntraMolDistanceConstraint extends MolecularConstraint {

    private final int p1ID;
    private final int p2ID;

    IntraMolDistanceConstraint(int p1ID, int p2ID, PotentialFunction pot) {
        super(null, null, pot);
        this.p1ID = p1ID;
        this.p2ID = p2ID;
    }

    int getP1ID() {
        return p1ID;
    }

    int getP2ID() {
        return p2ID;
    }

    /**
     * Binds the node to the end with this point ID; false if neither end has it.
     */
    boolean tryToMap(Node node, int pointID) {
        if (pointID == p1ID) {
            node1 = node;
            return true;
        }
        if (pointID == p2ID) {
            node2 = node;
            return true;
        }
        return false;
    }

    void reset() {
        node1 = null;
        node2 = null;
    }
}
