package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Regeneration of a structure table in advance: the recalculated values are
 * written into a temporary table beside the live one, and applied to it
 * later (by the {@link Updater}) while the rows changed since are
 * recalculated.
 * <p>
 * The temporary table is recorded in the table's properties
 * "preregen.type" (the regeneration type, see {@link RegenerationChecker})
 * and "preregen.status" ("1" when the data are complete).
 */
public class PreRegeneration {

    /** Suffix of the temporary table. */
    public static final String TEMP_TABLE_SUFFIX = "_PR";

    private final ConnectionHandler conh;
    private final DatabaseProperties dbProps;

    public PreRegeneration(ConnectionHandler conh) throws SQLException {
        this.conh = conh;
        this.dbProps = new DatabaseProperties(conh);
    }

    public DatabaseProperties getDbProperties() {
        return dbProps;
    }

    /**
     * Returns the name of the temporary table of a structure table.
     */
    public static String getTempTableName(String tableName) {
        return tableName + TEMP_TABLE_SUFFIX;
    }

    private String qualified(String tableName) throws SQLException {
        return TableInfo.getTableNameWithSchema(conh.getConnection(), tableName);
    }

    /**
     * Creates the temporary table with the columns of the structure table,
     * without constraints.
     *
     * @param tableName the structure table
     * @param regenerationType the regeneration type it will hold
     */
    public void createTempTable(String tableName, int regenerationType) throws SQLException {
        Connection con = conh.getConnection();
        StringBuilder sb = new StringBuilder("CREATE TABLE ")
                .append(getTempTableName(tableName)).append(" (");
        Statement stmt = con.createStatement();
        try {
            ResultSet rs = stmt.executeQuery("SELECT * FROM " + tableName + " WHERE 1=2");
            try {
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    if (i > 1) {
                        sb.append(", ");
                    }
                    sb.append(md.getColumnName(i)).append(' ').append(md.getColumnTypeName(i));
                    switch (md.getColumnType(i)) {
                        case Types.CHAR:
                        case Types.VARCHAR:
                        case Types.NCHAR:
                        case Types.NVARCHAR:
                            sb.append('(').append(md.getPrecision(i)).append(')');
                            break;
                        default:
                            break;
                    }
                }
            } finally {
                rs.close();
            }
            sb.append(')');
            stmt.executeUpdate(sb.toString());
        } finally {
            stmt.close();
        }
        String table = qualified(tableName);
        dbProps.setTableProperty(table, "preregen.type", String.valueOf(regenerationType));
        dbProps.setTableProperty(table, "preregen.status", null);
    }

    /**
     * Drops the temporary table and forgets it.
     */
    public void removeTempTable(String tableName) throws SQLException {
        String table = qualified(tableName);
        dbProps.setTableProperty(table, "preregen.type", null);
        dbProps.setTableProperty(table, "preregen.status", null);
        DBUtil.dropTable(conh.getConnection(), getTempTableName(tableName));
    }

    /**
     * Tells whether complete pre-regenerated data wait for a table.
     */
    public boolean preRegeneratedDataExist(String tableName) throws SQLException {
        return "1".equals(dbProps.getTableProperty(qualified(tableName), "preregen.status"))
                && TableInfo.isTableExists(conh, getTempTableName(tableName));
    }

    /**
     * Returns the regeneration type of the pre-regenerated data, -1 if
     * unknown.
     */
    public int getPreRegenerationType(String tableName) throws SQLException {
        String type = dbProps.getTableProperty(qualified(tableName), "preregen.type");
        try {
            return (type == null) ? -1 : Integer.parseInt(type.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Copies the pre-regenerated values into the structure table and marks
     * the rows as pre-calculated. Type 1 copies the Chemical Terms columns,
     * type 2 the calculated cd_ columns, type 0 both.
     */
    public void applyRegeneratedData(String tableName) throws SQLException {
        String table = qualified(tableName);
        int type = getPreRegenerationType(tableName);
        List<String> ctCols = new ArrayList<String>();
        for (String c : dbProps.getChemTermColumns(table)) {
            ctCols.add(c.toUpperCase());
        }
        Connection con = conh.getConnection();
        Statement stmt = con.createStatement();
        try {
            ResultSet rs = stmt.executeQuery("SELECT * FROM " + getTempTableName(tableName));
            try {
                ResultSetMetaData md = rs.getMetaData();
                List<Integer> cols = new ArrayList<Integer>();
                boolean hasPreCalculated = false;
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String name = md.getColumnName(i).toUpperCase();
                    boolean ct = ctCols.contains(name);
                    boolean calculated = name.startsWith("CD_")
                            && !Arrays.asList("CD_ID", "CD_STRUCTURE", "CD_TIMESTAMP",
                                    "CD_PRE_CALCULATED").contains(name);
                    hasPreCalculated |= name.equals("CD_PRE_CALCULATED");
                    if ((ct && type != 2) || (calculated && type != 1)) {
                        cols.add(i);
                    }
                }
                StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
                for (int c : cols) {
                    sql.append(md.getColumnName(c)).append(" = ?, ");
                }
                if (hasPreCalculated) {
                    sql.append("cd_pre_calculated = 1");
                } else if (cols.isEmpty()) {
                    return;
                } else {
                    sql.setLength(sql.length() - 2);
                }
                sql.append(" WHERE cd_id = ?");
                PreparedStatement ps = con.prepareStatement(sql.toString());
                try {
                    while (rs.next()) {
                        int p = 1;
                        for (int c : cols) {
                            Object value = rs.getObject(c);
                            if (value == null) {
                                ps.setNull(p++, md.getColumnType(c));
                            } else {
                                ps.setObject(p++, value);
                            }
                        }
                        ps.setInt(p, rs.getInt("cd_id"));
                        ps.executeUpdate();
                    }
                } finally {
                    ps.close();
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
    }
}
