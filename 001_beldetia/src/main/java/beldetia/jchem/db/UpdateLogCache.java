package beldetia.jchem.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Remembers the changes an {@link UpdateHandler} made, so that caches that
 * register later also get log records of them.
 * <p>
 * Change codes and their log records (read by the caches):
 * 0 "Update:&lt;id&gt;", 1 "Updates", 2 "Deleted:&lt;id&gt;", 3 "Deletes",
 * 4 "Insert:&lt;id&gt;", 5 "Inserts". A negative id stands for many rows.
 */
public class UpdateLogCache {

    /** Above this many changes only the kinds of changes are remembered. */
    private static final int MAX_CHANGES = 1000;

    private final List<String> changes = new ArrayList<String>();

    /**
     * Creates the log record of a change.
     *
     * @param code the change code
     * @param id the cd_id changed
     * @param withId false gives the record of the kind of change only
     * @return the log record
     */
    public static String createLogInfo(byte code, int id, boolean withId) {
        boolean single = withId && id >= 0;
        switch (code) {
            case 0:
                return single ? "Update:" + id : "Updates";
            case 2:
                return single ? "Deleted:" + id : "Deletes";
            case 4:
                return single ? "Insert:" + id : "Inserts";
            case 1:
                return "Updates";
            case 3:
                return "Deletes";
            case 5:
                return "Inserts";
            default:
                throw new IllegalArgumentException("Unknown change code: " + code);
        }
    }

    /**
     * Remembers a change.
     *
     * @param code the change code
     * @param id the cd_id changed, -1 for many rows
     */
    void storeUpdate(byte code, int id) {
        if (code < 0) {
            return;
        }
        changes.add(createLogInfo(code, id, true));
        if (changes.size() > MAX_CHANGES) {
            // only the kinds of changes are kept: the caches then reload
            Set<String> kinds = new LinkedHashSet<String>();
            for (String c : changes) {
                kinds.add(c.startsWith("Update") ? "Updates"
                        : c.startsWith("Delete") ? "Deletes" : "Inserts");
            }
            changes.clear();
            changes.addAll(kinds);
        }
    }

    /**
     * Writes the remembered changes for newly registered caches through the
     * log statement of the update handler (parameters update_info, cache_id).
     *
     * @param newCaches the IDs of the new caches
     * @param logStatement the INSERT statement of the log table
     * @throws SQLException on database error
     */
    void logsForNewCaches(List newCaches, PreparedStatement logStatement) throws SQLException {
        if (logStatement == null || changes.isEmpty()) {
            return;
        }
        for (Object cache : newCaches) {
            for (String change : changes) {
                logStatement.setString(1, change);
                logStatement.setString(2, (String) cache);
                logStatement.addBatch();
            }
        }
        logStatement.executeBatch();
        logStatement.clearBatch();
    }
}
