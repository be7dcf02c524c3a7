package beldetia.sss.search.options;

/**
 * How homology groups are translated in search: for no atoms, all atoms, or the marked atoms only.
 */
public enum HomologyTranslationOption {
    NONE, ALL, MARKED
}
