package beldetia.jchem.interop;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;

/**
 * Search options of the table search functions of the database, set from
 * their option string.
 */
public class JChemSearchOptionsAdapter extends JChemSearchOptions {

    /**
     * Options of a search type.
     */
    public JChemSearchOptionsAdapter(int searchType) {
        super(searchType);
    }

    /**
     * Options from an option string; substructure search unless it sets the
     * search type.
     *
     * @throws IllegalArgumentException for an invalid option
     */
    public JChemSearchOptionsAdapter(String options) {
        super(SearchConstants.SUBSTRUCTURE);
        setOptions(options);
    }
}
