package beldetia.marvin.alignment;

/**
 * A group of optimized variables (translation, rotation, a dihedral) at positions
 * getPosition() .. getPosition() + getLength() − 1 of the shared variable array.
 */
interface DegreeOfFeedom {

    void setPosition(int pos);

    int getPosition();

    int getLength();

    int getMolID();

    /**
     * Adds the derivative of the interaction's energy by this degree of freedom to its slots.
     */
    double[] gradient(double[] gradient, Interaction interaction);

    double[] getVariable(double[] variables);

    /**
     * Moves the nodes to the values in the array.
     */
    void setVariable(double[] variables);

    /**
     * Takes the values without moving any node.
     */
    void setVariableValueOnly(double[] variables);

    boolean isEnabled();

    boolean isSmallStep(double[] variables);
}
