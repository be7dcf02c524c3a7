package beldetia.clustering.boundary;

import beldetia.struc.Molecule;

/**
 * A molecular descriptor with a dissimilarity metric: calculates a
 * descriptor value for each structure and compares two values.
 */
public abstract class ComparableDescriptor {

    /**
     * The factory of the descriptor, configured as this one.
     */
    public abstract DescriptorFactory getFactory();

    /**
     * Calculates the descriptor value of a structure.
     *
     * @throws IllegalArgumentException if it cannot be calculated
     */
    public abstract Object calculate(Molecule mol);

    /**
     * The dissimilarity of two descriptor values: 0 for equal values.
     */
    public abstract double dissimilarity(Object a, Object b);

    /**
     * The descriptor value as a point in space, for centroid based methods.
     */
    public abstract double[] toVector(Object value);
}
