package beldetia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

public class DatabaseToolsTest {

    @Test
    public void structuresAreReadAlikeFromBinaryAndTextColumns() throws Exception {
        Connection con = DriverManager.getConnection("jdbc:derby:memory:dbtools;create=true");
        try {
            Statement st = con.createStatement();
            st.execute("CREATE TABLE s (cd_id INT, b BLOB, c CLOB, v VARCHAR(100), n VARCHAR(10))");
            PreparedStatement ps = con.prepareStatement("INSERT INTO s VALUES (?, ?, ?, ?, ?)");
            byte[] mol = "c1ccccc1".getBytes(StandardCharsets.UTF_8);
            ps.setInt(1, 1);
            ps.setBytes(2, mol);
            ps.setString(3, "c1ccccc1");
            ps.setString(4, "c1ccccc1");
            ps.setString(5, null);
            ps.executeUpdate();
            ResultSet rs = st.executeQuery("SELECT b, c, v, n FROM s");
            rs.next();
            assertArrayEquals(mol, DatabaseTools.readBytes(rs, 1));
            assertArrayEquals(mol, DatabaseTools.readBytes(rs, 2));
            assertEquals("c1ccccc1", DatabaseTools.readString(rs, 3));
            assertNull(DatabaseTools.readBytes(rs, 4));
            rs.close();
            rs = st.executeQuery("SELECT b FROM s");
            rs.next();
            assertEquals("c1ccccc1", DatabaseTools.readString(rs, 1));
            rs.close();
        } finally {
            con.close();
        }
    }
}
