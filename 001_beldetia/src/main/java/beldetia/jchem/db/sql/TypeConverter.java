package beldetia.jchem.db.sql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * Converts between the generic SQL types of {@link java.sql.Types} and the
 * type names of a database, and converts strings to the Java objects of SQL
 * types.
 */
public class TypeConverter {

    /**
     * Types that stand in for a type the database does not have, tried in
     * order.
     */
    private static final Map<Integer, int[]> SUBSTITUTES = new HashMap<Integer, int[]>();

    static {
        SUBSTITUTES.put(Types.BIT, new int[] {Types.TINYINT, Types.SMALLINT, Types.BOOLEAN, Types.INTEGER});
        SUBSTITUTES.put(Types.BOOLEAN, new int[] {Types.BIT, Types.TINYINT, Types.SMALLINT});
        SUBSTITUTES.put(Types.TINYINT, new int[] {Types.SMALLINT, Types.INTEGER});
        SUBSTITUTES.put(Types.SMALLINT, new int[] {Types.INTEGER});
        SUBSTITUTES.put(Types.INTEGER, new int[] {Types.NUMERIC, Types.BIGINT});
        SUBSTITUTES.put(Types.BIGINT, new int[] {Types.NUMERIC, Types.DECIMAL});
        SUBSTITUTES.put(Types.FLOAT, new int[] {Types.DOUBLE, Types.REAL, Types.NUMERIC});
        SUBSTITUTES.put(Types.REAL, new int[] {Types.FLOAT, Types.DOUBLE});
        SUBSTITUTES.put(Types.DOUBLE, new int[] {Types.FLOAT, Types.REAL, Types.NUMERIC});
        SUBSTITUTES.put(Types.VARCHAR, new int[] {Types.NVARCHAR, Types.CHAR});
        SUBSTITUTES.put(Types.LONGVARCHAR, new int[] {Types.CLOB, Types.LONGNVARCHAR, Types.VARCHAR});
        SUBSTITUTES.put(Types.CLOB, new int[] {Types.LONGVARCHAR, Types.NCLOB});
        SUBSTITUTES.put(Types.LONGVARBINARY, new int[] {Types.BLOB, Types.VARBINARY});
        SUBSTITUTES.put(Types.BLOB, new int[] {Types.LONGVARBINARY, Types.VARBINARY});
        SUBSTITUTES.put(Types.VARBINARY, new int[] {Types.LONGVARBINARY, Types.BLOB});
        SUBSTITUTES.put(Types.TIMESTAMP, new int[] {Types.DATE});
    }

    /** Type names of the database by SQL type code (first suitable entry). */
    private final Map<Integer, String> localTypes = new HashMap<Integer, String>();

    /**
     * Reads the type information of the database.
     *
     * @param con connection to the database
     * @throws SQLException on database error
     */
    public TypeConverter(Connection con) throws SQLException {
        DatabaseMetaData dbmd = con.getMetaData();
        ResultSet rs = dbmd.getTypeInfo();
        try {
            while (rs.next()) {
                String name = rs.getString("TYPE_NAME");
                int code = rs.getInt("DATA_TYPE");
                String old = localTypes.get(code);
                // the name that equals the generic name wins, else the first one
                if (old == null || (!old.equalsIgnoreCase(genericName(code))
                        && name.equalsIgnoreCase(genericName(code)))) {
                    localTypes.put(code, name);
                }
            }
        } finally {
            rs.close();
        }
    }

    private static String genericName(int code) {
        try {
            return JDBCType.valueOf(code).getName();
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * Returns the name of the database's type for a generic SQL type, or of
     * the closest type the database has.
     *
     * @param code a type code of {@link java.sql.Types}
     * @return the type name, or null if the database has none that fits
     */
    public String getLocalTypeByCode(int code) {
        String name = localTypes.get(code);
        if (name == null && SUBSTITUTES.containsKey(code)) {
            for (int sub : SUBSTITUTES.get(code)) {
                name = localTypes.get(sub);
                if (name != null) {
                    break;
                }
            }
        }
        return name;
    }

    /**
     * Converts a string to the Java object that a column of the given SQL
     * type takes. An empty or null string gives null.
     *
     * @param value the value as text
     * @param sqlType a type code of {@link java.sql.Types}
     * @return the converted value
     * @throws SQLException if the text does not fit the type
     */
    public static Object convert(String value, int sqlType) throws SQLException {
        if (value == null) {
            return null;
        }
        String v = value.trim();
        if (v.length() == 0 && sqlType != Types.CHAR && sqlType != Types.VARCHAR
                && sqlType != Types.LONGVARCHAR && sqlType != Types.CLOB
                && sqlType != Types.NCHAR && sqlType != Types.NVARCHAR) {
            return null;
        }
        try {
            switch (sqlType) {
                case Types.BIT:
                case Types.BOOLEAN:
                    if (v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes")) {
                        return Boolean.TRUE;
                    }
                    if (v.equals("0") || v.equalsIgnoreCase("false") || v.equalsIgnoreCase("no")) {
                        return Boolean.FALSE;
                    }
                    throw new SQLException("Not a boolean value: " + value);
                case Types.TINYINT:
                case Types.SMALLINT:
                case Types.INTEGER:
                    return Integer.valueOf(v);
                case Types.BIGINT:
                    return Long.valueOf(v);
                case Types.REAL:
                    return Float.valueOf(v);
                case Types.FLOAT:
                case Types.DOUBLE:
                    return Double.valueOf(v);
                case Types.NUMERIC:
                case Types.DECIMAL:
                    return new BigDecimal(v);
                case Types.DATE:
                    return Date.valueOf(v);
                case Types.TIME:
                    return Time.valueOf(v);
                case Types.TIMESTAMP:
                    return Timestamp.valueOf(v);
                case Types.BINARY:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                case Types.BLOB:
                    return value.getBytes();
                default:
                    return value;
            }
        } catch (IllegalArgumentException e) {
            // NumberFormatException is an IllegalArgumentException too
            throw new SQLException("Cannot convert '" + value + "' to SQL type "
                    + genericName(sqlType) + ": " + e.getMessage());
        }
    }
}
