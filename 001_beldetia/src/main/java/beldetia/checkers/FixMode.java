package beldetia.checkers;

/**
 * What to do with a problem a checker finds.
 */
public enum FixMode {
    /** Ask the user for a manual fix. */
    ASK,
    /** Leave the structure unchanged. */
    DO_NOT_FIX,
    /** Apply the configured fixer. */
    FIX
}
