package beldetia.jchem.cartridge.dml;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.db.CacheRegistrationUtil;
import beldetia.jchem.db.UpdateLogCache;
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

    public void addLog(Connection conn, JCartIndexDescriptor idxDesc, byte updateType, int cdId) throws SQLException {
        List caches = new CacheRegistrationUtil(new ConnectionHandler(conn, idxDesc.getJcptName())).getRegisteredCacheIDs();
        if (caches == null || caches.isEmpty()) {
            return;
        }
        String sql = "INSERT INTO " + idxDesc.getUpdateLogTableName() + " (update_id, update_info, cache_id) VALUES ("
                + idxDesc.getUpdateLogSeqName() + ".NEXTVAL, ?, ?)";
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            ps.setString(1, UpdateLogCache.createLogInfo(updateType, cdId, true));
            for (Object cacheId : caches) {
                ps.setString(2, (String) cacheId);
                ps.executeUpdate();
            }
        } finally {
            ps.close();
        }
    }
}
