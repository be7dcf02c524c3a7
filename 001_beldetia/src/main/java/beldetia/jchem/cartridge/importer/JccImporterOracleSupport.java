package beldetia.jchem.cartridge.importer;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.BLOB;

/**
 * Oracle specific helpers of loading data into the database.
 */
public class JccImporterOracleSupport {

    private JccImporterOracleSupport() {
    }

    /**
     * Creates a session-long temporary BLOB holding the bytes. The caller frees it.
     */
    public static BLOB getTmpBLOB(Connection conn, byte[] bytes) throws SQLException, IOException {
        BLOB blob = BLOB.createTemporary(conn, false, BLOB.DURATION_SESSION);
        OutputStream os = blob.setBinaryStream(1L);
        try {
            os.write(bytes);
        } finally {
            os.close();
        }
        return blob;
    }
}
