/*
 * Builds a QueryHandler for one cartridge search request described by a SearchInfo. create() first
 * checks the license and turns the request's option string into JChemSearchOptions. It then
 * configures a JChemSearch against the structure or index table and parses the query into
 * molecules, or into fingerprint arrays for fingerprint indexes. Each query set is wrapped in a
 * single- or multi-query handler. When the request is profiled, arrival time and query details are
 * written into the shared search profile along the way. createSearchOptions is the only place the
 * cxOptions field is assigned, so the private helpers that read that field depend on it having run
 * first; create() calls it before any of them.
 */
package beldetia.jchem.cartridge.servlets.search;

import beldetia.descriptors.InHouseDefaultParser;
import beldetia.formats.MolImporter;
import beldetia.jchem.cartridge.Indexing;
import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.profiling.ComputeSearchProfile;
import beldetia.jchem.cartridge.rmi.IllegalOptionException;
import beldetia.jchem.cartridge.rmi.impl.JCartProfilerImpl;
import beldetia.jchem.cartridge.rmi.impl.scanresult.TableScanBaseImpl;
import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.tunnel.TableScanInfo;
import beldetia.jchem.cartridge.tunnel.search.DissimilaritySearchInfo;
import beldetia.jchem.cartridge.tunnel.search.PredicateInfo;
import beldetia.jchem.cartridge.tunnel.search.SearchInfo;
import beldetia.jchem.cartridge.util.CardinalPredicat;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.MDTableHandler;
import beldetia.jchem.db.status.IncidentsObserver;
import beldetia.jchem.db.status.observers.JCSObserver;
import beldetia.jchem.interop.JChemSearchOptionsAdapter;
import beldetia.license.LicenseHandler;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.SearchOptions;
import beldetia.sss.search.options.MarkushScreeningType;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.jchem.cartridge.oresident.util.CxOptions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementing SearchConstants lets the search-type constants such as SUBSTRUCTURE, DUPLICATE,
 * SIMILARITY and NO_ABAS be used here without qualification.
 */
public class QueryHandlerFactory implements SearchConstants {
    private static Logger logger = Logger.getLogger(QueryHandlerFactory.class.getName());

    /* search info */
    private SearchInfo searchInfo;
    private PredicateInfo predicateInfo;

    /* Search options. */
    private CxOptions cxOptions;

    /**
     * @param searchInfo
     */
    public QueryHandlerFactory(SearchInfo searchInfo) {
        // The FINER guard keeps the searchInfo string from being built unless that level is
        // enabled.
        this.searchInfo = searchInfo;
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("searchInfo=" + searchInfo);
        }
    }

    /**
     * Runs the full setup in a fixed order: license check, option parsing, searcher configuration,
     * then query parsing. Bad options surface as IllegalOptionException and a missing license as
     * RuntimeException. The result chunk size is computed only after createSearchOptions, because
     * it reads cxOptions.
     */
    public QueryHandler create() throws Exception {
        // update profile with arrived from Oracle date
        //
        if (JCartProfilerImpl.isProfiling(searchInfo)) {
            // Stamps the profile with the moment the request arrived here, in milliseconds since
            // the epoch.
            ComputeSearchProfile sp = JCartProfilerImpl.getSearchProfileLocal(searchInfo.getProfileId()).computeSearchProfile;
            sp.receivedFromOracle = System.currentTimeMillis();
        }
        // check the licence
        //
        checkLicense(searchInfo);

        // Create the search options from the incoming JC options.

        JChemSearchOptions searchOptions = createSearchOptions();
        // update profile with query optionsand query parameters
        //
        if (JCartProfilerImpl.isProfiling(searchInfo)) {
            // For the "generic" operator the raw option string is recorded as the query
            // parameters. Otherwise the predicate text is recorded, and the field is left unset
            // when there is no predicate.
            ComputeSearchProfile sp = JCartProfilerImpl.getSearchProfileLocal(searchInfo.getProfileId()).computeSearchProfile;
            sp.tableName = searchInfo.getTableQName();
            sp.opType = searchInfo.getJccOperator();
            sp.queryStructure = searchInfo.getQuery();
            if (sp.opType.equals("generic")) {
                sp.queryParams = searchInfo.getOptions();
            } else {
                if (searchInfo.getPredicateInfo() != null) {
                    sp.queryParams = searchInfo.getPredicateInfo().toString();
                }
            }
        }
        // Create JChemSearch and initialize.

        JChemSearch jcSearch = null;
        // The same observer is given to the searcher and to the DeferredErrorHandler, so incidents
        // reported during the search can be reported later against this session and scan.
        JCSObserver observer = JChemSearch.createJCSObserver();

        // For JChem tables the searcher reads structures straight from the named table. Otherwise
        // it is given the base table and indexed column, and it reads structures from the index
        // table.
        if (searchInfo.isJchemTable()) {
            jcSearch = new JChemSearch((IncidentsObserver) observer);
            jcSearch.setStructureTable(searchInfo.getTableQName());
        } else {
            jcSearch = new JChemSearch(searchInfo.getTableQName(),
                        searchInfo.getIndexedColumn(),
                        (IncidentsObserver) observer);
            jcSearch.setStructureTable(searchInfo.getIndexTableQName()); 
        }

        // The thread count is derived from the request together with the configured per-call
        // thread limit.
        int threadCount = TableScanBaseImpl.getThreadCount(searchInfo, JccConfig.getInstance().getJcSearchThreadsPerCall());
        jcSearch.setNumberOfProcessingThreads(threadCount);
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Searcher thread count set: " + threadCount);
        }

        // As a side effect this may switch jcSearch to unordered, asynchronous progressive mode. A
        // returned Integer.MAX_VALUE means results are delivered in one piece.
        int resultChunkSize = getResultChunkSize(searchOptions, jcSearch);
        jcSearch.setSearchOptions(searchOptions);

        return setQueries(searchInfo, resultChunkSize, jcSearch,
            new DeferredErrorHandler(searchInfo.getSessionInfo().getSessionId(),
            searchInfo.getScanId(), observer));

    }

    /**
     * @return
     * @throws Exception
     */
    public JChemSearchOptions createSearchOptions() throws Exception {
        try {
            // Parsed once and kept in a field for the later helpers. setScreenConfig also removes
            // the screenConfig entry from this object.
            cxOptions = new CxOptions(searchInfo.getOptions());

             // Any value for queryType is rejected; the IllegalArgumentException is turned into
             // IllegalOptionException by the catch below.
             char[] carr = cxOptions.getValue("queryType");

            if (carr != null) {
                throw new IllegalArgumentException("Invalid option: queryType");
            }

            JChemSearchOptions searchOptions;

            // Three cases follow. A DissimilaritySearchInfo request becomes a similarity search. A
            // non-generic operator gets its type from getSearchType. A generic JC_COMPARE request
            // takes everything, including the search type, from the option string itself.
            boolean jcSimilarity = searchInfo instanceof DissimilaritySearchInfo;

            if (jcSimilarity) {
                searchOptions = new JChemSearchOptionsAdapter(SIMILARITY); // similarity
                searchOptions.setOptions(searchInfo.getOptions());
            } else if (!isGenericSearch(searchInfo)) {
                searchOptions = new JChemSearchOptionsAdapter(getSearchType(searchInfo));
                searchOptions.setOptions(searchInfo.getOptions());
            } else { // argument min/maxresult are overwritten by values based on constraint
                searchOptions = new JChemSearchOptionsAdapter(searchInfo.getOptions());
            }

            // descriptor screening config
            setScreenConfig(searchInfo, searchOptions);

            // pass the number of hits as msct or treshold
            if (jcSimilarity) {
                setSimilarityProperties((DissimilaritySearchInfo) searchInfo,
                        searchOptions);
            } else {
                // Non-similarity operators carry an integer-valued predicate. JC_MATCHCOUNT turns
                // it into match-count options; every other operator uses it only to decide whether
                // non-hits are returned.
                IntegerValuedPredicate ivPredicate =
                        new IntegerValuedPredicate(searchInfo.getPredicateInfo());

                if (searchInfo.getJccOperator().equals("JC_MATCHCOUNT")) {
                    searchOptions.setMatchCountOptions(
                            ivPredicate.getMatchCountOptions());
                } else {
                    searchOptions.setReturnsNonHits(ivPredicate.getReturnNonHits());
                }
            }
            // Rewrites the filter query so it selects index rows when the table is not a JChem
            // table.
            setFilterQuery(searchInfo, cxOptions, searchOptions);

            // require commit in order to get results
            checkRequireCommt(cxOptions, searchOptions); 

            this.setMarkushScreening(searchOptions);

            debug(searchOptions);

            return searchOptions;
        } catch (IllegalArgumentException iae) {
            throw new IllegalOptionException("Invalid search option: " + iae.getMessage());
        }
    }

    /**
     * Sets two flags. Each takes its default from JccConfig, which falls back to true, and a
     * request option overrides it. For example, with markush.screening.enabled=false configured
     * and no markushScreening option, Markush screening is off.
     */
    private void setMarkushScreening(JChemSearchOptions searchOptions) throws IOException {
        boolean configuredDefault = JccConfig.getInstance().getBoolean("markush.screening.enabled", true);
        boolean on = cxOptions.getBoolValue("markushScreening", configuredDefault);
        searchOptions.setMarkushScreeningEnabled(on);
        configuredDefault = JccConfig.getInstance().getBoolean("markush.fp.screening.enabled", true);
        on = cxOptions.getBoolValue("markushFPScreening", configuredDefault);
        searchOptions.setMarkushScreeningType(MarkushScreeningType.FINGERPRINT, on);
    }

    /**
     * @param jcso
     */
    private void debug(JChemSearchOptions jcso) {
        // Each option is wrapped in brackets, so a list of two entries logs as "[first][second]".
        if (logger.isLoggable(Level.FINE)) {
            StringBuffer sb = new StringBuffer();
            List l = jcso.toList();

            for (Object o : l) {
                sb.append("[").append(o).append("]");
            }

            logger.fine(sb.toString());
        }

    }

    /**
     * @param searchInfo
     * @return
     */
    private int getSearchType(SearchInfo searchInfo) {
        // Matching is by prefix, so any operator beginning with JC_CONTAINS or JC_MATCHCOUNT is a
        // substructure search and JC_EQUALS is a duplicate search. JC_COMPARE operators keep the
        // substructure default. Any other operator that is not a similarity request raises
        // UnsupportedOperationException.
        int searchType = SUBSTRUCTURE; // Substructure
        String jccOperator = searchInfo.getJccOperator();
        if (jccOperator.startsWith("JC_CONTAINS") ||
                jccOperator.startsWith("JC_MATCHCOUNT")) {
            searchType = SUBSTRUCTURE;// Substructure
        } else if (jccOperator.startsWith("JC_EQUALS")) {
            searchType = DUPLICATE;// equals
        } else {
            if (isGenericSearch(searchInfo)) { // generic -> stays Substructure
            } else if (searchInfo instanceof DissimilaritySearchInfo) { // similarity

                searchType = SIMILARITY; // similarity
            } else {
                throw new UnsupportedOperationException("Operation '" +
                        jccOperator + "' is not supported.");
            }
        }

        return searchType;

    }

    /**
     * <p> returns if it is a generic search</p>
     * @param searchInfo search options.
     * @return <tt>true</tt> if it is a generic search <tt>false</tt> otherwise.
     */
    private boolean isGenericSearch(SearchInfo searchInfo) {
        // A prefix test, so every operator starting with JC_COMPARE counts as generic.
        return searchInfo.getJccOperator().startsWith("JC_COMPARE");
    }

    /**
     * @param searchInfo
     * @param searchOptions
     * @throws Exception
     */
    private void setScreenConfig(TableScanInfo searchInfo, JChemSearchOptions searchOptions)
            throws Exception {
        // A screenConfig option is only accepted together with descriptorName. A value starting
        // with "select " (case-insensitive, trailing space included) is run as SQL that yields the
        // configuration text. Any other value is looked up as a configuration name stored for that
        // descriptor in the index metadata.
        String descriptorName = cxOptions.getStringValue("descriptorName");
        String screenConfigOpt = cxOptions.getStringValue("screenConfig");

        if (screenConfigOpt != null) {
            if (descriptorName == null) {
                throw new IllegalArgumentException("No screen config name accepted " +
                        "without a descriptor name");
            }

            //important: screenConfig option does not understood by JChem's core search.
            //It has to be removed.
            cxOptions.removeOption("screenConfig");

            // The connection opened here is used only for this lookup and is closed in the finally
            // block whether or not the lookup succeeds.
            ConnectionHandler conh = JCartConnectionManager.getInstance().createConnectionHandler(
                        searchInfo.getSessionInfo(), searchInfo.getJcpropTableName(), true);

            try {
                String screenConfig = null;
                if (screenConfigOpt.toLowerCase().startsWith("select ")) {
                    screenConfig = JFunctions.getStringResult(
                            conh.getConnection(), screenConfigOpt);
                } else {
                    MDTableHandler mdTableHandler = new MDTableHandler(conh,
                                searchInfo.getIndexTableQName(), !searchInfo.isJchemTable());
                    screenConfig = mdTableHandler.getMDConfig(descriptorName,
                                screenConfigOpt);
                    // An unknown configuration name for the descriptor is reported as an invalid
                    // option.
                    if (screenConfig == null) {
                        throw new IllegalArgumentException("Screen configuration " +
                            "definition '" + screenConfigOpt + "' not found for '" +
                            descriptorName + "'");
                    }
                }
                searchOptions.setDescriptorConfig(screenConfig);
            } finally {
                conh.close();
            }
        }
    }

    /**
     * <p>wraps the filter query so that it selects cd_id values by rid for non-JChem tables</p>
     * @param cxOptions jchem search options
     */
    private void setFilterQuery(TableScanInfo searchInfo, CxOptions cxOptions,
            JChemSearchOptions searchOptions) {
        // The filter query comes from the parsed option string. For example, a filter q on a
        // non-JChem table becomes "SELECT cd_id FROM <index table> WHERE rid IN (q)". A null or
        // empty filter, or any filter on a JChem table, is left unchanged.
        String filterQuery = searchOptions.getFilterQuery();

        if (filterQuery != null && filterQuery.length() > 0 &&
                !searchInfo.isJchemTable()) {
            String stmt = "SELECT cd_id FROM " + searchInfo.getIndexTableQName() +
                " WHERE rid IN (" + filterQuery + ")";

            searchOptions.setFilterQuery(stmt);
        }
    }

    /**
     * @param cxOptions
     */
    private void checkRequireCommt(CxOptions cxOptions, JChemSearchOptions searchOptions) {
        // The mere presence of requireCommit, whatever its value, triggers the check, and any
        // search type other than DUPLICATE is rejected.
        if (cxOptions.getStringValue("requireCommit") != null) {
            if (searchOptions.getSearchType() != DUPLICATE) { // duplicate
                throw new IllegalArgumentException("The option \"requireCommit\" " +
                "currently only supported with DUPLICATE search");
            }
        }
    }

    /**
     * 
     * @param searchInfo
     */
    private void checkLicense(SearchInfo searchInfo) {
        // Passes when oldVsn equals the fixed marker or the license handler reports the product as
        // licensed; in every other case it throws.
        String errorMessage = "No valid license for JChem Cartridge";
        String oldVsn = searchInfo.getOldVsn();
        boolean olderVsn = oldVsn != null && oldVsn.equals("fs56OC");
        if (olderVsn || LicenseHandler.getInstance().isLicensed("JChem Cartridge")) {
            // here goes to verify if compatible with old versions, now everything ok
        } else {
            // it is the new version but the the license problem
            throw new RuntimeException(errorMessage);
        }
    }

    /**
     * @param searchOptions
     * @param jcSearch
     * @return
     */
    private int getResultChunkSize(JChemSearchOptions searchOptions,
            JChemSearch jcSearch) {
        // Progressive delivery is used only when the request asks for early results and the search
        // type is neither SIMILARITY nor NO_ABAS. In that case the searcher runs unordered and
        // asynchronously, and the chunk size comes from the earlyResults option, defaulting to
        // 100.
        int resultChunkSize = Integer.MAX_VALUE;//don't deliver results chunk-wise

        // Don't do incremental search for dissimilarity search and Single hit searches.
        if (searchInfo.isEarlyResults() &&
                searchOptions.getSearchType() != SIMILARITY &&
                searchOptions.getSearchType() != NO_ABAS) {
            jcSearch.setOrder(JChemSearch.NO_ORDERING);
            jcSearch.setRunMode(JChemSearch.RUN_MODE_ASYNCH_PROGRESSIVE);
            resultChunkSize = 100;
            resultChunkSize = getCustomResultChunkSize(cxOptions);
        }

        return resultChunkSize;
    }

    /**
     * @param jcOptions JChem options.
     * @return the result chunk size; parsed from the earlyResultsOption if given.
     */
    private int getCustomResultChunkSize(CxOptions jcOptions) {
        // For example, "250" gives 250, and "0" or "-5" keep the default of 100. A non-numeric
        // value such as "abc" raises IllegalArgumentException, which becomes an invalid-option
        // error.
        int resultChunkSize = 100;
        String resultChunkSizeStr = jcOptions.getStringValue("earlyResults");

        if (resultChunkSizeStr != null) {
            try {
                int tmp = Integer.parseInt(resultChunkSizeStr);

                if (tmp > 0) {
                    resultChunkSize = tmp;
                }
            } catch (NumberFormatException ne) {
                throw new IllegalArgumentException(
                    "Invalid block size for 'earlyResults': " +
                    resultChunkSizeStr);
            }
        }

        return resultChunkSize;
    }

    /**
     * @param jChemSearch
     * @param queryStructure
     * @return
     * @throws Exception
     */
    private Molecule[] extractQueryMols(JChemSearch jChemSearch, String queryStructure)
            throws Exception {
        Molecule[] queries = null;
        ArrayList<Molecule> l = new ArrayList<Molecule>();

        // Marshall query structures
        MolImporter molimp = null;
        // getBytes uses the platform default charset to encode the query text.
        ByteArrayInputStream bis = new ByteArrayInputStream(queryStructure.getBytes());

        try {
            molimp = new MolImporter(bis);
        } catch (IOException io) {
            throw new Exception("Error while unmarshalling query structure " +
                    queryStructure + ": " + io.getMessage(), io);
        }

        // The import mode depends on the options already set on jcSearch, so setSearchOptions must
        // run before this; create() does that before setQueries.
        molimp.setQueryMode(getImportQueryMode(jChemSearch.getSearchOptions()));

        // Reads molecules until read() returns null. An input with no molecules yields a
        // zero-length array.
        for (Molecule mol = molimp.read(); mol != null; mol = molimp.read()) {
            if (logger.isLoggable(Level.FINER)) {
                String structure = molimp.getGrabbedMoleculeString();
                logger.finer("query=" + structure);
            }

            l.add(mol);
        }

        queries = new Molecule[l.size()];
        l.toArray(queries);

        return queries;

    }

    /**
     * @param queryFingerprints
     * @return
     */
    private int[][] extractQueryFingerprints(String queryFingerprints) throws Exception {
        // Each line holds one fingerprint. StringTokenizer treats \r and \n as separate delimiters
        // and skips empty tokens, so CRLF, LF and blank lines all work; for example, "a\r\n\r\nb"
        // yields two arrays.
        ArrayList<int[]> l = new ArrayList<int[]>();
        String nl = "\r\n";
        StringTokenizer t = new StringTokenizer(queryFingerprints, nl);

        while (t.hasMoreTokens()) {
            l.add(InHouseDefaultParser.string2IntArray(t.nextToken()));
        }

        int[][] queryFpArray = new int[l.size()][];
        l.toArray(queryFpArray);

        return queryFpArray;
    }

    /**
     * @param so
     * @return
     */
    public boolean getImportQueryMode(SearchOptions so) {
        // Query mode is off for duplicate, similarity and superstructure searches and whenever
        // tautomer search is on; every other case imports in query mode.
        boolean importQueryMode = true;

        int searchType = so.getSearchType();

        if (searchType == DUPLICATE || searchType == SIMILARITY ||
                searchType == SUPERSTRUCTURE ||
                so.getTautomerSearch() == SearchOptions.TAUTOMER_SEARCH_ON) {
            importQueryMode = false;
        }

        return importQueryMode;
    }

    /**
     * @param info dissimilarity search informations
     * @param searchOptions jchem search optiions in jchem
     * @throws Exception iff exception is happened
     */
    private void setSimilarityProperties(DissimilaritySearchInfo info,
            JChemSearchOptions searchOptions) throws Exception {
        // The predicate gives start and stop bounds, and a NaN bound means that side is absent.
        // The bounds are read from the searchInfo field, which createSearchOptions passes in as
        // info.
        CardinalPredicat cp = new CardinalPredicat(searchInfo.getPredicateInfo());

        double start = cp.start;
        double stop = cp.stop;

        boolean isDissimilarity = info.getJccOperator().startsWith(
                "JC_DISSIMILARITY");

        // look start
        if (new Double(start).isNaN()) {
            searchOptions.setDissimilarityThreshold(
                getDissimilarityThreshold(isDissimilarity, stop));
            searchOptions.setDissimilarityThresholdExcluded(!cp.includeStop);
            searchOptions.setReturnsNonHits(!isDissimilarity);
        } else {
            // Having both bounds means an equality or a two-sided range, which is rejected.
            if (!new Double(stop).isNaN()) {
                throw new Exception("Equality " +
                        "(jc_tanimoto/jc_tversky(...) = x) and double " +
                        "conditions" +
                        " (jc_tanimoto/jc_tversky(...) < x " +
                        "AND jc_tanimoto/jc_tversky(...) > x) " +
                        "are currently not supported for (dis)similarity " +
                        "search");
            }
            // With only the start bound present, the exclusion flag follows includeStart. Non-hits
            // are returned only for dissimilarity operators, the reverse of the stop-bound case.
            searchOptions.setDissimilarityThreshold(
                getDissimilarityThreshold(isDissimilarity, start));
            searchOptions.setDissimilarityThresholdExcluded(!cp.includeStart);
            searchOptions.setReturnsNonHits(isDissimilarity);
        }
    }

    /**
     * gets the metric based on the options passed
     * @param cxOptions the cx.options
     * @return the requested metric or the default 'tanimoto'
     */
    private String getMetric(CxOptions cxOptions) {
        String metric = cxOptions.getStringValue("dissimilarityMetric");

        if (metric == null) {
            return "tanimoto";
        }

        return metric;
    }

    /**
     * @param isDissimilarity
     * @param stopStart
     * @return
     */
    private float getDissimilarityThreshold(boolean isDissimilarity,
            double stopStart) {
        // Dissimilarity values pass through unchanged; similarity values are converted as 1 -
        // value, so 0.7 becomes about 0.3 after the float cast.
        return (float) ((isDissimilarity)
         ? stopStart : 1.0 - stopStart);
    }

    /**
     * @param searchInfo
     * @param resultChunkSize
     * @param jcSearch
     * @param deferredErrorHandler
     * @return
     */
    private QueryHandler setQueries(SearchInfo searchInfo, int resultChunkSize,
            JChemSearch jcSearch, DeferredErrorHandler deferredErrorHandler)
            throws Exception {
        // The connection opened here is handed to the created handler. If anything fails while the
        // handler is being built, it is closed and the exception is rethrown.
        QueryHandler queryHandler = null;

        JCartConnectionManager cm = JCartConnectionManager.getInstance();
        ConnectionHandler ch = cm.createConnectionHandler(searchInfo.getSessionInfo(),
                    searchInfo.getJcpropTableName(), false);

        try {
        // For fingerprint indexes only similarity search is allowed, and the query text is parsed
        // as fingerprints rather than structures.
        if (searchInfo.getIndexSubType() == Indexing.IDX_SUBTYPE_FINGERPRINT) { // fingerprint index subtype
            if (jcSearch.getSearchOptions().getSearchType() != SIMILARITY) {
                throw new IllegalArgumentException(
                        "Only similarity search is supported with the fingerprint index subtype.");
            }

            int[][] queryFps = extractQueryFingerprints(searchInfo.getQuery());

            // Exactly one query uses SingleQueryHandler; zero or several queries use
            // MultiQueryHandler.
            if (queryFps.length == 1) {
                queryHandler = new SingleQueryHandler(ch, jcSearch,
                deferredErrorHandler, queryFps[0], resultChunkSize,
                        searchInfo.getProfileId());
            } else {
                queryHandler = new MultiQueryHandler(jcSearch, deferredErrorHandler,
                        queryFps, resultChunkSize, ch, searchInfo.getProfileId());
            }
        } else { // Normal mode: query molblock.
            Molecule[] queries = extractQueryMols(jcSearch,
                searchInfo.getQuery());

            // The same split applies to structure queries: one molecule uses a single handler, and
            // an empty or multi-molecule query uses a multi handler.
            if (queries.length == 1) {
                queryHandler = new SingleQueryHandler(ch, jcSearch, deferredErrorHandler,
                        queries[0], resultChunkSize, searchInfo.getProfileId());
            } else {
                queryHandler = new MultiQueryHandler(jcSearch, deferredErrorHandler,
                        queries, resultChunkSize, ch, searchInfo.getProfileId());
            }
        }
        } catch (Exception e) {
            ch.close();
            throw e;
        }
        return queryHandler;
    }

    /**
     * Prints each token of a sample CRLF-separated string to standard error, giving "0: aa" and
     * "1: bb". This shows that the empty token between \r and \n is skipped.
     */
    public static void main(String args[]) {
        String s = "aa\r\nbb\r\n";
        int idx = 0;
        StringTokenizer t = new StringTokenizer(s, "\r\n");

        while (t.hasMoreTokens()) {
            System.err.println((idx++) + ": " + t.nextToken());
        }
    }

}
