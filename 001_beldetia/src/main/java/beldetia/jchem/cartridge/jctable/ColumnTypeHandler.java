package beldetia.jchem.cartridge.jctable;

import beldetia.jchem.cartridge.dbsession.DbSession;

import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Passes the values of user defined and Chemical Terms columns of structure
 * and index tables as text, converting them by the SQL type of the column.
 */
public class ColumnTypeHandler {

    private ColumnTypeHandler() {
    }

    /**
     * The SQL type (java.sql.Types) of a column of a [schema.]table.
     */
    public static int getColumnType(DbSession dbSession, String tableQName, String colName) throws SQLException {
        int dotPos = tableQName.indexOf('.');
        String schema = dotPos == -1 ? dbSession.getImpersonatedUser() : tableQName.substring(0, dotPos);
        String table = tableQName.substring(dotPos + 1);
        DatabaseMetaData md = dbSession.getConnection().getMetaData();
        ResultSet rs = md.getColumns(null, schema.toUpperCase(), table.toUpperCase(), colName.toUpperCase());
        try {
            if (!rs.next()) {
                throw new IllegalArgumentException("No column " + colName + " in " + tableQName);
            }
            return rs.getInt("DATA_TYPE");
        } finally {
            rs.close();
        }
    }

    private static boolean isNumeric(int type) {
        switch (type) {
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.INTEGER:
        case Types.SMALLINT:
        case Types.TINYINT:
        case Types.BIGINT:
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
            return true;
        default:
            return false;
        }
    }

    /**
     * Reads a column value as text: numbers in plain notation.
     */
    public static String getValue(DbSession dbSession, String tableQName, String jcptName, boolean isJChemTable,
            String colName, ResultSet rs, int colIdx) throws SQLException {
        if (isNumeric(getColumnType(dbSession, tableQName, colName))) {
            BigDecimal d = rs.getBigDecimal(colIdx);
            return d == null ? null : d.stripTrailingZeros().toPlainString();
        }
        return rs.getString(colIdx);
    }

    /**
     * Sets a statement parameter to the value given as text, converted to the column's type.
     */
    public static void setValue(DbSession dbSession, String tableQName, String jcptName, boolean isJChemTable,
            String colName, String value, PreparedStatement ps, int paramIdx) throws SQLException {
        int type = getColumnType(dbSession, tableQName, colName);
        if (value == null) {
            ps.setNull(paramIdx, type);
        } else if (isNumeric(type)) {
            ps.setBigDecimal(paramIdx, new BigDecimal(value.trim()));
        } else {
            ps.setString(paramIdx, value);
        }
    }
}
