package beldetia.util;

/**
 * The search settings of a structure matching function of Chemical Terms: stereo search,
 * double bond stereo matching mode, subgraph search, exact atom and exact stereo matching.
 */
public class SearchAttributes {

    private final boolean stereoSearch;
    private final int doubleBondStereoMatchingMode;
    private final boolean subgraphSearch;
    private final boolean exactAtomMatching;
    private final boolean exactStereoMatching;

    /**
     * @param stereoSearch                 whether stereo is taken into account
     * @param doubleBondStereoMatchingMode the double bond stereo matching mode (see
     *                                     {@link beldetia.sss.search.SearchOptions#DBS_MARKED})
     * @param subgraphSearch               whether subgraph search is done
     * @param exactAtomMatching            whether charge, isotope and radical match exactly
     * @param exactStereoMatching          whether stereo matches exactly
     */
    public SearchAttributes(boolean stereoSearch, int doubleBondStereoMatchingMode,
                            boolean subgraphSearch, boolean exactAtomMatching,
                            boolean exactStereoMatching) {
        this.stereoSearch = stereoSearch;
        this.doubleBondStereoMatchingMode = doubleBondStereoMatchingMode;
        this.subgraphSearch = subgraphSearch;
        this.exactAtomMatching = exactAtomMatching;
        this.exactStereoMatching = exactStereoMatching;
    }

    public boolean isStereoSearch() {
        return stereoSearch;
    }

    public int getDoubleBondStereoMatchingMode() {
        return doubleBondStereoMatchingMode;
    }

    public boolean isSubgraphSearch() {
        return subgraphSearch;
    }

    public boolean isExactAtomMatching() {
        return exactAtomMatching;
    }

    public boolean isExactStereoMatching() {
        return exactStereoMatching;
    }
}
