package beldetia.clustering.backend;

import beldetia.struc.Molecule;

/**
 * An input structure of a clustering: its position in the input, and its
 * molecule and descriptor value when they are kept.
 */
public class Leaf {

    private final int index;
    private final String name;
    Molecule molecule;
    Object descriptor;
    ClusterNode parent;

    Leaf(int index, String name) {
        this.index = index;
        this.name = name;
    }

    /** Position in the input, from 0. */
    public int getIndex() {
        return index;
    }

    /** The name of the input structure. */
    public String getName() {
        return name;
    }

    /** The structure, null if it was not kept. */
    public Molecule getMolecule() {
        return molecule;
    }

    /** The descriptor value, null if it was not kept. */
    public Object getDescriptor() {
        return descriptor;
    }

    /** The cluster of the lowest level holding the structure. */
    public ClusterNode getParent() {
        return parent;
    }
}
