package beldetia.jchem.db;

import java.io.IOException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

/**
 * LOB handling of {@link UpdateHandler} for Oracle: CLOB values are built on
 * the connection, and LOBs too big to bind in the INSERT are written after
 * the row exists.
 */
class UpdateHandlerOracle {

    private UpdateHandlerOracle() {
    }

    /**
     * Creates a CLOB holding a text.
     *
     * @param con the connection
     * @param text the text, null gives an empty CLOB
     * @return the CLOB
     * @throws SQLException on database error
     */
    static Clob getCLOB(Connection con, String text) throws SQLException {
        Clob clob = con.createClob();
        if (text != null) {
            clob.setString(1, text);
        }
        return clob;
    }

    /**
     * Writes the full values of big LOB fields into the row of an ID.
     *
     * @param con the connection
     * @param bigLOBs the fields (of type {@link UpdateHandler.Field})
     * @param tableName the structure table
     * @param id the cd_id of the row
     * @throws SQLException on database error
     * @throws IOException if a value cannot be read
     */
    static void updateBigLOBs(Connection con, List bigLOBs, String tableName, int id)
            throws SQLException, IOException {
        for (Object o : bigLOBs) {
            UpdateHandler.Field field = (UpdateHandler.Field) o;
            PreparedStatement ps = con.prepareStatement(
                    "UPDATE " + tableName + " SET " + field.name + " = ? WHERE cd_id = ?");
            Clob tempClob = null;
            try {
                Object value = field.value;
                if (field.type == Types.CLOB) {
                    if (value instanceof Clob) {
                        ps.setClob(1, (Clob) value);
                    } else if (value instanceof byte[]) {
                        tempClob = getCLOB(con, new String((byte[]) value, "ASCII"));
                        ps.setClob(1, tempClob);
                    } else {
                        tempClob = getCLOB(con, (String) value);
                        ps.setClob(1, tempClob);
                    }
                } else if (value instanceof Clob) {
                    Clob clob = (Clob) value;
                    ps.setBytes(1, clob.getSubString(1, (int) clob.length()).getBytes("ASCII"));
                } else if (value instanceof String) {
                    ps.setBytes(1, ((String) value).getBytes("ASCII"));
                } else {
                    ps.setBytes(1, (byte[]) value);
                }
                ps.setInt(2, id);
                ps.executeUpdate();
            } finally {
                try {
                    ps.close();
                } finally {
                    if (tempClob != null) {
                        tempClob.free();
                    }
                }
            }
        }
    }
}
