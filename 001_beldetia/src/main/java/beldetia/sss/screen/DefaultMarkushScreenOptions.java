package beldetia.sss.screen;

import beldetia.sss.search.SearchOptions;

/**
 * The Markush screening settings of search options.
 */
public class DefaultMarkushScreenOptions implements MarkushScreenOptions {

    private final int searchType;

    public DefaultMarkushScreenOptions(SearchOptions options) {
        this.searchType = options.getSearchType();
    }

    @Override
    public int getSearchType() {
        return searchType;
    }
}
