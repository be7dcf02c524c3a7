package beldetia.jchem.interop;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;

/**
 * Search options of the table search functions of the database, set from
 * their option string (see {@link InteropOptions#setOptions}): the search
 * options, the table search options maxHitCount, maxTime, filterQuery,
 * ctFilter, dissimilarityMetric, dissimilarityThreshold, simThreshold and
 * descriptorName; the options that the cartridge reads itself are passed
 * over.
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

    @Override
    public void setOptions(String options) {
        InteropOptions.setOptions(this, options);
    }

    @Override
    public void setOption(String name, String value) {
        String n = name.trim().toLowerCase();
        String v = value == null ? "" : value.trim();
        if (InteropOptions.isCartridgeOption(n)) {
            return;
        } else if (n.equals("t") && InteropOptions.cartridgeSearchType(v) >= 0) {
            setSearchType(InteropOptions.cartridgeSearchType(v));
        } else if (n.equals("maxhitcount")) {
            setMaxResultCount(Integer.parseInt(v));
        } else if (n.equals("maxtime")) {
            setMaxTime(Long.parseLong(v));
        } else if (n.equals("filterquery")) {
            setFilterQuery(v);
        } else if (n.equals("ctfilter")) {
            setChemTermsFilter(v);
        } else if (n.equals("dissimilaritymetric")) {
            setDissimilarityMetric(v);
        } else if (n.equals("dissimilaritythreshold")) {
            setDissimilarityThreshold(Float.parseFloat(v));
        } else if (n.equals("simthreshold")) {
            setDissimilarityThreshold(1 - Float.parseFloat(v));
        } else if (n.equals("descriptorname")) {
            setDescriptorName(v);
        } else {
            super.setOption(name, value);
        }
    }
}
