package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.MdMetaData;
import beldetia.jchem.cartridge.tunnel.index.IndexingInfo;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.TableInfo;
import beldetia.util.ConnectionHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements truncate operations for the index table and related ones (e.g.
 * mol descriptors).
 * 
 */
public class JCartIndexTruncate {

    private static final Logger logger = Logger.getLogger(JCartIndexTruncate.class.getName());
    private IndexingInfo ii;

    public JCartIndexTruncate(IndexingInfo ii) {
        this.ii = ii;
    }

    /**
     * Truncates all index related tables. Throws exception on errors.
     */
    public void all() throws Exception {
        JCartIndexBase all = new JCartIndexBase(ii) {

            @Override
            protected void executePayLoad() throws Exception {
                JCartIndexTruncate.truncateAll(ch, getIndexDescriptor());
            }
        };

        all.executeSynch();
    }

    /**
     * Truncates the update log table. Throws exception on errors.
     */
    public void updateLogTable() throws Exception {
        JCartIndexBase updateLogTable = new JCartIndexBase(ii) {

            @Override
            protected void executePayLoad() throws Exception {
                JCartIndexTruncate.truncateUpdateLogTable(getIndexDescriptor());
            }
        };

        updateLogTable.executeSynch();
    }

    /**
     * Performs a complete truncate of the MD tables, the index table and the
     * update log table, resets the table validity timestamp and commits the
     * connection.
     */
    public static void truncateAll(ConnectionHandler ch, JCartIndexDescriptor idxDesc) throws Exception {

        truncateMdTables(idxDesc.getDbSession(), idxDesc);
        truncateIdxTable(idxDesc.getDbSession(), idxDesc.getIndexSchemaName(), idxDesc.getIdxTableName());
        truncateUpdateLogTable(idxDesc);

        // set table validity timestamp
        DatabaseProperties dbProp = new DatabaseProperties(ch, true);
        if (logger.isLoggable(Level.FINER))
        	logger.finer("Setting table validity timestamp");
        TableInfo.resetTableValidityTimestamp(dbProp, idxDesc.getIdxTableQName());

        ch.getConnection().commit();
    }

    /**
     * Truncates all MD tables of the given index (without restructuring).
     */
    public static void truncateMdTables(DbSession dbSession, JCartIndexDescriptor idxDesc) throws Exception {
        MdMetaData[] mdata = idxDesc.getAllMdMetaData();
        for (int i = 0; i < mdata.length; i++) {
            MdMetaData mdMetaData = mdata[i];
            PreparedStatement pstmt = dbSession.prepareStatement("TRUNCATE TABLE " + mdMetaData.tableName);
            try {
                pstmt.execute();
            } finally {
                dbSession.close(null, pstmt);
            }
        }
    }

    /**
     * Truncates the idx table.
     */
    public static void truncateIdxTable(DbSession session, String owner, String tableName) throws SQLException {

        /*
         * If other tables have foreign key constraints referencing the index
         * table, the index table can not be truncated and an error will be
         * thrown. So this method disables those constraints before truncation
         * and enables them after.
         */

        List<String[]> fkConstraints = getFkConstraints(session, owner, tableName);
        enDisableFkConstraints(session, fkConstraints, false);

        try {
            PreparedStatement pstmt = session.prepareStatement("TRUNCATE TABLE " + owner + "." + tableName);
            try {
                pstmt.execute();
            } finally {
                session.close(null, pstmt);
            }
        } finally {
            enDisableFkConstraints(session, fkConstraints, true);
        }
    }

    /**
     * Enables or disables the given foreign key constraints.
     */
    private static void enDisableFkConstraints(DbSession dbSession, List<String[]> fkConstraints, boolean enable) throws SQLException {

        Iterator<String[]> i = fkConstraints.iterator();
        while (i.hasNext()) {
            String[] c = i.next();

            String sql = "alter table " + c[0] + "." + c[1] + " " + (enable ? "enable" : "disable") + " constraint " + c[2];
            PreparedStatement pstmt = dbSession.prepareStatement(sql);
            try {
                pstmt.execute();
                if (logger.isLoggable(Level.INFO))
                	logger.info(sql + " executed.");
            } catch (SQLException sqlException) {
                if (logger.isLoggable(Level.SEVERE))
                	logger.severe("The following statement failed: " + sql);
                throw sqlException;
            } finally {
                dbSession.close(null, pstmt);
            }
        }
    }

    /**
     * Returns the foreign key constraints (owner, table name, constraint name)
     * referencing a primary or unique key of the given table.
     */
    private static List<String[]> getFkConstraints(DbSession dbSession, String owner, String idxTableName) throws SQLException {

        String sql = "select owner, table_name, constraint_name from all_constraints where r_constraint_name in "
                + "(select constraint_name from all_constraints where owner = ? and table_name = ? and (constraint_type = 'P' or constraint_type = 'U')) "
                + "and constraint_type = 'R'";

        ResultSet rs = null;
        PreparedStatement pstmt = dbSession.prepareStatement(sql);
        try {
            pstmt.setString(1, owner);
            pstmt.setString(2, idxTableName);
            if (logger.isLoggable(Level.FINER))
            	logger.finer("About to execute " + sql + " [idxTableName=" + idxTableName + "]...");
            rs = pstmt.executeQuery();
            ArrayList<String[]> l = new ArrayList<String[]>();
            while (rs.next()) {
                l.add(new String[] { rs.getString("owner"), rs.getString("table_name"), rs.getString("constraint_name") });
            }
            return l;
        } finally {
            dbSession.close(rs, pstmt);
        }
    }

    /**
     * Truncates only update log table.
     */
    public static void truncateUpdateLogTable(JCartIndexDescriptor idxDesc) throws Exception {

        String sql = "TRUNCATE TABLE " + idxDesc.getUpdateLogTableName();
        try {
            idxDesc.getMetaDataFunctions().execDDLStatement(sql);
        } catch (SQLException sqle) {
            if (sqle.getErrorCode() == 942) {
                // error 942 (table or view does not exist) is ignored
            } else {
                throw sqle;
            }

        }
    }
}
