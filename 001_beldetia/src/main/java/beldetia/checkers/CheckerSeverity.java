package beldetia.checkers;

/**
 * Severity of a problem a checker detects.
 */
public enum CheckerSeverity {
    /** The structure may be correct, but the drawing is not preferred. */
    WARNING,
    /** The structure is incorrect. */
    ERROR
}
