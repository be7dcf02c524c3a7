package beldetia.marvin.modelling.mm;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.struc.Molecule;

/**
 * A force field over one molecule: energy (kcal/mol) and Cartesian gradient at coordinates given
 * as a flat x, y, z array, minimizable by GradientOptimization.
 */
public interface ForceField extends GradientOptimization.FunctionToMinimize {

    /**
     * Sets up the force field for the molecule and its coordinates.
     *
     * @return false if the molecule cannot be described
     */
    boolean init(Molecule m);

    /**
     * Whether init has set the force field up, so that it can be reused for other coordinates of
     * the same molecule.
     */
    boolean isInit();

    void setCrd(double[] crd);

    double getEnergy();

    /**
     * dE/dx of the current coordinates, three values per atom.
     */
    double[] getForceFieldGradient();

    /**
     * The molecule with the coordinates of the last energy or gradient evaluation.
     */
    Molecule getMoleculeWithLastUsedCoordinates();
}
