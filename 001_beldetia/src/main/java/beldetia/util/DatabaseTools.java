package beldetia.util;

import java.io.UnsupportedEncodingException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Reads structure and text columns whatever SQL type the database uses for them: binary columns
 * and BLOBs as bytes, character columns and CLOBs as text.
 */
public class DatabaseTools {

    private DatabaseTools() {
    }

    private static boolean isCharacterColumn(ResultSet rs, int column) throws SQLException {
        switch (rs.getMetaData().getColumnType(column)) {
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.NCHAR:
        case Types.NVARCHAR:
        case Types.LONGNVARCHAR:
        case Types.CLOB:
        case Types.NCLOB:
            return true;
        default:
            return false;
        }
    }

    /**
     * Returns the column's content as bytes (text columns in UTF-8), or null for SQL NULL.
     */
    public static byte[] readBytes(ResultSet rs, int column) throws SQLException {
        if (isCharacterColumn(rs, column)) {
            String s = readString(rs, column);
            return s == null ? null : toBytes(s);
        }
        if (rs.getMetaData().getColumnType(column) == Types.BLOB) {
            Blob blob = rs.getBlob(column);
            return blob == null ? null : blob.getBytes(1, (int) blob.length());
        }
        return rs.getBytes(column);
    }

    /**
     * Returns the column's content as text (binary columns read as UTF-8), or null for SQL NULL.
     */
    public static String readString(ResultSet rs, int column) throws SQLException {
        int type = rs.getMetaData().getColumnType(column);
        if (type == Types.CLOB || type == Types.NCLOB) {
            Clob clob = rs.getClob(column);
            return clob == null ? null : clob.getSubString(1, (int) clob.length());
        }
        if (isCharacterColumn(rs, column)) {
            return rs.getString(column);
        }
        byte[] bytes = readBytes(rs, column);
        if (bytes == null) {
            return null;
        }
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] toBytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
