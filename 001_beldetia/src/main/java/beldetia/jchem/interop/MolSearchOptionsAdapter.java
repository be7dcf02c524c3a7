package beldetia.jchem.interop;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearchOptions;

/**
 * Search options of the structure matching functions of the database, set
 * from their option string (see {@link InteropOptions#setOptions}): the search
 * options, and "queryType" (d default, l, r); the options of the table search
 * and those that the cartridge reads itself are passed over.
 */
public class MolSearchOptionsAdapter extends MolSearchOptions {

    private String queryType = null;

    /**
     * Options of a search type.
     */
    public MolSearchOptionsAdapter(int searchType) {
        super(searchType);
    }

    /**
     * Options from an option string; substructure search unless it sets the
     * search type.
     *
     * @throws IllegalArgumentException for an invalid option
     */
    public MolSearchOptionsAdapter(String options) {
        super(SearchConstants.SUBSTRUCTURE);
        setOptions(options);
    }

    @Override
    public void setOptions(String options) {
        InteropOptions.setOptions(this, options);
    }

    @Override
    public void setOption(String name, String value) {
        if (name.equalsIgnoreCase("queryType")) {
            queryType = value;
        } else if (InteropOptions.isCartridgeOption(name) || InteropOptions.isTableSearchOption(name)) {
            return;
        } else if (name.equalsIgnoreCase("t") && value != null && InteropOptions.cartridgeSearchType(value) >= 0) {
            setSearchType(InteropOptions.cartridgeSearchType(value));
        } else {
            super.setOption(name, value);
        }
    }

    /** The query type option, null if not set. */
    public String getQueryType() {
        return queryType;
    }
}
