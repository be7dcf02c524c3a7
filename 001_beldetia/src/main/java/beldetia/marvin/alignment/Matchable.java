package beldetia.marvin.alignment;

/**
 * A constraint that can tell whether it is satisfied.
 */
interface Matchable {

    boolean isMatch();
}
