package beldetia.jchem.db;

import beldetia.common.util.IntVector;
import beldetia.enumeration.SearchEnumerator;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.jchem.db.cdmarkush.CDMarkushHandlerCache;
import beldetia.jchem.db.status.incidentsets.JCSIncidents;
import beldetia.license.Licensable;
import beldetia.reaction.Standardizer;
import beldetia.sss.SearchConstants;
import beldetia.sss.screen.handler.ScreenHandlerBytes;
import beldetia.sss.screen.handler.UnsupportedMoleculeException;
import beldetia.sss.screen.options.DefaultScreenOptions;
import beldetia.sss.screen.options.ScreenOptions;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.options.HaltOnErrorOption;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.BlockingIntArrayQueue;
import beldetia.util.ErrorHandler;
import beldetia.util.MolHandler;
import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.ServiceConfigurationError;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JChemSearch extends ErrorHandler implements Serializable, SearchConstants, TableTypeConstants, Licensable {

    private final JCSIncidents incidents;

    private static final Log log = LogFactory.getLog(JChemSearch.class);

    int[] fingerprintInInts;
    int[] fingerprintNoRings;
    int order = 2;
    boolean emptyQuery = true;
    JChemCache sCache = null;

    ScreenedHandler screenedHandler;

    volatile boolean stopped = true;
    IntVector resultVector = null;
    IntVector finalResultVector = null;
    IntVector beforeEnumScreenedVector;
    private final BlockingIntArrayQueue progressiveReturnArray = new BlockingIntArrayQueue();
    Monitor screenMonitor = new Monitor();

    private boolean queryInitialized = false;

    private IntVector filterVector = null;

    private final JChemSearchOptions searchOptions = new JChemSearchOptions(2);
    private IntVector nonHits = null;

    private Standardizer[] standardizer;

    private int enumeratedFeatures;

    // the index of the enumerated query, (only used for logging purposes)
    private int enumCount;

    // the query molecule of the current search
    private Molecule queryMol;

    private String structureTable; // name of the table being searched

    // The type of the structure table that is being searched
    private int tableType;
    // The absence of tautomer duplication control does not allow
    // tautomer duplicate search on this table.
    private boolean tautomerDuplicateSearchTable;
    private boolean markushTable = false;

    private boolean firstEnumeratedStructure;
    private int runMode;
    private boolean stopRecorded;

    private void enumeratedSearch() throws SQLException, IOException, DatabaseSearchException {
        SearchEnumerator enumerator = new SearchEnumerator(enumeratedFeatures, queryMol);
        setStoringNonEnumIfNeeded(enumerator);
        enumerator.setMarkushSearch(markushTable);

        ArrayList<Molecule> enumerates = new ArrayList<Molecule>();
        while (enumerator.hasMoreElements()) {
            Molecule enumerate = enumerator.nextElement();
            try {
                // Every enumerate is standardized before doBeforeEnumScreening, so the intersected
                // fingerprints and descriptors come from the standardized forms that searchCore
                // searches.
                standardizeQuery(enumerate);
            } catch (SearchException e) { // standardizer throws a checked exception
                throw new DatabaseSearchException(e);
            }
            removeQueryBonds(enumerate);
            enumerates.add(enumerate);
        }
        doBeforeEnumScreening(enumerates);

        firstEnumeratedStructure = true;
        enumCount = 0;

        for (Molecule enumQuery : enumerates) {
            enumCount++;
            if (log.isDebugEnabled()) {
                log.debug(enumCount + ". enumerated query in JChemSearch: " + exportToCxsmarts(enumQuery));
            }
            queryMol = enumQuery;
            // Cleared for every enumerate, so the new queryMol is not taken as already
            // initialized.
            queryInitialized = false;

            searchCore(); // main search procedure, called once for each enumerated query

            if (log.isDebugEnabled()) {
                log.debug("Screened count: " + screenedHandler.getLatestScreenedCount());
            }
            // Hits of each enumerated query are accumulated, and sorting after every merge keeps
            // finalResultVector ascending; finalResultVector must be non-null here.
            finalResultVector.addAll(resultVector);
            finalResultVector.sort();
        }
    }

    // Screens the target structures once before the enumerated searches, using the
    // intersection of the fingerprints and 2D-descriptors of all enumerated queries.
    private void doBeforeEnumScreening(ArrayList<Molecule> enumerates) {
        // With fewer than four enumerated queries no pre-screening is done, and
        // beforeEnumScreenedVector keeps whatever value it already had.
        if (enumerates.size() < 4) {
            // the intersect screening is applied only for at least four enumerated queries
            return;
        }
        int searchType = searchOptions.getSearchType();
        if (searchType != 2 && searchType != 4 && searchType != 7) {
            return;
        }

        if (sCache != null) {
            screenMonitor.start();
            // Intersect the fingerprints of all the enumerated queries
            int[][] fpIntersection = getFingerprintIntersection(enumerates);
            // Intersect the 2D-descriptors of all the enumerated queries
            byte[] queryDescr = getDescriptorIntersection(enumerates);
            // nonHits is created only when a match count of zero counts as a hit; otherwise null
            // is passed.
            if (searchOptions.getMatchCountOptions() != null && searchOptions.getMatchCountOptions().isMatchCountIncludesZero()) {
                nonHits = new IntVector();
            }
            // Without a filter every cached index is screened; otherwise only the filtered indices
            // are screened.
            if (filterVector == null) {
                beforeEnumScreenedVector = sCache.getBeforeEnumScreened(fpIntersection[1], fpIntersection[0], queryDescr, searchOptions, sCache.getAllIndices(), true, nonHits);
            } else {
                beforeEnumScreenedVector = sCache.getBeforeEnumScreened(fpIntersection[1], fpIntersection[0], queryDescr, searchOptions, filterVector, false, nonHits);
            }
            screenMonitor.stop();
        }
    }

    private byte[] getDescriptorIntersection(ArrayList<Molecule> enumerates){
        byte[] queryDescr = null;
        ScreenHandlerBytes shb = null;
        if (sCache.getScreenHandler() != null) {
            shb = sCache.getScreenHandler().getBytesHandler();
        }
        if (shb != null) {

            try {
                ScreenOptions screenOptions = new DefaultScreenOptions(searchOptions);
                queryDescr = shb.generateQueryDescriptor(enumerates.get(0), screenOptions);
                int n=enumerates.size();
				// The return value of intersect is ignored, so the intersection is accumulated in
				// queryDescr; with a single enumerated query the first descriptor is used as it
				// is.
				for (int i =1 ; i < n; i++) {
                    shb.intersect(queryDescr, shb.generateQueryDescriptor(enumerates.get(i), screenOptions));
                }
            } catch (UnsupportedMoleculeException e) {
                // ignore exception; continue without a query descriptor
                queryDescr = null;
                if (log.isDebugEnabled()) {
                    log.debug("Unsupported query molecule", e);
                }
            } catch(Exception e) {
                // continue without a query descriptor
                queryDescr = null;
                if (log.isWarnEnabled()) {
                    log.warn("Unexpected error during query descriptor creation", e);
                }
            }
        }
        return queryDescr;
    }

    // Returns the bitwise intersection of the fingerprints of all enumerated queries:
    // index 0 from fingerprintNoRings, index 1 from fingerprintInInts
    private int[][] getFingerprintIntersection(ArrayList<Molecule> enumerates) {
        // Only bits set in every enumerated query survive the AND, for example 0b1101 & 0b0111 =
        // 0b0101, so screening with the result rejects only targets that every enumerated query
        // would reject.
        int[][] fpIntersection = new int[2][];
        boolean first = true;
        for (Molecule enumQuery : enumerates) {
            getFingerprint(enumQuery);
            if (first) {
                first = false;
                // Row 0 holds the no-ring fingerprint and row 1 the full one;
                // getBeforeEnumScreened receives them in the order row 1, then row 0.
                fpIntersection[0] = fingerprintNoRings;
                fpIntersection[1] = fingerprintInInts;
            } else { // not the first fingerprint
				// Both rows are walked with the length of row 0, so the two fingerprint arrays are
				// expected to have at least that length.
				for (int i = 0; i < fpIntersection[0].length; i++) {
                    fpIntersection[0][i] &= fingerprintNoRings[i];
                    fpIntersection[1][i] &= fingerprintInInts[i];
                }
            }
        }
        return fpIntersection;
    }



    /**
     * Used only for debug logging, so it never throws; on failure it returns the error text
     * followed by an MRV export attempt.
     */
    private String exportToCxsmarts(Molecule enumQuery) {
        try {
            return MolExporter.exportToFormat(enumQuery, "cxsmarts");
        } catch (IOException e) {
            return "Exception was thrown during cxsmarts conversion: " + e.getMessage()
                    + "\n"
                    + "Trying to export in mrv format.\n"
                    + exportToMrv(enumQuery);
        }
    }

    private String exportToMrv(Molecule enumQuery) {
        try {
            return MolExporter.exportToFormat(enumQuery, "mrv");
        } catch (IOException e) {
            return "WARNING:\nStructure cannot be exported to MRV format!\n" + e.getMessage();
        }
    }

    private void setStoringNonEnumIfNeeded(SearchEnumerator enumerator) {
        if (searchOptions.getVagueBondLevel() >= 2 &&
                searchOptions.getCheckSpHyb()) {
            // The original non-enumerated molecule is kept only when both the vague bond level is
            // at least 2 and sp hybridization is checked.
            enumerator.setOrigNeeded(true);
        }
    }

    // Standardizes the stored non-enumerated form of the query, if there is one
    private void standardizeNonEnum(Molecule mol) throws SearchException {
        if (mol.getPropertyObject("nonEnumeratedMol") != null) {
            Molecule nonEnum = (Molecule) mol.getPropertyObject("nonEnumeratedMol");
            if (standardizer[0] != null) {
                // The stored form is replaced by the standardizer's result, or aromatized in
                // place, so it is prepared the same way as the enumerated query.
                nonEnum = standardizer[0].standardize(nonEnum);
            } else {
                nonEnum.aromatize();
            }
            mol.setPropertyObject("nonEnumeratedMol", nonEnum);
        }
    }

    private void removeQueryBonds(Molecule query) {
        // Bonds are walked from the end because removeBond shifts later indices, and the rebuilt
        // bond is appended after the current index, so it is never visited again.
        for (int i = query.getBondCount() - 1; i >= 0; i--) {
            MolBond mb = query.getBond(i);
            String qs = mb.getQuerystr();
            if (qs != null && qs.equals("NONAROMATIC")) {
                // The rebuilt bond keeps the atoms and flags but drops the NONAROMATIC query
                // string.
                mb = new MolBond(mb.getAtom1(), mb.getAtom2(), mb.getFlags());
                query.removeBond(i);
                query.add(mb);
            }
        }
    }

    private void standardizeQuery(Molecule mol) throws SearchException {

        if (standardizer[0] != null) {
            // A query table searched by anything but type 5 is standardized with the target group,
            // so the query is prepared like the stored structures.
            if (tableType == 4 && searchOptions.getSearchType() != 5) {
                standardizer[0].setActiveGroup("target");
            } else {
                standardizer[0].setActiveGroup("query");
                // In the query group, explicit hydrogens are kept on the query.
                standardizer[0].setInactiveTasks("removeexplicith");
            }

            standardizer[0].standardize(mol);
        } else {
            mol.aromatize();
        }
        standardizeNonEnum(mol);
    }

    // Throws IllegalArgumentException if a search option is not allowed
    private void checkAllowedOptions() {
        int searchType = searchOptions.getSearchType();
        // Run mode 2 returns hits progressively, which requires no ordering, no similarity or
        // screening-only search, and no non-hits.
        if (runMode == 2) {
            if (searchType == 3) {
                throw new IllegalArgumentException("Progressive return of hits is not supported with similarity search.");
            }
            if (searchType == 1) {
                throw new IllegalArgumentException("Progressive return of hits is not supported with screening-only structure search.");
            }
            if (order != 0) {
                throw new IllegalArgumentException(
                        "Progressive return of hits is supported only with the NO_ORDERING ordering type." +
                                " Current orderType=" + order
                );
            }
            if (searchOptions.isReturnsNonHits()) {
                throw new IllegalArgumentException("Progressive return of hits does not currently support returning non-hits");
            }
        }

        // Querying queries
        if (tableType == 4 && !emptyQuery) {
            if (searchType == 3) {
                throw new IllegalArgumentException("SIMILARITY search is not allowed on query table: \"" + structureTable + "\"");
            }
            if (searchType == 2) {
                throw new IllegalArgumentException("SUBSTRUCTURE search is not allowed on query table: \"" + structureTable + "\"");
            }
            if (searchOptions.getTautomerSearch() == 1) {
                throw new IllegalArgumentException("Tautomer search is not allowed on query table: \"" + structureTable + "\"");
            }
        }
        // Querying markushes
        if (tableType == 3) {
            if (searchType == 6) {
                throw new IllegalArgumentException("SUPERSTRUCTURE search is not allowed on Markush table: \"" + structureTable + "\"");
            }
            if (searchType == 3) {
                throw new IllegalArgumentException("SIMILARITY search is not allowed on Markush table: \"" + structureTable + "\"");
            }
            if (searchOptions.getChemTermsFilter() != null) {
                throw new IllegalArgumentException("Chemical Terms filtering is not allowed on Markush table: \"" + structureTable + "\"");
            }
        }
        // Duplicate search with tautomer options on a table without
        // tautomer duplicate control
        if (!tautomerDuplicateSearchTable &&
                (searchOptions.getTautomerSearch() == 1 || searchOptions.isTautomerDuplicateFiltering()) &&
                searchType == 5) {
            throw new IllegalArgumentException("Tables created without tautomer duplicate filtering (\"" + structureTable + "\")" +
                    " do not support duplicate search with --tautomer or " +
                    "--tdf option. " +
                    "Please change your table settings to using tautomer filtering" +
                    "(eg. using jcman GUI:  File -> Table options -> " +
                    "'Duplicate search uses tautomers') " +
                    "and recalculate your table for the most accurate " +
                    "tautomer duplication control."
            );
        }
    }

    public boolean hasMoreHits() throws InterruptedException {
        // stopRecorded makes the "all hits known" message appear only once.
        if(log.isDebugEnabled() && stopped && !stopRecorded) {
            log.debug("ABASThreads stopped; all hits known.");
            stopRecorded = true;
        }
        return progressiveReturnArray.hasMoreHits();
    }

    public int getNextHit() throws InterruptedException {
        return progressiveReturnArray.getNextHit();
    }

    public int[] getAvailableNewHits(int arraySize) throws InterruptedException, DatabaseSearchException {
        return progressiveReturnArray.getAvailableNewHits(arraySize);
    }

    public void waitUntilSearchComplete() throws InterruptedException {
        progressiveReturnArray.waitUntilSearchComplete();
    }


    /**
     * Shared by all instances, hence the synchronized cache.
     */
    private static CDMarkushHandlerCache markushHandlerCache =
        new CDMarkushHandlerCache(
            CDMarkushHandlerCache.ThreadSafety.SYNCHRONIZED,
            CDMarkushHandlerCache.CacheBehavior.CACHEFIRST
        );

    private static Molecule getMolecule(byte[] source, boolean isMarkush) 
    	throws MolFormatException, ServiceConfigurationError 
    {
        if (isMarkush) {
            try {
                return
                    markushHandlerCache
                        .parseWithCompatibleHandler(source)
                        .getMarkush();
            } catch (IllegalArgumentException e) {
                throw new MolFormatException("Could not read markush from byte array.", e);
            }
        }
        try {
            return (new MolHandler(source)).getMolecule();
        } catch (IOException e) {
            throw new MolFormatException("Could not read molecule from byte array.", e);
        }
    }

    private void handleUnexpectedError(Exception e) throws Exception {
        // The incident is reported before any rethrow, so it is recorded even when the search
        // halts.
        incidents.getUnexpectedExceptionIncident().report(e);
        // Throw if halting is requested; by default only non-Markush searches halt
        if (searchOptions.getHaltOnError() == HaltOnErrorOption.YES ||
                (searchOptions.getHaltOnError() == HaltOnErrorOption.DEFAULT && !markushTable)) {
            throw e;
        }
    }

    private void handleQTCError(String message, Exception e, int hitId, int candidateId) throws Exception {
        if (log.isErrorEnabled()) {
            log.error(message);
            log.error(e);
        }
        incidents.getQTCErrorIncident().report(message, e, hitId, candidateId);
        // Throw if halting is requested; by default only non-Markush searches halt
        if (searchOptions.getHaltOnError() == HaltOnErrorOption.YES ||
                (searchOptions.getHaltOnError() == HaltOnErrorOption.DEFAULT && !markushTable)) {
            throw e;
        }
    }

    private void handleStructureLoadingError(int candidateId, Exception e) throws Exception {
        incidents.getStructureLoadErrorIncident().report(candidateId, e);
        // For Markushes, errors are not thrown by default.
        if (searchOptions.getHaltOnError() == HaltOnErrorOption.YES ||
                (searchOptions.getHaltOnError() == HaltOnErrorOption.DEFAULT && !markushTable)) {
            throw e;
        }
    }
    
    
}
