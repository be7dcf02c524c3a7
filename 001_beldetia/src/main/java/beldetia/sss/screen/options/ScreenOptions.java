package beldetia.sss.screen.options;

/**
 * The search settings that screen handlers take into account.
 */
public interface ScreenOptions {

    /**
     * Returns the search type (see {@link beldetia.sss.SearchConstants}).
     */
    int getSearchType();
}
