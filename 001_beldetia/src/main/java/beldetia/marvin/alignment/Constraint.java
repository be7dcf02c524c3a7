package beldetia.marvin.alignment;

import java.io.Serializable;

/**
 * Distance constraint between two nodes, scored by a potential of their distance. Energy and
 * derivative are taken at the current distance.
 */
abstract class Constraint<P extends PotentialFunction> implements Interaction, Serializable {

    Node node1;
    Node node2;
    P pot;
    double dist;

    Constraint(Node node1, Node node2, P pot) {
        this.node1 = node1;
        this.node2 = node2;
        this.pot = pot;
    }

    public Node getNode1() {
        return node1;
    }

    public Node getNode2() {
        return node2;
    }

    public P getPot() {
        return pot;
    }

    /**
     * Stores and returns the current distance of the nodes.
     */
    public double calcDist() {
        dist = Math.sqrt(getDistSQ());
        return dist;
    }

    public double getDist() {
        return calcDist();
    }

    public double getDistSQ() {
        return node1.getDistSQ(node2);
    }

    public double getEnergy() {
        return pot.functionValue(calcDist());
    }

    public double derivateDividedByDist() {
        return pot.functionDerivateDividedByDist(calcDist());
    }

    public void update() {
        calcDist();
    }

    public PotentialType getPotentialType() {
        return pot == null ? PotentialType.NONE : pot.getType();
    }

    @Override
    public String toString() {
        String s = "Constraint ";
        if (node1 != null && node2 != null) {
            s += node1.getMolID() + ":" + node1.getFirstAtomSeq() + " - " + node2.getMolID() + ":" + node2.getFirstAtomSeq()
                    + " d: " + Math.sqrt(getDistSQ()) + " ";
        }
        return s + getPotentialType() + " ";
    }
}
