package beldetia.sss.search;

/**
 * Maximum common edge subgraph search settings.
 */
public class MCES {

    /**
     * How thoroughly the maximum common edge subgraph is searched: the first good solution,
     * a standard search, or every possibility.
     */
    public enum SearchMode {
        FAST, STANDARD, EXHAUSTIVE
    }

    private MCES() {
    }
}
