package beldetia.sss;

/**
 * Constants of structure searching: the search types that
 * {@link beldetia.sss.search.SearchOptions#setSearchType(int)} takes and their names.
 */
public interface SearchConstants {

    /** No screening: every target goes to atom-by-atom search. */
    int NO_SCREEN = 0;
    /** Screening only, without atom-by-atom search. */
    int NO_ABAS = 1;
    /** Substructure search. */
    int SUBSTRUCTURE = 2;
    /** Similarity search on fingerprints. */
    int SIMILARITY = 3;
    /** Full structure search: the query covers every atom of the target. */
    int FULL = 4;
    /** Duplicate search: query and target are the same structure. */
    int DUPLICATE = 5;
    /** Superstructure search: the target is a substructure of the query. */
    int SUPERSTRUCTURE = 6;
    /** Full fragment search: the query covers a whole fragment of the target. */
    int FULL_FRAGMENT = 7;
    /** Exact search. */
    int EXACT = 8;

    /** Names of the search types, indexed by type. */
    String[] SEARCH_MODE_NAMES = {
        "No screen", "Screening only", "Substructure", "Similarity", "Full",
        "Duplicate", "Superstructure", "Full fragment", "Exact"
    };
}
