package beldetia.sss.screen;

/**
 * The search settings that Markush descriptor screening takes into account.
 */
public interface MarkushScreenOptions {

    /**
     * Returns the search type (see {@link beldetia.sss.SearchConstants}).
     */
    int getSearchType();
}
