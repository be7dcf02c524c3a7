package beldetia.marvin.modelling.mm;

/**
 * Wilson B matrix of a molecule: the derivatives of its internal coordinates by the Cartesian
 * ones. The rows are made by InternalCoordinateSystem.getBMatrix.
 */
public class BMatrix {
}
