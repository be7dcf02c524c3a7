package beldetia.sss.screen.options;

import beldetia.sss.search.SearchOptions;

/**
 * The screen handler settings of search options.
 */
public class DefaultScreenOptions implements ScreenOptions {

    private final int searchType;

    public DefaultScreenOptions(SearchOptions options) {
        this.searchType = options.getSearchType();
    }

    @Override
    public int getSearchType() {
        return searchType;
    }
}
