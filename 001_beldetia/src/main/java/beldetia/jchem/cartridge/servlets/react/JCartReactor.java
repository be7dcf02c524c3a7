/*
 * Runs one reaction over sets of reactants and sends the products either to an output queue or
 * into a database table. The constructor keeps the non-null reactant sources and takes cached
 * reaction data from ReactDataCache. It then builds one shared ReactantSetProducer that has a
 * producer per source, either an SQL query or a literal reactant, and creates one ReactProcessor,
 * or several when any source is a query. start hands a ReactProcessorManager to the shared
 * executor; it runs the processors, waits for them, cleans everything up and puts POISON on the
 * queue last, with any error queued ahead of it. Processors share the set producer and the
 * volatile cancel flag, which stop sets before cleaning up.
 */
package beldetia.jchem.cartridge.servlets.react;

import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.servlets.react.prod_consumer.JChemTableProductInserter;
import beldetia.jchem.cartridge.servlets.react.prod_consumer.PlainTableProductInserter;
import beldetia.jchem.cartridge.servlets.react.prod_consumer.ProductConsumer;
import beldetia.jchem.cartridge.servlets.react.prod_consumer.StreamingConsumer;
import beldetia.jchem.cartridge.servlets.react.tant_producer.ReactantSetProducer;
import beldetia.jchem.cartridge.servlets.react.tant_producer.SqlReactantProducer;
import beldetia.jchem.cartridge.tunnel.SessionInfo;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.interop.InteropUtil;
import beldetia.jchem.interop.reactor.CachedReactData;
import beldetia.jchem.interop.reactor.InteropReactOption;
import beldetia.jchem.interop.reactor.InteropReactor;
import beldetia.jchem.interop.reactor.InteropReactorConsts;
import beldetia.jchem.interop.reactor.ReactDataCache;
import beldetia.jchem.interop.reactor.Reactant;
import beldetia.jchem.interop.reactor.ReactantProducer;
import beldetia.jchem.interop.reactor.SimpleReactantProducer;
import beldetia.jchem.interop.reactor.SynthCodeInfo;
import beldetia.reaction.ReactionException;
import beldetia.reaction.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.jchem.cartridge.oresident.util.CxOptions;
import beldetia.util.DatabaseTools;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JCartReactor implements InteropReactorConsts, ReactDataCache.StandardizerFactory{
    private static Logger logger = Logger.getLogger(JCartReactor.class.getName());

    /**
     * Value put on the output queue to signal the end of the result set
     */
    public static String POISON = new String("POISON");

    /**
     * Ids parsed from the REACTANT_IDS option and passed to every reactCore call.
     */
    private String[] reactantIds;
    private SessionInfo  userInfo;
    private ReactantSetProducer reactantSetProducer;
    private ReactProcessor[] processors;
    /**
     * Written by stop and by the manager thread, and read by processor loops on other threads,
     * hence volatile.
     */
    private volatile boolean cancel = false;
    /**
     * Receives product strings from the streaming consumer, plus any error objects and the final
     * POISON from the manager.
     */
    private LinkedBlockingQueue<String> outputQueue;

    /**
     * Create a reactor
     * @param reactionSMILES  SMILES of the reaction to be carried out
     * @param reactantSources  An array of reactants or queries returning reactants
     *                  a reactant query string if it starts with "SELECT " (case insensitive),
     *                  otherwise a reactant
     *
     * @param options  options
     * @param separateOutMols output separate product molecules
      * @param userInfo user information
     * @param outQueue output queue
     * @param oldJcReact old jc react
     */
    public JCartReactor(String reactionSMILES,
                        String[] reactantSources,
                        final CxOptions options,
                        final boolean separateOutMols,
                        final SessionInfo userInfo,
                        LinkedBlockingQueue<String> outQueue,
                        boolean oldJcReact)
            throws Exception {
        // Null sources are dropped, so positions compact: sources {a, null, b} give the list [a,
        // b], and b gets index 1.
        ArrayList<String> rtantListFromParams = new ArrayList<String>();
        for (int i = 0; i < reactantSources.length; i++) {
            String reactant = reactantSources[i];
            if (reactant != null) {
                rtantListFromParams.add(reactant);
            }
        }
        // Must be set before popReactData, because this object is passed as the
        // StandardizerFactory and createStandardizer reads userInfo for SQL configs.
        this.userInfo = userInfo;
        CachedReactData rData = ReactDataCache.getInstance().
                popReactData(reactionSMILES, options, this);
        defuseReactantsMaybe(rtantListFromParams, rData, oldJcReact);
        String reactantIdList = InteropReactOption.REACTANT_IDS.getStringValue(options);
        this.reactantIds = InteropUtil.parseStringList(reactantIdList, ",");
        this.outputQueue = outQueue;
        // If building producers or processors fails, cleanup releases whatever was already made,
        // such as SQL connections held by producers, before the original exception is rethrown; a
        // cleanup error is only logged.
        try {
            initReactantSetProducer(rData, options, rtantListFromParams);
            createProcessors(reactionSMILES, rData, options, separateOutMols, outQueue, oldJcReact);
        } catch (Exception e) {
            try {
                cleanup();
            } catch (Exception ce) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "error", ce);
                }
            }
            throw e;
        }
    }

    /**
     * A null option value yields no standardizer. A value starting with "sql:" in any case is run
     * as a query whose first column holds the config text; for example, "SQL:select cfg from t"
     * runs "select cfg from t". Any other value goes to the default factory.
     */
    public Standardizer createStandardizer(final InteropReactOption stdOpt, final CxOptions options)
            throws Exception{
        String stdrString = stdOpt.getStringValue(options);
        if(stdrString == null){
            return null;
        }

        final String sqlCfg = "sql:";

        // get standardizer from database
        if(stdrString.toLowerCase().startsWith(sqlCfg)) {
            stdrString.substring(sqlCfg.length());
            return new Standardizer(resolveSqlConfig(userInfo, stdrString.substring(sqlCfg.length())));
        }else{
            // otherwise use the default standardizer factory
            return new ReactDataCache.DefaultStandardizerFactory().createStandardizer(stdOpt, options);
        }
    }

    /**
     * Only the first row's first column is used, read as bytes and decoded as US-ASCII. An empty
     * result raises IllegalArgumentException. The statement and the connection are closed in
     * finally blocks whether or not the query succeeds.
     */
    protected String resolveSqlConfig(SessionInfo userInfo, String sql)
            throws Exception{
        String config = null;
        ConnectionHandler ch = JCartConnectionManager.getInstance().
                createConnectionHandler(userInfo, null, true);
        Connection conn = ch.getConnection();

        try {
            PreparedStatement ps = conn.prepareStatement(sql);
            try {
                ResultSet rs = ps.executeQuery();
                if(!rs.next()){
                    throw new IllegalArgumentException(sql + " for " +
                            InteropReactOption.STANDARDIZER.getName() +
                            ":config: returned no result");
                }

                config = new String(DatabaseTools.readBytes(rs, 1), "US-ASCII");
            } finally {
                ps.close();
            }
        } finally {
            conn.close();
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Connection closed");
            }
        }

        return config;
    }

    // in case of old jc_react calls with a reaction method other than 1 or 2,
    // split the first (dot separated) reactant into separate reactants
    private void defuseReactantsMaybe(ArrayList<String> rtantListFromParams,
                                      CachedReactData crd,
                                      boolean oldJcReact){
        // Needs at least one source, since it reads index 0. For example, "CCO.CN" becomes ["CCO",
        // "CN"], and clear drops every other source that was in the list.
        if (oldJcReact && crd.getMethod() != 1 && crd.getMethod() != 2 ) {
            String reactants = rtantListFromParams.get(0);
            rtantListFromParams.clear();
            StringTokenizer st = new StringTokenizer(reactants, ".");
            while (st.hasMoreTokens()) {
                rtantListFromParams.add(st.nextToken());
            }
        }
    }

    private void initReactantSetProducer(CachedReactData cData,
                                         CxOptions options,
                                         ArrayList<String> rtantParamList) throws Exception {
        // Matching method 0 is the default; the option value "seq", ignoring case, selects 1. The
        // ignore-errors flag comes from the cached reaction data.
        int matchingMethod = 0;
        String matchingMethodString = InteropReactOption.REACTANT_MATCHING.getStringValue(options);
        if (matchingMethodString != null && matchingMethodString.equalsIgnoreCase("seq")) {
            matchingMethod = 1;
        }
        this.reactantSetProducer = new ReactantSetProducer(matchingMethod, cData.isIgnoreErrors());
        // Each source is given its position in the compacted list, not its position in the
        // original array.
        for (int ix = 0; ix < rtantParamList.size(); ix++) {
            String reactant = rtantParamList.get(ix);
            addReactantProducer(cData, ix, reactant);
        }
    }

    private void addReactantProducer(CachedReactData cData, int indexInReaction, String value) throws Exception {
        // The check is case-insensitive and includes the trailing space, so "select smiles from r"
        // becomes an SQL producer and anything else is treated as a literal reactant.
        if (value.toUpperCase().startsWith("SELECT ")) {
            addSqlReactantProducer(cData, indexInReaction, value);
        } else {
            ReactantProducer reactantProducer = new SimpleReactantProducer(value);
            this.reactantSetProducer.addProducer(reactantProducer);
        }
    }

    private void addSqlReactantProducer(CachedReactData cData, int indexInReaction, String value) throws Exception {
        // On success this connection is not closed here; it stays with the SqlReactantProducer. On
        // any failure it is closed, the error is logged and it is rethrown wrapped in a
        // RuntimeException.
        ConnectionHandler ch = JCartConnectionManager.getInstance().
                createConnectionHandler(this.userInfo, null, true);
        Connection conn = ch.getConnection();
        try {
            ReactantProducer rp = new SqlReactantProducer(conn, value);
            this.reactantSetProducer.addProducer(rp);
        } catch (Throwable tbl) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "error", tbl);
            }
            conn.close();
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("Connection closed");
            }
            throw new RuntimeException(tbl);
        }
    }

    private void createProcessors(String reactionSMILES,
                                  CachedReactData rData,
                                  CxOptions options,
                                  boolean separateOutMols,
                                  LinkedBlockingQueue<String> outputQueue,
                                  boolean oldJcReact) throws Exception {
        // Literal-only inputs always run on a single thread; only when some source is a query is
        // the thread count taken from JccConfig.
        int threadCount = 1;

        if (this.reactantSetProducer.hasSqlProducer()) {
          threadCount = JccConfig.getInstance().getJcReactThreadsPerCall();
        }

        this.processors = new ReactProcessor[threadCount];

        // The single processor reuses the data popped in the constructor, while in the multithread
        // case each processor pops its own copy from the cache using the reaction SMILES.
        if (threadCount == 1) {
            createProcessor(rData, options, separateOutMols, outputQueue, oldJcReact);
        } else {
            // In the multithread schema each processor gets its own reactData from the cache
            for (int ix = 0; ix < this.processors.length; ix++) {
                createProcessor(ix, reactionSMILES, options, separateOutMols, outputQueue, oldJcReact);
            }
        }
    }

    private void createProcessor(CachedReactData rData,
                                 CxOptions options,
                                 boolean separateOutMols,
                                 LinkedBlockingQueue<String> outputQueue,
                                 boolean oldJcReact) throws Exception {
        this.processors[0] = new ReactProcessor(rData, options, separateOutMols, outputQueue, oldJcReact);
    }

    private void createProcessor(int idx,
                                 String reactionSMILES,
                                 CxOptions options,
                                 boolean separateOutMols,
                                 LinkedBlockingQueue<String> outputQueue,
                                 boolean oldJcReact) throws Exception {
        this.processors[idx] = new ReactProcessor(reactionSMILES, options, separateOutMols, outputQueue, oldJcReact);
    }

    /**
     * Returns once the manager is submitted; results, errors and the final POISON arrive on the
     * output queue.
     */
    public void start() throws Exception {
        WorkUnitManager.getInstance().
                submit(new ReactProcessorManager());
    }

    public void stop() throws Exception {
        // The flag is set first so processor loops and the manager's reaping loop stop; cleanup
        // then waits on any processor still running.
        this.cancel = true;
        cleanup();
    }

    private void cleanup() throws Exception {
        // The null checks allow this to run from the constructor's failure path, before processors
        // or the set producer exist.
        try {
            for (int i = 0; this.processors != null && i < this.processors.length; i++) {
                ReactProcessor p = this.processors[i];
                if (p != null) {
                    p.cleanup();
                }
            }
        } finally {
            // Run in finally so the set producer, and any SQL connections it holds, is cleaned up
            // even when a processor cleanup throws.
            if (this.reactantSetProducer != null) {
                this.reactantSetProducer.cleanup();
            }
        }
    }

/**********************************************************************************************************************/
/**
 * Encapsulates processing of reaction by InteropReactor, taking input from ReactantProducer
 * (internally the SetProducer) and outputting to ProductConsumer.
 */
    private class ReactProcessor implements Callable<Object> {
        private CachedReactData rData;

        /**
         * True only for processors that popped their own data, so that the data shared with the
         * constructor is never pushed back from here.
         */
        private boolean cleanupRData;

        private ProductConsumer productConsumer;

        /**
         * Set by call and read by cleanup on other threads, so a cleanup from stop can tell
         * whether to wait.
         */
        private volatile boolean running;
        
        /**
         * The const requires passing in the reactionSMILES so that its own CachedReactData can be taken from the cache.
         * @param reactionSMILES
         * @param options
         * @param outputQueue
         * @throws Exception
         */
        public ReactProcessor(String reactionSMILES, CxOptions options,
                              final boolean separateOutMols,
                              LinkedBlockingQueue<String> outputQueue,
                              boolean oldJcReact)
          throws Exception{
            this.rData = ReactDataCache.getInstance().
                    popReactData(reactionSMILES, options, JCartReactor.this);
            this.cleanupRData = true; // our own CachedReactData is pushed back to the cache at cleanup
            initProductsConsumer(options, separateOutMols, outputQueue, oldJcReact);
        }

        /**
         * The const is for single thread mode, using the passed CachedReactData,
         * which is not pushed back to the cache at cleanup.
         *
         * @param rData
         * @param options
         * @param outputQueue
         * @throws Exception
         */
        public ReactProcessor(CachedReactData rData, CxOptions options,
                              final boolean separateOutMols,
                              LinkedBlockingQueue<String> outputQueue,
                              boolean oldJcReact)
          throws Exception{
            this.rData = rData;
            initProductsConsumer(options, separateOutMols, outputQueue, oldJcReact);
        }

        private void initProductsConsumer(CxOptions options,
                                          boolean separateOutMols,
                                          LinkedBlockingQueue<String> outputQueue,
                                          boolean oldJcReact) throws Exception {
            // With no product table, products stream to the output queue. With a table, a
            // JChem-table inserter is used when a JCPT table name is given, otherwise a
            // plain-table inserter with a product column.
            String productTableName = InteropReactOption.PRODUCT_TABLE.getStringValue(options);
            String jcpTableName = InteropReactOption.PRODUCT_TABLE_JCPT.getStringValue(options);

            String outFormat = InteropReactOption.OUTFORMAT.getStringValue(options);
            boolean dotSeparatedSmilesProducts = false;
            // Format defaults to "smiles"; for old jc_react calls that give no format, products
            // are also emitted as dot-separated SMILES.
            if(outFormat == null){
                outFormat = "smiles";
                if(oldJcReact){
                    dotSeparatedSmilesProducts = true;
                }
            }
            SynthCodeInfo synthCodeInfo = rData.getSynthCodeInfo();
            if (productTableName == null) {
                // Writes to the enclosing reactor's queue field, which the constructor set from
                // the same outQueue passed in here.
                this.productConsumer = new StreamingConsumer(JCartReactor.this.outputQueue,
                        synthCodeInfo, separateOutMols, outFormat, dotSeparatedSmilesProducts);
            } else {
                if (jcpTableName != null) {
                    String productIdCol = InteropReactOption.PRODUCT_ID_COLNAME.getStringValue(options);
                    this.productConsumer = new JChemTableProductInserter(JCartReactor.this.userInfo, productTableName,
                            outFormat, jcpTableName, productIdCol, synthCodeInfo);
                } else {
                    String productCol = InteropReactOption.PRODUCT_COLNAME.getStringValue(options);
                    String productIdCol = InteropReactOption.PRODUCT_ID_COLNAME.getStringValue(options);
                    this.productConsumer = new PlainTableProductInserter(JCartReactor.this.userInfo, productTableName,
                            outFormat, productCol, productIdCol, synthCodeInfo);
                }
            }
        }

        /**
         * Any Throwable from run0 is wrapped in an Exception so that Future.get reports it to the
         * manager.
         */
        public Object call() throws Exception {
            try {
                this.running = true;
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Call starting...");
                }
                run0();
            } catch (Throwable tbl) {
                throw new Exception(tbl);
            } finally {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Call ending...");
                }
                // Cleared before cleanup so this thread's own cleanup runs instead of waiting on
                // itself; its notifyAll then releases any stop-thread cleanup blocked in wait.
                this.running = false;
                cleanup();
            }
            return null;
        }

        /**
         * Processors pull from the shared set producer, so with several threads each reactant set
         * goes to whichever processor asks next. The loop ends on a null set, on cancel or on
         * interruption.
         */
        public void run0() throws Exception {
            InteropReactor interopReactor = new InteropReactor();
            Reactant[] reactants = reactantSetProducer.nextSet();
            while (reactants != null && (!cancel) && !Thread.currentThread().isInterrupted()) {
                try {
                    String debugString = null;
                    // The reactant description, in cxsmarts, is built only when FINEST logging is
                    // on, to avoid the cost otherwise.
                    if (logger.isLoggable(Level.FINEST)) {
                        StringBuffer sbReactants = new StringBuffer();
                        for (int i = 0; i < reactants.length; i++) {
                            Reactant reactant = reactants[i];
                            if (i > 0) {
                                sbReactants.append(";");
                            }
                            sbReactants.append(reactant.getMolecule().toFormat("cxsmarts"));
                        }
                        debugString = "reaction=" + this.rData.getReaction() + ", reactants=" + sbReactants.toString();
                        logger.finest("About to process: " + debugString);
                    }
                    Molecule[] products = interopReactor.reactCore(this.rData, reactants, reactantIds);
                    this.productConsumer.consume(products);
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.finest(debugString + " successfully consumed");
                    }
                } catch (ReactionException reactionException) {
                    // When errors are ignored, a failing reactant set is skipped and the loop
                    // continues; otherwise the exception ends this processor and reaches the
                    // manager.
                    if (!this.rData.isIgnoreErrors()) {
                        throw reactionException;
                    }
                }
                reactants = reactantSetProducer.nextSet();
            }
        }

        /**
         * Synchronized with wait and notifyAll: a caller that arrives while call is running waits
         * until call's own cleanup finishes and then returns without repeating the work.
         */
        private synchronized void cleanup() throws Exception {
            if (this.running) {
                wait();
                return;
            }
            Exception error = null;
            // A consumer cleanup error is logged and kept, the reaction data is still returned to
            // the cache, and the error is rethrown only after notifyAll.
            try {
                if (this.productConsumer != null) {
                    try {
                        this.productConsumer.cleanup();
                    } catch (Exception e) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, "error", e);
                        }
                        error = e;
                    }
                }
                // NB even if this is an exceptional event always try the data collection...
                if (this.cleanupRData && this.rData != null) {
                    ReactDataCache.getInstance().
                            pushReactData(this.rData);
                    // Nulling it stops a second cleanup from pushing the same data back into the
                    // cache again.
                    this.rData = null;
                }
            } finally {
                notifyAll();
                if (error != null) {
                    throw error;
                }
            }
        }
    }
/**********************************************************************************************************************/

    /**
     * Submits the processors, waits for them to finish, then cleans up and puts the poison value
     * on the output queue. An error of a processor cancels the reaction and is put on the queue, for the reader to throw.
     */
    private class ReactProcessorManager implements Runnable {
        /**
         * Reports processors in the order they finish, so reapTasks can react to the first
         * failure.
         */
        private ExecutorCompletionService<Object> ecs;
        /**
         * Holds only the processors whose submission succeeded.
         */
        private ArrayList<Future<Object>> processorFutures = new ArrayList<Future<Object>>();

        public void run() {
            try {
                // Reaping runs in finally, so cleanup and POISON happen even when a submission
                // fails.
                try {
                    startTasks();
                } finally {
                    reapTasks();
                }
            } catch (Throwable throwable) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "error", throwable);
                }
            }
        }

        private void startTasks() throws Exception {
            ExecutorService es = WorkUnitManager.getInstance();
            this.ecs = new ExecutorCompletionService<Object>(es);

            // If a submission fails, cancel stops processors already submitted, the exception is
            // queued and no further processors are submitted.
            for (int i = 0; i < processors.length; i++) {
                ReactProcessor proc = processors[i];
                try {
                    processorFutures.add(ecs.submit(proc));
                } catch (Exception e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "error", e);
                    }
                    cancel = true;
                    putForced(e);
                    break;
                }
            }
        }

        private void reapTasks() throws Exception {
            // Counts only submitted tasks. The loop stops at the first error or cancel, so the
            // remaining tasks are not awaited here; their cleanup below waits for any that are
            // still running.
            int taskCount = this.processorFutures.size();
            while (taskCount > 0 && (!cancel)) {
                try {
                    Future<Object> f = this.ecs.take();
                    f.get();
                } catch (Throwable throwable) {
                    cancel = true;
                    putForced(throwable);
                }
                --taskCount;
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Reactor processor reaped. Left "+taskCount+" more processor(s)");
                }
            }
            try {
                try {
                    for (Future<Object> f : this.processorFutures) {
                        // Without interruption this only stops tasks that have not started yet;
                        // running ones end through the cancel flag.
                        f.cancel(false);
                    }
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.finest("No more reactor processor left.");
                    }
                } finally {
                    // Cleanup happens before POISON is queued, so a reader who sees POISON knows
                    // the processors and producers are released. For example, with three
                    // processors and the second failing, the queue gets that error, and POISON
                    // only after cleanup.
                    JCartReactor.this.cleanup();
                }
            } finally {
                putForced(POISON);
            }
        }

        /**
         * Retries the blocking put until it succeeds, remembering any interrupt and restoring the
         * flag afterwards, so neither an error nor POISON is lost. The cast lets non-String
         * objects such as exceptions onto the String queue.
         */
        private void putForced(Object obj) {
            boolean interrupted = false;
            while (true) {
                try {
                    ((LinkedBlockingQueue<Object>) (LinkedBlockingQueue<?>) outputQueue).put(obj);
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.finest("lbq poisoned.");
                    }
                    break;
                } catch (InterruptedException ie) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
