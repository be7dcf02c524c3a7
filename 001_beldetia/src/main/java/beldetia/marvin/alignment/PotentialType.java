package beldetia.marvin.alignment;

/**
 * Kinds of the potentials of constraints.
 */
public enum PotentialType {
    NONE,
    QUADRATIC,
    BOWL,
    HALF_BOWL,
    GAUSSIAN,
    GAUSSIAN_DOUBLE,
    EXPANDING,
    PROX_SIMPLE,
    PROX_COMPLEX,
    PROX_GAUSS,
    FF
}
