package beldetia.sss.search.options;

/**
 * Whether a search stops at the first recoverable error: always, never, or by default
 * for ordinary targets and not for Markush targets.
 */
public enum HaltOnErrorOption {
    DEFAULT, YES, NO
}
