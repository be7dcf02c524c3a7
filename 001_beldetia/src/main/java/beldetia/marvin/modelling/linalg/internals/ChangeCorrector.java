package beldetia.marvin.modelling.linalg.internals;

/**
 * Reshapes an optimizer step before it is applied, e.g. to wrap angle changes into one turn.
 */
public interface ChangeCorrector {

    /**
     * Returns the corrected step; it may be the given array changed in place.
     */
    double[] correct(double[] steps);
}
