package beldetia.jchem.cartridge.servlets.search;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.rmi.impl.errcache.ErrorCacheImpl;
import beldetia.jchem.cartridge.tunnel.search.ErrorRecord;
import beldetia.jchem.db.status.observers.JCSObserver;

/**
 * Handles errors that have occured during a scan. Errors are collected by the
 * observer of the JChemSearch object used for the search and may then be delivered
 * to the client.
 */
public class DeferredErrorHandler {
    private String sessionId;
    private long scanId;
    private JCSObserver jcsObserver;

    /**
     * sessionId selects the client's entry in the error cache, and scanId ties every record to
     * this scan.
     */
    public DeferredErrorHandler(String sessionId, long scanId, JCSObserver jcsObserver) {
        this.sessionId = sessionId;
        this.scanId = scanId;
        this.jcsObserver = jcsObserver;
    }
    
    /**
     * Copies the stored search errors (stored by the JChemSearch used in the search) to
     * the {@link ErrorCacheImpl} object where it may be obtained by the client. If fewer
     * errors were stored than reported, an extra record tells how many were cached.
     * 
     * @param query the query reported with the errors that carry no query of their own
     */
    public void cacheErrors(String query) {
        int totalCachedErrorCount = 0;
        // Records are added in a fixed order: query errors, structure load errors, database
        // errors, then unexpected errors.
        int count = jcsObserver.getStoredQTErrorCount();
        // reported query
        for (int ix = 0; ix < count; ix++) {
            JCSObserver.QTE qte = jcsObserver.getStoredQTError(ix);
            // Query errors carry their own query. All other records get the query passed in.
            String reportedQuery = qte.getQueryAsString();
            ErrorCacheImpl.instance().addErrorRecord(sessionId, new ErrorRecord(scanId, null,
                    qte.getCDID(), JFunctions.stackTrace(qte.getException()), reportedQuery));
        }
        totalCachedErrorCount += count;
        count = jcsObserver.getStoredStructureLoadErrorCount();
        for (int ix = 0; ix < count; ix++) {
            JCSObserver.IDE ide = jcsObserver.getStoredStructurLoadError(ix);
            ErrorCacheImpl.instance().addErrorRecord(sessionId, new ErrorRecord(scanId, null,
                    ide.getCDID(), JFunctions.stackTrace(ide.getException()), query));
        }
        totalCachedErrorCount += count;
        count = jcsObserver.getStoredDBErrorCount();
        for (int ix = 0; ix < count; ix++) {
            JCSObserver.EM em = jcsObserver.getStoredDBError(ix);
            ErrorCacheImpl.instance().addErrorRecord(sessionId, new ErrorRecord(scanId, null,
                    0 /* structure id invalid*/, JFunctions.stackTrace(em.getException()), query));
        }
        totalCachedErrorCount += count;
        count = jcsObserver.getStoredUnexpectedErrorCount();
        for (int ix = 0; ix < count; ix++) {
            Exception e = jcsObserver.getStoredUnexpectedError(ix);
            ErrorCacheImpl.instance().addErrorRecord(sessionId, new ErrorRecord(scanId, null, 0 /*structure id invalid*/,JFunctions.stackTrace(e), query));
        }
        totalCachedErrorCount += count;
        int reportedErrorCount = jcsObserver.getReportedErrorCount();
        // The summary record is added only when fewer errors were stored than reported. For
        // example, 3 stored of 10 reported adds "3 of 10 errors are cached for this search".
        if (totalCachedErrorCount < reportedErrorCount) {
            ErrorCacheImpl.instance().addErrorRecord(sessionId, new ErrorRecord(scanId, null, /*structure id invalid*/0,totalCachedErrorCount + " of " + 
                reportedErrorCount + " errors are cached for this search", query));
        }
    }
}
