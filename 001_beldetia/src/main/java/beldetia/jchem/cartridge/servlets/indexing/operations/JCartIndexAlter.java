/*
 * Alters an existing index by dropping and adding chemical-term columns on its index table, then
 * filling the new columns with computed values. execute drops columns, adds the new ones in a
 * single ALTER TABLE, regenerates values for them, resets the table validity timestamp and
 * commits; on any failure it rolls back and rethrows, and it always closes the connection. Columns
 * to drop arrive either as terms, which are resolved to column names, or as column names directly.
 * New column definitions are built by CtColDefList against the CHEMTERM columns already on the
 * table.
 */
package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.cartridge.ctcol.ChemTermColSupport;
import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.rmi.impl.RmiTunnelImpl;
import beldetia.jchem.cartridge.servlets.indexing.CtColDefList;
import beldetia.jchem.cartridge.tunnel.index.AlterIndexInfo;
import beldetia.jchem.db.CTColumnRegenerator;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.PropertyNotSetException;
import beldetia.jchem.db.RecalculationException;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.file.ProgressWriter;
import beldetia.jchem.interop.InteropUtil;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JCartIndexAlter {
    private static final Logger logger = Logger.getLogger(JCartIndexAlter.class.getName());

    private AlterIndexInfo aii;

    /**
     * Set at the start of execute, and getCtColNames and addCts read it, so the public deleteCts
     * works only after execute has set it.
     */
    private DbSession dbSession;

    public JCartIndexAlter(AlterIndexInfo ii) {
        this.aii = ii;
    }

    public void execute() throws Exception {
        ConnectionHandler ch = RmiTunnelImpl.getConnectionHandler(aii);
        try {
            // The session wraps the handler's connection, so work through dbSession and through ch
            // shares one connection and its commit or rollback.
            this.dbSession = new ClientSideSession(ch.getConnection());
            // drop some columns
            deleteCts(ch, aii);
            // add new columns
            String[] ctColNamesToAdd = addCts(ch, aii);
            // regenerate them.
            if (ctColNamesToAdd != null) {
                // addCts returns null when there is nothing to add, and then no regeneration runs.
                regenCtCols(aii, ch, ctColNamesToAdd);
            }
            DatabaseProperties dbProp = new DatabaseProperties(ch, true);
            TableInfo.resetTableValidityTimestamp(dbProp, aii.getIndexTableQName());
            ch.getConnection().commit();
        } catch (Throwable t) {
            try {
                ch.getConnection().rollback();
            } catch (SQLException e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "error",e);
                }
            }
            if (t instanceof Exception) {
                throw (Exception) t;
            } else {
                throw new RuntimeException(t);
            }
        } finally {
            ch.close();
        }
    }

    /**
     * Runs two passes: getDelCts entries are resolved to column names, and a term without a column
     * throws IllegalArgumentException before anything is dropped; getDelCtsWcn entries are used as
     * names directly. The table name is upper-cased, so "sch.tbl" becomes "SCH.TBL".
     */
    public void deleteCts(ConnectionHandler ch, AlterIndexInfo aii) throws Exception {
        String tableName = aii.getIndexTableQName().toUpperCase();
        DatabaseProperties dbProperties = new DatabaseProperties(ch, true);
        {
            String[] delCts = aii.getDelCts();
            String[] ctColNames = getCtColNames(aii.getJcpropTableName(), tableName,
                    delCts);
            deleteCts(ch, dbProperties, tableName, ctColNames);
        }
        {
            String[] ctColNames = aii.getDelCtsWcn();
            deleteCts(ch, dbProperties, tableName, ctColNames);
        }
    }

    /**
     * A null or empty array does nothing. Each column is dropped before its property entry is
     * removed, so a failing drop stops the loop with earlier columns already handled.
     */
    private void deleteCts(
            ConnectionHandler ch,
            DatabaseProperties dbProperties,
            String tableName,
            String[] ctColNames)
            throws SQLException {
        if (ctColNames == null || ctColNames.length == 0) return;
        // - drop ct columns while at it, delete them from JChemProperties
        for (int i = 0; i < ctColNames.length; i++) {
            dropColumn(ch.getConnection(), tableName, ctColNames[i]);
            dbProperties.deleteChemTermForColumn(tableName, ctColNames[i]);
        }
    }

    /**
     * A null input gives a null result, which the private deleteCts treats as nothing to drop; the
     * result keeps the order of delCts.
     */
    private String[] getCtColNames(String jcptName,
                                   String tableName,
                                   String[] delCts)
            throws Exception {
        if (delCts == null) return null;
        String[] ctColNames = new String[delCts.length];
        for (int i = 0; i < delCts.length; i++) {
            String delct = delCts[i];
            String ctColName = new ChemTermColSupport(dbSession).getChemTermColumn(
                    jcptName, tableName, false, delct);
            if (ctColName == null) {
                throw new IllegalArgumentException("No autocalc column for " + delct);
            }
            ctColNames[i] = ctColName;
        }
        return ctColNames;
    }

    private void dropColumn(
            Connection conn,
            String tableQName,
            String ctColName)
            throws SQLException {
        // Table and column names are concatenated into the statement unquoted.
        String sql = "alter table " + tableQName + " drop column " + ctColName;
        Statement stmt = conn.createStatement();
        try {
            stmt.execute(sql);
        } finally {
            stmt.close();
        }
    }

    /**
     * Definitions from getAddCtsWcn go in with flag true and those from getAddCts with false, and
     * null is returned when none result. For two definitions C1 NUMBER and C2 VARCHAR2(20), the
     * SQL is "alter table S.T  add (C1 NUMBER) add (C2 VARCHAR2(20))". After the ALTER runs,
     * setCtColumns records the definitions, and the returned names keep the order of ctColDefs.
     */
    private String[] addCts(ConnectionHandler ch, AlterIndexInfo aii) throws Exception {
        Set existingCtColNames = getExistingCtColNames(this.dbSession, aii);
        CtColDefList ctColDefList = new CtColDefList(existingCtColNames);
        ctColDefList.addDefListStrings(aii.getAddCtsWcn(), true);
        ctColDefList.addDefListStrings(aii.getAddCts(), false);
        CtColDefList.CtColDef[] ctColDefs = ctColDefList.toArray();
        if (ctColDefs == null || ctColDefs.length == 0) return null;
        String[] ctColNamesToAdd = new String[ctColDefs.length];
        StringBuffer addClauses = new StringBuffer();
        for (int i = 0; i < ctColDefs.length; i++) {
            CtColDefList.CtColDef ctColDef = ctColDefs[i];
            addClauses.append(" add (").append(ctColDef.getColName()).
                    append(" ").append(ctColDef.getColType()).append(")");
            ctColNamesToAdd[i] = ctColDef.getColName();
        }
        String sql = "alter table " + aii.getIndexTableQName() + " "
                + addClauses.toString();
        Statement stmt = this.dbSession.getConnection().createStatement();
        try {
            if (logger.isLoggable(Level.FINER))
                logger.finer("Executing " + sql + "...");
            stmt.execute(sql);
        } finally {
            stmt.close();
        }
        JCartIndexCreate.setCtColumns(this.dbSession, aii.getJcpropTableName(),
                aii.getIndexTableQName(), ctColDefList);
        return ctColNamesToAdd;
    }

    /**
     * Reads from all_tab_columns the CHEMTERM-prefixed column names of the index table, using the
     * index schema as owner and the base name taken from the qualified table name.
     */
    private static Set getExistingCtColNames(DbSession dbSession,
                                             AlterIndexInfo aii) throws Exception {
        String owner = aii.getIndexSchemaName();
        String tableName = InteropUtil.getTableBaseName(aii.getIndexTableQName());
        Set existingCtColNames = new HashSet();
        String sql =
                "select column_name from all_tab_columns where owner = ? " +
                        "and table_name = ? " +
                        "and column_name like 'CHEMTERM%'";
        if (logger.isLoggable(Level.FINER))
            logger.finer("Executing " + sql + " using " + owner
                    + ", " + tableName + "...");
        PreparedStatement pstmt = dbSession.prepareStatement(sql);
        // The index is advanced after each bind, so owner binds to parameter 1 and table name to
        // parameter 2.
        int paramIdx = 1;
        pstmt.setString(paramIdx++, owner);
        pstmt.setString(paramIdx++, tableName);
        try {
            ResultSet rs = pstmt.executeQuery();
            try {
                while (rs.next()) {
                    existingCtColNames.add(rs.getString(1));
                }
            } finally {
                rs.close();
            }
        } finally {
            pstmt.close();
        }
        return existingCtColNames;
    }

    /**
     * Builds a progress writer over 0 to 100 that forwards messages to the commons-logging log
     * named after JCartIndexCreate, then runs CTColumnRegenerator over the new columns against the
     * base table "schema.table" and the indexed column. RecalculationException is wrapped
     * unchecked.
     */
    public void regenCtCols(AlterIndexInfo aii, ConnectionHandler ch, String[] addCtCols) throws SQLException, PropertyNotSetException {
        Log log = LogFactory.getLog(JCartIndexCreate.class);
        ProgressWriter pw = new ProgressWriter("Alter Index", 0L, 100L);
        pw.addLogger(new ProgressWriter.Logger() {
            public void addMessage(int severity, String message, Throwable t) {
                // severity: 0 = error, 1 = warning, 2 = info
                switch (severity) {
                    case 0:
                        if (log.isErrorEnabled())
                            log.error(message, t);
                        return;
                    case 1:
                        if (log.isWarnEnabled())
                            log.warn(message, t);
                        return;
                    case 2:
                        if (log.isInfoEnabled())
                            log.info(message, t);
                        return;
                }
            }
        });
        try {
            // this calculates and inserts
            CTColumnRegenerator ctregen = new CTColumnRegenerator(
                    ch,
                    aii.getIndexTableQName(),
                    addCtCols,
                    pw,
                    0,
                    aii.getBaseSchemaName() + "." + aii.getBaseTableName(),
                    aii.getIndexedColumn());
            ctregen.run();
        } catch (RecalculationException e) {
            throw new RuntimeException(e);
        }
    }
}
