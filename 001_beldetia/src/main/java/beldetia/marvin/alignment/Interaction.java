package beldetia.marvin.alignment;

/**
 * A term of the scored function that depends on the distance of two nodes.
 */
interface Interaction {

    Node getNode1();

    Node getNode2();

    /**
     * dE/dr divided by r at the current distance r of the nodes.
     */
    double derivateDividedByDist();

    double getEnergy();

    /**
     * Recomputes what depends on the node coordinates.
     */
    void update();
}
