/*
 * Walks the JChem indexes of a schema one at a time and decides which ones need an upgrade
 * rebuild, then issues the rebuild and can list the values that jctf_autocalccts reports for an
 * index. The constructor takes the index list once and keeps an iterator, so next() works as a
 * cursor: each call resumes where the last stopped, loads a descriptor through a fresh
 * ClientSideSession and returns an IdxUpgradeInfo, or null when the list is used up. rebuildIndex
 * calls schema.reconnect() before it executes an ALTER INDEX ... REBUILD with upgradeOnly=y.
 * getAutoCalcCts runs a table-function query on the schema's connection.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.install.schema.Schema;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IndexRebuilder {
    
    private static final Logger logger = Logger.getLogger(IndexRebuilder.class.getName());

    public static final int IDXREBUILD_NONE = 0;
    public static final int IDXREBUILD_ASK = 1;
    public static final int IDXREBUILD_ALL = 2;

    private Schema schema;
    
    private Iterator<String[]> idxIterator;
    
    public IndexRebuilder(Schema schema) throws Exception {
        this.schema = schema;
        // The list is read only here, so indexes created after construction are never visited by
        // next().
        idxIterator = schema.getJcIndexes(null).iterator();
    }
    
    public IdxUpgradeInfo next() throws Exception {
        
        while (idxIterator.hasNext()) {
            String[] nextIdx = idxIterator.next();
            String idxSchema = nextIdx[0];
            String idxName = nextIdx[1];
            // A three-element row carries a partition name; shorter rows are treated as an
            // unpartitioned index with a null partition.
            String idxPartName = nextIdx.length == 3 ? nextIdx[2] : null;
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("idxSchema=" + idxSchema + ", idxName=" + idxName + ", idxPartName=" + idxPartName);
            }
            // Each index gets its own session built on the schema's shared connection and the
            // JChem owner name.
            DbSession dbSession = new ClientSideSession(schema.getConnection(), schema.getJccOwnerName());
            try {
                JCartIndexDescriptor idxDesc = JCartIndexDescriptor.get(dbSession, idxSchema, idxName, idxPartName);
                // subtype 1: fingerprint index
                if (idxDesc.getIdxSubType() == 1) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.info(idxDesc.getIndexSchemaName() + "." + idxDesc.getIndexName() + " is of fingerprint subtype.");
                    }
                    // Fingerprint indexes are never returned; the loop goes on to the next row.
                    continue;
                }
                // Compatibility picks the outcome: below zero returns the descriptor flagged true,
                // above zero is logged as newer data and skipped, and exactly zero falls through
                // to return it flagged false.
                if (idxDesc.getIdxCompatibility() < 0) {
                    return new IdxUpgradeInfo(idxDesc, true);
                }
                if (idxDesc.getIdxCompatibility() != 0) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.info("Version of index data " + idxDesc.getIndexSchemaName() + "." + idxDesc.getIndexName() + " is newer than the current index version.");
                    }
                    continue;
                }
                return (new IdxUpgradeInfo(idxDesc, false));
            } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Error while processing index: " + idxSchema + "." + idxName + (idxPartName == null ? "" : idxPartName), e);
                }
            }
        }
        
        // Null tells the caller that every remaining index was either skipped or failed.
        return null;
    }

    public void rebuildIndex(String idxName, String partitionName, boolean skipAutoCalcCt) throws SQLException {
        
        schema.reconnect();
        
        String partitionClause = partitionName == null ? "" : (" partition " + partitionName);
        
        // For example, idxName "S.IDX", partition "P1" and skipAutoCalcCt true give "alter index
        // S.IDX rebuild  partition P1 parameters('upgradeOnly=y,skipAutoCalcCt=y')"; with no
        // partition the clause is empty.
        String sql = "alter index " + idxName + " rebuild " + partitionClause + " parameters('upgradeOnly=y" + 
            (skipAutoCalcCt ? ",skipAutoCalcCt=y" : "") + "')";
        
        if (logger.isLoggable(Level.INFO)) {
            logger.info(sql + "...");
        }
        schema.executeSql(sql);
    }
    
    public List<String> getAutoCalcCts(JCartIndexDescriptor idxDesc) throws SQLException {
        
        ArrayList<String> l = new ArrayList<String>();
        
        // The function is qualified with the JChem owner from the descriptor's session; names are
        // embedded as quoted literals, and a null partition becomes the SQL keyword null.
        String sql = 
            "select * " +
            "from TABLE(" + idxDesc.getDbSession().getJccOwner() + 
            ".jchem_core_pkg.jctf_autocalccts(" + 
            "'" + idxDesc.getIndexSchemaName() + "', '" + idxDesc.getIndexName() + "', " +
            (idxDesc.getIndexPartitionName() == null ? "null" : ("'" + idxDesc.getIndexPartitionName() + "'")) +
            "))";
        
        // Only the first column of each row is collected; the statement is closed in finally, and
        // no rows yield an empty list.
        Statement stmt = schema.getConnection().createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sql);
            while(rs.next()) {
                l.add(rs.getString(1));
            }
        } finally {
            stmt.close();
        }
        return l;
    }
}
