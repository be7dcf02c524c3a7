package beldetia.jchem.cartridge.rmi.impl.errcache;

import beldetia.jchem.cartridge.rmi.ErrorCache;
import beldetia.jchem.cartridge.tunnel.search.ErrorRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps the error records of the scans per session, until they are read
 * (when removal on access is on), cleared or expired. A background timer
 * removes expired records and sessions that stayed empty too long.
 */
public class ErrorCacheImpl implements ErrorCache {

    private static ErrorCacheImpl instance;

    private final Map<String, SessionErrors> sessions = new HashMap<String, SessionErrors>();

    private Timer cleanUpTimer;

    private long cleanUpInterval;

    private static class TimedRecord {
        final ErrorRecord record;
        final long created = System.currentTimeMillis();

        TimedRecord(ErrorRecord record) {
            this.record = record;
        }
    }

    private static class SessionErrors {
        final List<TimedRecord> records = new ArrayList<TimedRecord>();
        long errorRecordExpirationTime = DEFAULT_ERROR_EXPIRATION_TIME;
        long emptySessionErrorsExpirationTime = DEFAULT_EMPTY_SESSIONERRORS_EXPIRATION_TIME;
        boolean removeRecordsOnAccess = REMOVE_RECORDS_WHEN_ACCESSED_DEFAULT;
        long lastCleared = System.currentTimeMillis();
    }

    public ErrorCacheImpl() {
        setCleanUpInterval(DEFAULT_ERROR_CLEANUP_INTERVAL);
    }

    public static synchronized ErrorCacheImpl instance() {
        if (instance == null) {
            instance = new ErrorCacheImpl();
        }
        return instance;
    }

    private SessionErrors session(String sessionId) {
        SessionErrors s = sessions.get(sessionId);
        if (s == null) {
            s = new SessionErrors();
            sessions.put(sessionId, s);
        }
        return s;
    }

    @Override
    public synchronized void setCleanUpInterval(long interval) {
        if (interval <= 0) {
            throw new IllegalArgumentException("The clean-up interval must be positive: " + interval);
        }
        if (cleanUpTimer != null) {
            cleanUpTimer.cancel();
        }
        cleanUpInterval = interval;
        cleanUpTimer = new Timer("ErrorCache clean-up", true);
        cleanUpTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                cleanUp(System.currentTimeMillis());
            }
        }, interval, interval);
    }

    public synchronized long getCleanUpInterval() {
        return cleanUpInterval;
    }

    /**
     * Removes the records older than their session's expiration time, and the
     * sessions that have been empty longer than their empty session expiration time.
     */
    public synchronized void cleanUp(long now) {
        for (Iterator<SessionErrors> si = sessions.values().iterator(); si.hasNext();) {
            SessionErrors s = si.next();
            for (Iterator<TimedRecord> ri = s.records.iterator(); ri.hasNext();) {
                if (now - ri.next().created >= s.errorRecordExpirationTime) {
                    ri.remove();
                }
            }
            if (s.records.isEmpty() && now - s.lastCleared >= s.emptySessionErrorsExpirationTime) {
                si.remove();
            }
        }
    }

    @Override
    public synchronized void addErrorRecord(String sessionId, ErrorRecord errRec) {
        session(sessionId).records.add(new TimedRecord(errRec));
    }

    /**
     * Returns the records of the session that belong to the given scan (all records
     * when scanId is null), at most count of them (all when count is not positive).
     * The returned records are removed when the session removes records on access.
     */
    @Override
    public synchronized ErrorRecord[] getErrors(String sessionId, Long scanId, int count) {
        SessionErrors s = sessions.get(sessionId);
        List<ErrorRecord> result = new ArrayList<ErrorRecord>();
        if (s != null) {
            for (Iterator<TimedRecord> it = s.records.iterator(); it.hasNext();) {
                if (count > 0 && result.size() == count) {
                    break;
                }
                ErrorRecord rec = it.next().record;
                if (scanId == null || rec.getScanId() == scanId.longValue()) {
                    result.add(rec);
                    if (s.removeRecordsOnAccess) {
                        it.remove();
                    }
                }
            }
        }
        return result.toArray(new ErrorRecord[result.size()]);
    }

    @Override
    public synchronized int getErrorCount(String sessionId) {
        SessionErrors s = sessions.get(sessionId);
        return s == null ? 0 : s.records.size();
    }

    @Override
    public synchronized void clearCache(String sessionId) {
        SessionErrors s = sessions.get(sessionId);
        if (s != null) {
            s.records.clear();
            s.lastCleared = System.currentTimeMillis();
        }
    }

    @Override
    public synchronized void setErrorRecordExpirationTime(String sessionId, long errorRecordExpirationTime) {
        session(sessionId).errorRecordExpirationTime = errorRecordExpirationTime;
    }

    @Override
    public synchronized void setEmptySessionErrorsExpirationTime(String sessionId,
            long emptySessionErrorsExpirationTime) {
        session(sessionId).emptySessionErrorsExpirationTime = emptySessionErrorsExpirationTime;
    }

    @Override
    public synchronized void setRemoveRecordsOnAccess(String sessionId, boolean removeRecordsOnAccess) {
        session(sessionId).removeRecordsOnAccess = removeRecordsOnAccess;
    }
}
