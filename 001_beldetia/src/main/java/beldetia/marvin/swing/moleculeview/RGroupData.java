package beldetia.marvin.swing.moleculeview;

import beldetia.struc.Molecule;

/**
 * An R-group referred to by a structure: its number and the graphs of its members (null if the
 * R-group has no definition).
 */
public class RGroupData {

    private final int rGroupNumber;
    private final Molecule[] graphArray;

    public RGroupData(int rGroupNumber, Molecule[] graphArray) {
        this.rGroupNumber = rGroupNumber;
        this.graphArray = graphArray;
    }

    public int getRGroupNumber() {
        return rGroupNumber;
    }

    /**
     * @return the members, or null if the R-group is not defined
     */
    public Molecule[] getGraphArray() {
        return graphArray;
    }
}
