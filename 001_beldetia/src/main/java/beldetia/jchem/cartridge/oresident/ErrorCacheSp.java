package beldetia.jchem.cartridge.oresident;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.rmi.ErrorCache;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.tunnel.search.ErrorRecord;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.sql.ARRAY;
import oracle.sql.STRUCT;

/**
 * The class handles the Oracle stored procedures that provide interface
 * to the JChem Cartridge Server's error cache. Stored procedure
 * calls are translated to RMI calls to the corresponding ErrorCache.
 */
public class ErrorCacheSp {
    //////////////
    // CONSTANT //
    //////////////

    public static final String ERROR_RECORD_TYPE_NAME = "ERROR_RECORD";
    /**
     * Both type names must match the database object types that the structs and arrays are built
     * as.
     */
    public static final String ERROR_RECORD_ARRAY_TYPE_NAME = "ERROR_RECORD_ARRAY";

    ///////////////////////////
    // STATIC HELPER METHODS //
    ///////////////////////////
    private final static String getSessionId() throws SQLException {
        // Error records are kept per JCC session id.
        return JavaStoredProcSession.instance().getJccSessionId();
    }

    /////////////////////////////////////
    // Oracle stored procedure(s)      //
    /////////////////////////////////////

    /**
     * Setting the cleanup interval
     * @param cleanUpInterval
     * @return null
     * @throws Exception
     */
    public static String setCleanUpInterval(long cleanUpInterval) throws Exception {
        // Each procedure returns null either way. Handled error types are stored in lastError by
        // the handler; other errors are thrown again.
        try {
            errorCache().setCleanUpInterval(cleanUpInterval);
            return null;
        } catch (Exception e) {
            JavaStoredProcExceptionHandler.handleTopLevelError(e);
            return null;
        }
    }

    /**
     * Returns the error records of the current session as an ARRAY
     * @param scanId the scan id
     * @param count the count of the rows
     * @return the ARRAY of this scanId and count
     * @throws Exception
     */
    public static ARRAY getErrors(Long scanId, int count) throws Exception {
        try {
            final List list = new ArrayList();

            final ErrorRecord[] errors = errorCache().getErrors(getSessionId(), scanId, count);

            try {
                for (int ix = 0; ix < errors.length; ix++) {
                    // A null scanId keeps every record; otherwise records are filtered again by
                    // scan id on this side.
                    if (scanId == null || errors[ix].getScanId() == scanId.longValue()) {
                        final Object[] sqlObjectAttributes
                            = getErrorAsAttributeArray(
                                ScanContext.getScanContext(errors[ix].getScanId()),
                                errors[ix]
                            );
                        list.add(
                            JFunctions.createSqlStruct(
                                ERROR_RECORD_TYPE_NAME,
                                sqlObjectAttributes
                            )
                        );
                    }
                }
            } finally {
                // Runs even if building a struct fails, so scan contexts opened by getScanContext
                // are always closed.
                ScanContext.closeOpenScanContexts();
            }

            // With no matching records this gives an empty ARRAY, not null.
            final STRUCT[] structArray = (STRUCT[])list.toArray(new STRUCT[list.size()]);
            return JFunctions.convertToARRAY(structArray, ERROR_RECORD_ARRAY_TYPE_NAME);
        } catch (Exception e) {
            JavaStoredProcExceptionHandler.handleTopLevelError(e);
            return null;
        }
    }

    private static Object[] getErrorAsAttributeArray(
            ScanContext scanContext,
            ErrorRecord errorRecord
        ) throws SQLException {
        // Attribute order must match ERROR_RECORD: scan id, rowid, message, note.
        return new Object[] {
            scanContext == null ? null : new Long(scanContext.getScanId()),
            getRowid(scanContext, errorRecord),
            truncate(errorRecord.getErrorMessage()),
            truncate(errorRecord.getNote())
        };
    }

    public static String truncate(String s) {
        if (s == null) {
            return null;
        }

        // Keeps at most 32767 chars; for example, a 40000-char message is cut to its first 32767.
        return s.substring(0, Math.min(s.length(), 32767));
    }

    private static String getRowid(
        ScanContext scanContext, ErrorRecord errorRecord
    ) throws SQLException {
        // A rowid is given only with a scan context. A stored rowid comes first; a cdId of 0 gives
        // null; otherwise it is looked up through the scan context.
        if (scanContext == null) {
            return null;
        }

        if (errorRecord.getRowid() != null) {
            return errorRecord.getRowid();
        }

        if (errorRecord.getCdId() == 0) {
            return null;
        }

        return scanContext.retrieveRowid(errorRecord.getCdId());
    }

    /**
     * Returns the number of errors within one session.
     */
    public static String getErrorCount(int[] errorCount) throws Exception {
        try {
            final int cnt = errorCache().getErrorCount(getSessionId());
            // OUT parameter passed as a one-element array; the caller must supply length >= 1.
            errorCount[0] = cnt;
            return null;
        } catch (Exception e) {
            JavaStoredProcExceptionHandler.handleTopLevelError(e);
            return null;
        }
    }

    /**
     * Clearing the cache of the errors.
     * @return null
     * @throws Exception if error occured
     */
    public static String clearCache() throws Exception {
        try {
            errorCache().clearCache(getSessionId());
            return null;
        } catch (Exception e) {
            JavaStoredProcExceptionHandler.handleTopLevelError(e);
            return null;
        }
    }

    /**
     * Setting a single error expiration time
     * for certain session ids, after that time has past, the errors will be removed from the cache
     * @param expirationTime the expiration time (in ms)
     * @return null
     * @throws Exception
     */
    public static String setErrorRecordExpirationTime(long expirationTime)
            throws Exception {
        try {
            errorCache().setErrorRecordExpirationTime(getSessionId(), expirationTime);
            return null;
        } catch (Exception e) {
            JavaStoredProcExceptionHandler.handleTopLevelError(e);
            return null;
        }
    }

    /**
     * Setting a single empty sessions expiration time.
     * After the given time has past from the last clearCache() call for a SessionId,
     * the given session will be removed
     * @param emptySessionErrorsExpirationTime
     * @return null
     * @throws Exception
     */
    public static String setEmptySessionErrorsExpirationTime(
            long emptySessionErrorsExpirationTime
        ) throws Exception {
        try {
            errorCache().setEmptySessionErrorsExpirationTime(
                getSessionId(), emptySessionErrorsExpirationTime
            );
            return null;
        } catch (Exception e) {
            JavaStoredProcExceptionHandler.handleTopLevelError(e);
            return null;
        }
    }

    /**
     * Setting the removal of the records on access.
     * If this is set for a session, the error records will be removed from memory on access.
     * This means that no keeping of the error records is allowed
     * @param removeRecordsOnAccess
     * @return null
     * @throws Exception
     */
    public static String setRemoveRecordsOnAccess(int removeRecordsOnAccess)
            throws Exception {
        try {
            errorCache().setRemoveRecordsOnAccess(
                getSessionId(), removeRecordsOnAccess != 0
            );
            return null;
        } catch (Exception e) {
            JavaStoredProcExceptionHandler.handleTopLevelError(e);
            return null;
        }
    }

    ////////////
    // Helper //
    ////////////

    /**
     * Gets the ErrorCache through the RmiDirectory.
     * @return the interface
     */
    private static ErrorCache errorCache() throws Exception {
        // Looked up through RmiDirectory on every call; nothing is cached here.
        return (ErrorCache)RmiDirectory.instance().getServer("ErrorCache");
    }
}
