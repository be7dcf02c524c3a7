package beldetia.marvin.alignment;

/**
 * Distance constraint between two nodes of the same molecule.
 */
class MolecularConstraint extends Constraint<PotentialFunction> {

    MolecularConstraint(Node node1, Node node2, PotentialFunction pot) {
        super(node1, node2, pot);
    }

    public int getMolID() {
        return node1.getMolID();
    }

    /**
     * Whether both ends are bound to nodes.
     */
    public boolean isAssigned() {
        return node1 != null && node2 != null;
    }

    /**
     * Squared deviation used in the RMSD: the potential value without its weight.
     */
    double getMSDComponent() {
        return pot.functionValue(calcDist()) / pot.getWeight();
    }
}
