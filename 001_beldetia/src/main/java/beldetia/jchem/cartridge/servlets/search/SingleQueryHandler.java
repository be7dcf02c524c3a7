package beldetia.jchem.cartridge.servlets.search;

import beldetia.descriptors.InHouseDefaultParser;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.jchem.cartridge.profiling.ComputeSearchProfile;
import beldetia.jchem.cartridge.rmi.impl.JCartProfilerImpl;
import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.PropertyNotSetException;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A {@link QueryHandlerBase} subclass for handling a single <tt>JChemSearch</tt>.
 */
public class SingleQueryHandler extends QueryHandlerBase {
	
	private final static Logger logger = Logger.getLogger(SingleQueryHandler.class.getName());

    /**
     * Query molecule
     */
    private Molecule queryMol;

    /**
     * Query fingerprint
     */
    private int[] queryFp;

    /**
     * Tells whether the search results have already been served in non-progressive mode.
     */
    private boolean nonProgrModeResultServed;

    /**
     * Constructs the <tt>SingleQueryHandler</tt>
     *
     * @param connectionHandler The <tt>ConnectionHandler</tt> to use.
     * @param jcSearch The <tt>JChemSearch</tt> to run.
     * @param deferredErrorHandler The handler collecting deferred errors.
     * @param query The query to search.
     * @param desiredArraySize The desired size of the arrays returned by the <tt>JChemResultSet</tt>.
     * @param profilerId The id of the search profile in the destination <tt>ProfilerImpl</tt>,
     * null in case of non-profiling
     */
    public SingleQueryHandler(ConnectionHandler connectionHandler, JChemSearch jcSearch,
                              DeferredErrorHandler deferredErrorHandler,
                              Molecule query, int desiredArraySize, Long profilerId) {
        super(connectionHandler, jcSearch, deferredErrorHandler, desiredArraySize, profilerId);
        queryMol = query;
    }

    /**
     * Constructs the <tt>SingleQueryHandler</tt>
     *
     * @param connectionHandler The <tt>ConnectionHandler</tt> to use.
     * @param jcSearch The <tt>JChemSearch</tt> to run.
     * @param deferErrorHandler The handler collecting deferred errors.
     * @param queryFp The fp of the query to search.
     * @param desiredArraySize The desired size of the arrays returned by the <tt>JChemResultSet</tt>.
     * @param profilerId The id of the search profile in the destination <tt>ProfilerImpl</tt>,
     * null in case of non-profiling
     */
    public SingleQueryHandler(ConnectionHandler connectionHandler, JChemSearch jcSearch,
    		                  DeferredErrorHandler deferErrorHandler,
                              int[] queryFp, int desiredArraySize, Long profilerId) {
        super(connectionHandler, jcSearch, deferErrorHandler, desiredArraySize, profilerId);
        this.queryFp = queryFp;
    }

    /**
     * Executes the search
     * 
     * @throws beldetia.formats.MolFormatException
     * @throws DatabaseSearchException
     * @throws SQLException
     * @throws IOException
     * @throws PropertyNotSetException
     * @throws InterruptedException
     * @throws ExecutionException
     */
    @Override
    protected void execute() throws MolFormatException, DatabaseSearchException,
                                 SQLException, IOException, PropertyNotSetException, 
                                 InterruptedException, ExecutionException {
        try {
            runJChemSearch();
        } finally {
            try {
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("search has stopped");
                }
            } finally {
                // Runs whether runJChemSearch returned or threw. A status of 3 is left as it is,
                // and every other value becomes 2.
                if (status != ABORTED) {
                	status = COMPLETED;
                }
            }
        }
    }

    /**
     * Initializes and runs the JChemSearch.
     * 
     * @throws DatabaseSearchException
     * @throws SQLException
     * @throws IOException
     * @throws PropertyNotSetException
     * @throws InterruptedException
     * @throws ExecutionException
     */

    protected void runJChemSearch() throws DatabaseSearchException, SQLException, IOException, 
                             PropertyNotSetException, InterruptedException, 
                             ExecutionException {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("search for " + query() + " on behalf of " + connectionHandler.getLoginName() +
                                 " has started");
        }
        JCartConnectionManager.getInstance().setConnection(connectionHandler);
        try {
            /*
            Ensures that a committable connection is passed
            to the JChemSearch instance.
             */

            ConnectionHandler cmittableCh =
                    new ConnectionHandler(connectionHandler.getConnection(),
                                          connectionHandler.getPropertyTable(),
                                          true);
            // Only the search gets the committable handler. Commit, rollback and close below go
            // through the original handler, whose connection the committable one was built from.
            jcSearch.setConnectionHandler(cmittableCh);
            setQuery(jcSearch);
            setRuntimeProperties(jcSearch);
            jcSearch.run();
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("JChemSearch.run returned");
            }
            // Called before waiting for completion and again on each exit path below, so it is
            // reached whether the search succeeds or fails.
            unblockHitReturn();

            jcSearch.waitUntilSearchComplete();
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("JChemSearch.waitUntilSearchComplete returned");
            }
            // Deferred errors are cached under the query text before the search exception is
            // checked, so they are kept even when this method then throws.
            deferredErrorHandler.cacheErrors(query());

            // Profile fields are filled only when a profile id was given to the constructor.
            if (profileId != null) {
	            long endSearch = System.currentTimeMillis();
	            // The start is back-dated from now by the reported search time. For example, an
	            // end of 10000 and a search time of 250 give a start of 9750.
	            long startSearch = endSearch - jcSearch.getSearchTime();
	            ComputeSearchProfile sp =
	            	JCartProfilerImpl.getSearchProfileLocal(profileId).computeSearchProfile;
				sp.startSearch = startSearch;
				sp.endSearch = endSearch;
				sp.screeningTime = jcSearch.getScreeningTime();
				sp.screenedCount = jcSearch.getScreenedCount();
				sp.hitCount = jcSearch.getResults().length;
				JChemSearchOptions sop = jcSearch.getSearchOptions();
	            // search type 3: similarity search
	            if (sop.getSearchType() == SearchConstants.SIMILARITY) {
	                // Stored as a similarity bound. For example, a dissimilarity threshold of 0.2
	                // is recorded as " > 0.8".
	                float simThreshold = 1.0f - sop.getDissimilarityThreshold();
	                sp.queryParams = " > " + simThreshold;
	            }
            }
                        
            Throwable error = jcSearch.getException();
            // Throwing here lands in the catch below, so the connection is still committed and
            // closed before the error reaches the caller. An IllegalArgumentException keeps its
            // type; anything else is wrapped in a DatabaseSearchException.
            if (error != null) {
                if (error instanceof IllegalArgumentException) {
                    throw (IllegalArgumentException) error;
                } else {
                    throw new DatabaseSearchException(error);
                }
            }
        } catch (Throwable e) {
            try {
                unblockHitReturn();
            } finally {
                try {
                    // A failed commit is logged and then rolled back. The connection is closed in
                    // every case, even if the rollback throws.
                    connectionHandler.getConnection().commit();
                } catch (Exception exception) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, exception.getMessage(), exception);
                    }
                    connectionHandler.getConnection().rollback();
                } finally {
                    connectionHandler.getConnection().close();
                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer("Connection closed for user " + 
                            connectionHandler.getLoginName() + 
                            " searching " + query());
                    }                    
                }
            }
            // Rethrowing the Throwable compiles against the narrower throws clause because e is
            // never reassigned and the try block only throws the declared checked types.
            throw e;
        }
        try {
            unblockHitReturn();
        } catch (Throwable e) {
            // Same commit, rollback and close sequence, for a failure of the final
            // unblockHitReturn.
            try {
                connectionHandler.getConnection().commit();
            } catch (Exception exception) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, exception.getMessage(), exception);
                }
                connectionHandler.getConnection().rollback();
            } finally {
                connectionHandler.getConnection().close();
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("Connection closed for user " + 
                        connectionHandler.getLoginName() + 
                        " searching " + query());
                }
            }
            throw e;
        }
        try {
            // Normal exit: commit, fall back to rollback on failure, and always close.
            connectionHandler.getConnection().commit();
        } catch (Exception exception) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, exception.getMessage(), exception);
            }
            connectionHandler.getConnection().rollback();
        } finally {
            connectionHandler.getConnection().close();
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Connection closed for user " + 
                    connectionHandler.getLoginName() + 
                    " searching " + query());
            }
        }
    }

    private void setQuery(JChemSearch jcSearch){
        // A handler built from a molecule searches by structure. One built from a fingerprint has
        // a null queryMol and searches by fingerprint.
        if (queryMol == null){
            jcSearch.setQueryFingerprint(queryFp);
        } else {
            jcSearch.setQueryStructure(queryMol);
        }
    }
    
    /**
     *  Returns the next set of hits.
     * 
     * @return The next set of hits.
     *  
     * @throws InterruptedException
     * @throws ExecutionException
     * @throws DatabaseSearchException
     */
    @Override
    public int[] getMoreHits()
            throws InterruptedException, ExecutionException, DatabaseSearchException {
        int[] moreHits;
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(desiredArraySize + " hit(s) requested, status=" + status);
        }
        
        if (status == ABORTED) {
        }
        // Progressive mode hands out at most desiredArraySize new hits per call. Otherwise the
        // full result goes out on the first call and an empty array after that, never null.
        if (isInProgressiveMode()) {
            checkAsynchResult();
            moreHits = jcSearch.getAvailableNewHits(desiredArraySize);
        } else {
            int[] allHits = jcSearch.getResults();
            if (!nonProgrModeResultServed) {
                nonProgrModeResultServed = true;
                moreHits = allHits;
            } else {
                moreHits = new int[0];
            }
        }
        if (logger.isLoggable(Level.FINER)) logger.finer("returning " + moreHits.length + " hit(s)");
        return moreHits;
    }

    /**
     * Returns the query as a String.
     *
     * @return The query as a String.
     * @throws IOException
     */
    protected String query() throws IOException {
        // The same null test as setQuery decides between the fingerprint text and the exported
        // molecule.
        if (queryMol == null) {
            return toFormat(queryFp);
        } else {
            return toFormat(queryMol);
        }
    }

    /**
     * Converts the query to a format readable from the cartridge.
     *
     * @param mol The query to convert.
     * @return The query as a String.
     * @throws IOException
     */
    protected String toFormat(Molecule mol) throws IOException {
        // Exports in the format the molecule was read from.
        return MolExporter.exportToFormat(mol, mol.getInputFormat());
    }

    /**
     * Converts the query to a String.
     *
     * @param fp The query to convert.
     * @return The query as a String.
     */
    protected String toFormat(int[] fp){
        return InHouseDefaultParser.intArray2String(fp);
    }
    
    /**
     * Returns a textual description of the handler
     * 
     * @return A textual description of the handler
     * @throws IOException 
     */
    @Override
    public String getDescription() throws IOException {
        return "Query handler for " + query();
    }
    
}
