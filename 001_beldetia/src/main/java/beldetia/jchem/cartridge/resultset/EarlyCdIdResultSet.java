/*
 * Streams hits from a scan block by block, turning each block into a CdIdResultSet that yields
 * row-id cursors. The constructor picks the scan source. For a SearchInfo it is an RMI JchemSearch
 * when the options contain "transport:rmi", and the SRMI client otherwise. Eval terms and
 * user-defined functions use the EvalTableScanner with a block size of 100, and the perfect-search
 * path uses a local LocalPerfectSearchResult. getNrRemainingRowids pulls the next block through
 * getNextHits once the current one is drained. A null block ends the stream: cleanup then disposes
 * the scan, first mapping usrOpId to the scan's search id when usrOpId is set.
 */
package beldetia.jchem.cartridge.resultset;

import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.jcservcli.JchemSearchResultSRmiCli;
import beldetia.jchem.cartridge.jcservcli.LocalPerfectSearchResult;
import beldetia.jchem.cartridge.rmi.EvalTableScanner;
import beldetia.jchem.cartridge.rmi.JchemSearch;
import beldetia.jchem.cartridge.rmi.KilledTaskException;
import beldetia.jchem.cartridge.rmi.TableScan;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.EvalChemTermInfo;
import beldetia.jchem.cartridge.tunnel.TableOpInfo;
import beldetia.jchem.cartridge.tunnel.TableScanInfo;
import beldetia.jchem.cartridge.tunnel.UserDefFuncInfo;
import beldetia.jchem.cartridge.tunnel.search.SearchInfo;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.rmi.NoSuchObjectException;
import java.sql.ResultSet;

public class EarlyCdIdResultSet implements JCCartResultSet {
	
	public static final JCartLogger logger =
        JCartLogger.getLogger(EarlyCdIdResultSet.class);
    
    /**
     * Passed only to the two EvalTableScanner.scan calls.
     */
    public static final int EARLY_CDID_BLOCK_SIZE = 100;
    
    /**
     * Kept so every block's CdIdResultSet gets the index table name and the JChem-table check.
     */
    private TableOpInfo tableOpInfo;

	// --- Fringe object members ---
	private long termTime;
    /**
     * Set to null by cleanup, which getNrRemainingRowids then treats as an exhausted stream.
     */
    private TableScan tableScanResult;
    
    // --- Dynamic object members. --- 
    private CdIdResultSet cdIdResultSet;
    /**
     * Only the SearchInfo constructor sets this. For the other sources it stays null and no
     * search-id mapping is made.
     */
    private String usrOpId;
    
    // --- Constructors ---
    
    public EarlyCdIdResultSet(SearchInfo searchInfo, long termTime,
            String usrOpId) throws Exception {
    	this.tableOpInfo = searchInfo;
    	this.termTime = termTime;
        String searchOptions = searchInfo.getOptions();
        // The option is matched as a substring anywhere in the text. Null options choose SRMI.
        if (searchOptions != null && searchOptions.indexOf("transport:rmi") > -1) {
            if (logger.isDebugEnabled()) {
                logger.debug("Using RMI for transport.");
            }//if
            // ----------------------------------------------------
            // --- Tunnel operator search using Java RMI calls. ---
            // ----------------------------------------------------
            JchemSearch remoteJcSearch = (JchemSearch)RmiDirectory.instance().
                getServer("JchemSearchServer");
            // The remote search runs inside the constructor, so a failure here means no object is
            // created.
            tableScanResult = remoteJcSearch.search(searchInfo);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Using SRMI for transport.");
            }//if
            // -----------------------------------------------------
            // --- Tunnel operator search using SRMI proxy calls. --- 
            // -----------------------------------------------------
            tableScanResult = new JchemSearchResultSRmiCli(searchInfo);
        }//if
        this.usrOpId = usrOpId;
        init();
    }

    public EarlyCdIdResultSet(EvalChemTermInfo evalChemTermInfo,
            long termTime) throws Exception {
    	this.tableOpInfo = evalChemTermInfo;
    	this.termTime = termTime;
        EvalTableScanner evalScanner = (EvalTableScanner) RmiDirectory.
            instance().getServer("EvalTableScanner");
        // The scan is started at construction. Blocks are pulled later through getNextHits.
        this.tableScanResult = evalScanner.scan(evalChemTermInfo, EARLY_CDID_BLOCK_SIZE);
		init();
    }
    
	public EarlyCdIdResultSet(UserDefFuncInfo userDefFuncInfo,
			long termTime) throws Exception {
    	this.tableOpInfo = userDefFuncInfo;
		this.termTime = termTime;
        EvalTableScanner evalScanner = (EvalTableScanner) RmiDirectory.
            instance().getServer("EvalTableScanner");
        this.tableScanResult = evalScanner.scan(userDefFuncInfo, EARLY_CDID_BLOCK_SIZE);
        init();
	}

    public EarlyCdIdResultSet(TableScanInfo perfectSearchInfo,
    		String queryStructure, String querySmiles, int maxHitCount,
    		String generTautomer, long termTime, int cdHashCode) throws Exception {
    	this.tableOpInfo = perfectSearchInfo;
    	this.termTime = termTime;
        // The index descriptor is read through the current stored-procedure session from the index
        // and base table names in the scan info.
        JCartIndexDescriptor idxDescriptor = JCartIndexDescriptor.get(
            JavaStoredProcSession.instance(),
            perfectSearchInfo.getIndexSchemaName(), perfectSearchInfo.getIndexName(),
            perfectSearchInfo.getIndexPartition(), perfectSearchInfo.getBaseSchemaName(),
            perfectSearchInfo.getBaseTableName(), perfectSearchInfo.getIndexedColumn());
        tableScanResult = new LocalPerfectSearchResult(idxDescriptor,
            queryStructure, querySmiles, maxHitCount, generTautomer,
            perfectSearchInfo.getOptions(), cdHashCode);
        init();
    }
    
    private void init() throws Exception {
    }
    
    private CdIdResultSet createCdIdResultSet(int[] hits, long termTime)
    		throws Exception {
    	return CdIdResultSet.createCdIdResultSet(tableOpInfo, hits, termTime);
    }
    
    // --- All methods in JCCartResultSet. ---
    
    /**
     * @return number of remaining rows
     * @throws Exception 
     */
    public int getNrRemainingRowids() throws Exception {
    	
        // A null scan means cleanup has already run, so nothing remains.
        if (tableScanResult == null) {
        	if (logger.isDebugEnabled()) {
        		logger.debug("getNrRemainingRowids(): tableScanResult = null: no more results");
        	}
        	return 0;
        }
        
        int nrRemainingRowids = 0;
        // The first call has no block yet and must fetch one. A zero result then ends the call at
        // once.
        if (cdIdResultSet == null) {
            nrRemainingRowids = fetchNextHits();
            if (nrRemainingRowids == 0) {
                return 0;
            }
        } else {
            nrRemainingRowids = cdIdResultSet.getNrRemainingRowids();
        }
        if (logger.isDebugEnabled()) {
        	logger.debug("getNrRemainingRowids(): cdIdResultSet.getNrRemainingRowids()=" +
        	    nrRemainingRowids);
        }
        // The current block is drained or its deadline has passed, so one further block is
        // fetched. Its count is returned even when it is zero.
        if (nrRemainingRowids == 0) {
            nrRemainingRowids = fetchNextHits();
        }
    	return nrRemainingRowids;
    }

    /**
     * 
     * @return number of fetched rows
     * @throws Exception
     */
    private int fetchNextHits() throws Exception {
        // A null block signals the end of the scan. cleanup disposes the scan, and 0 is returned.
        int[] result = tableScanResult.getNextHits();
        if (result == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("getNrRemainingRowids(): tableScanResult..getNextHits() returns null: no more results.");
            }//if
            cleanup();
            return 0;
        }
        if (logger.isDebugEnabled()) {
        	logger.debug("getNrRemainingRowids(): tableScanResult..getNextHits() returns " +
                result.length + " hit(s).");
        }

        // Replaces the previous block's result set. Its windows have all been handed out by the
        // time a new block is fetched.
        cdIdResultSet = createCdIdResultSet(result, termTime);

        return cdIdResultSet.getNrRemainingRowids();
    }
    
    public void cleanup() throws Exception {
        if (tableScanResult != null) {
            try {
                // Map search session id to usrOpId
                if (usrOpId != null) {
                    // The search id is read before dispose, while the scan object is still live.
                    SearchExInfoSupport.instance.map(usrOpId,
                            tableScanResult.getSearchId());
                }
                tableScanResult.dispose();
            } catch (NoSuchObjectException nsoe) {
                // An RMI NoSuchObjectException means the remote scan object is gone, so it is
                // reported as a killed task. The finally block still nulls the scan, so a second
                // cleanup does nothing.
                throw new KilledTaskException("Task has been killed");
            } finally {
                tableScanResult = null;
            }
        }
    }

    public ResultSet getRowids(int count) throws Exception {
    	// This loads a non-empty block if one exists. Each call returns rows from that block only,
    	// at most min(count, rows left in the block, 300).
    	int nrRemainingRowids = getNrRemainingRowids();
    	
    	if (nrRemainingRowids == 0) {
    		throw new IllegalStateException(
    			"getRowids called on empty result set");
    	}
    	
    	return cdIdResultSet.getRowids(count);
    }
}
