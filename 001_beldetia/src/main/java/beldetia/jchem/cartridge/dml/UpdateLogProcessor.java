package beldetia.jchem.cartridge.dml;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.db.CacheRegistrationUtil;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * Writes the changes of an index table into its update log table, one record
 * for each structure cache registered with the JChem property table, so that
 * the caches of the JChem Servers take up the change.
 */
public class UpdateLogProcessor {

    /**
     * The log record of a change as the structure caches read it. Codes: 0
     * update, 2 delete, 4 insert of the given cd_id; 1, 3 and 5 the same for
     * many rows.
     */
    public static String createLogInfo(byte code, int cdId) {
        switch (code) {
        case 0:
            return "Update:" + cdId;
        case 2:
            return "Deleted:" + cdId;
        case 4:
            return "Insert:" + cdId;
        case 1:
            return "Updates";
        case 3:
            return "Deletes";
        case 5:
            return "Inserts";
        default:
            throw new IllegalArgumentException("Unknown update code: " + code);
        }
    }

    public void addLog(Connection conn, JCartIndexDescriptor idxDesc, byte updateType, int cdId) throws SQLException {
        List caches = new CacheRegistrationUtil(new ConnectionHandler(conn, idxDesc.getJcptName())).getRegisteredCacheIDs();
        if (caches == null || caches.isEmpty()) {
            return;
        }
        String sql = "INSERT INTO " + idxDesc.getUpdateLogTableName() + " (update_id, update_info, cache_id) VALUES ("
                + idxDesc.getUpdateLogSeqName() + ".NEXTVAL, ?, ?)";
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            ps.setString(1, createLogInfo(updateType, cdId));
            for (Object cacheId : caches) {
                ps.setString(2, (String) cacheId);
                ps.executeUpdate();
            }
        } finally {
            ps.close();
        }
    }
}
