package beldetia.jchem.cartridge.servlets.search;

import beldetia.jchem.cartridge.rmi.impl.scanresult.SearchExInfo;
import beldetia.jchem.cartridge.server.task.Resource;

/**
 * A <code>QueryHandler</code> object is responsible for running searches in a controlled
 * manner, and providing the found hits in portions to clients. For this purpose, it
 * hides details of the actual number of queries and searching strategies used (progressive
 * or synchronous). 
 */
public interface QueryHandler extends Resource {

    /**
     * start() moves a handler from NOT_STARTED to RUNNING. It ends as COMPLETED when execution
     * finishes or ABORTED when stopped first.
     */
    static final int NOT_STARTED = 0;
    static final int RUNNING = 1;
    static final int COMPLETED = 2;
    static final int ABORTED = 3;

    // =============================== public methods ===============================

    public int[] getNextHits() throws Exception;
    
    public void start() throws Exception;

    public void stop() throws Exception;
    
    /**
     * Returns the current status of the search.
     */
    public int getStatus();

    public SearchExInfo createSearchExInfo() throws Exception;

}
