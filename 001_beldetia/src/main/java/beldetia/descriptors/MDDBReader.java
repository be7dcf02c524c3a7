package beldetia.descriptors;

import beldetia.jchem.db.MDTableHandler;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

/**
 * Reads the molecular descriptors of the structures of a structure table, in <code>cd_id</code>
 * order, as descriptor sets.
 */
public class MDDBReader {

    private final String[] mdNames;
    private final int[] filterIDs;
    private final MDTableHandler mdth;
    private final Statement stmt;
    private final ResultSet rs;
    private boolean generateId = false;
    private boolean cloneResult = true;
    private MDSet reused;
    private int lastID = -1;
    private int counter = 0;

    /**
     * Opens the descriptor tables.
     *
     * @param structureTable the structure table
     * @param conh           the connection
     * @param mdNames        the names of the descriptors read
     * @param filterQuery    an SQL query giving the <code>cd_id</code> values read, or null
     * @param filterIDs      the <code>cd_id</code> values read (sorted), or null
     * @param indexTable     whether the structure table is an index table
     * @throws MDReaderException if the tables cannot be read
     */
    public MDDBReader(String structureTable, ConnectionHandler conh, String[] mdNames,
                      String filterQuery, int[] filterIDs, boolean indexTable) throws MDReaderException {
        this.mdNames = mdNames;
        this.filterIDs = filterIDs;
        try {
            mdth = new MDTableHandler(conh, structureTable, indexTable);
            StringBuilder sql = new StringBuilder("SELECT t0.cd_id");
            for (int i = 0; i < mdNames.length; i++) {
                sql.append(", t").append(i).append(".md_data");
            }
            sql.append(" FROM ");
            for (int i = 0; i < mdNames.length; i++) {
                if (i > 0) {
                    sql.append(" JOIN ");
                }
                sql.append(MDTableHandler.getMDTableName(structureTable, mdNames[i])).append(" t").append(i);
                if (i > 0) {
                    sql.append(" ON t0.cd_id = t").append(i).append(".cd_id");
                }
            }
            if (filterQuery != null && filterQuery.trim().length() > 0) {
                sql.append(" WHERE t0.cd_id IN (").append(filterQuery).append(')');
            }
            sql.append(" ORDER BY t0.cd_id");
            stmt = conh.getConnection().createStatement();
            try {
                rs = stmt.executeQuery(sql.toString());
            } catch (SQLException e) {
                try {
                    stmt.close();
                } catch (SQLException ignored) {
                    // the original exception is reported
                }
                throw e;
            }
        } catch (SQLException e) {
            throw new MDReaderException("Cannot read descriptors of " + structureTable + ": " + e.getMessage(), e);
        }
    }

    /**
     * Sets whether the sets get running numbers (from 1) as ids instead of the
     * <code>cd_id</code> values.
     */
    public void setGenerateId(boolean generateId) {
        this.generateId = generateId;
    }

    /**
     * Sets whether each call of {@link #next()} returns a new set (true) or the same set filled
     * anew (false).
     */
    public void setCloneResult(boolean cloneResult) {
        this.cloneResult = cloneResult;
    }

    /**
     * Returns the descriptors of the next structure, or null at the end.
     *
     * @throws MDReaderException if reading fails
     */
    public MDSet next() throws MDReaderException {
        try {
            while (rs.next()) {
                int id = rs.getInt(1);
                if (filterIDs != null && Arrays.binarySearch(filterIDs, id) < 0) {
                    continue;
                }
                MDSet set = cloneResult || reused == null ? mdth.createMDSet(mdNames) : reused;
                reused = set;
                for (int i = 0; i < mdNames.length; i++) {
                    set.getDescriptor(i).fromData(DatabaseTools.readBytes(rs, i + 2));
                }
                lastID = id;
                set.setId(generateId ? ++counter : id);
                return set;
            }
            return null;
        } catch (SQLException e) {
            throw new MDReaderException("Cannot read descriptors: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the <code>cd_id</code> of the structure last read.
     */
    public int getLastID() {
        return lastID;
    }

    /**
     * Closes the reader.
     */
    public void close() {
        try {
            rs.close();
            stmt.close();
        } catch (SQLException e) {
            // nothing is left to release
        }
    }
}
