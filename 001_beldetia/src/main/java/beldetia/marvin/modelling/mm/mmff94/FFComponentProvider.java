package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/**
 * Parameters of one energy term kind for some atom types; makes the term for an internal
 * coordinate.
 */
public interface FFComponentProvider {

    MMFFComponent getComponent(InternalCoordinate q, MMFFMolecule mol);

    /**
     * The reference values of the term (equilibrium length, angle …).
     */
    double[] getOptimalValues();
}
