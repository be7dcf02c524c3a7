package beldetia.marvin.alignment;

/**
 * Constraint that drives two nodes of a molecule apart (expanding potential) or together
 * (quadratic potential) while the shortest or longest reachable distance is searched.
 */
class MinMaxConstraint extends MolecularConstraint {

    MinMaxConstraint(Node node1, Node node2, PotentialFunction pot) {
        super(node1, node2, pot);
    }
}
