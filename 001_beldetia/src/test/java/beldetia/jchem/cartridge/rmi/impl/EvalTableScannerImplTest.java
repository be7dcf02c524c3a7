package beldetia.jchem.cartridge.rmi.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.rmi.EvalTableScanner;
import beldetia.jchem.cartridge.rmi.TableScan;
import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.EvalChemTermInfo;
import beldetia.jchem.cartridge.tunnel.SessionInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.cartridge.tunnel.search.PredicateInfo;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.util.ConnectionHandler;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.rmi.NoSuchObjectException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

/**
 * Chemical terms scans of a structure table in an embedded database, asked for over RMI as
 * the database side asks for them.
 */
public class EvalTableScannerImplTest {

    @Test
    public void disposesScansOverRmi() throws Exception {
        String url = "jdbc:derby:memory:evalscan;create=true";
        File props = File.createTempFile("jcart", ".properties");
        Connection conn = DriverManager.getConnection(url, "JCC", "jcc");
        EvalTableScannerImpl scanner = new EvalTableScannerImpl();
        try {
            Writer w = new FileWriter(props);
            w.write("jchem.server.port=0\njdbc.url=" + url + "\njdbc.driver=org.apache.derby.jdbc.EmbeddedDriver\n");
            w.close();
            JccConfig.getInstance().setPropsFileName(props.getPath());
            JCartConnectionManager.getInstance().reinitializeAll();
            JCartConnectionManager.getInstance().changeUserInfo(new UserInfo("JCC", "jcc"));
            DatabaseProperties.createPropertyTable(new ConnectionHandler(conn, "JCC.JCPROPS"));
            Statement st = conn.createStatement();
            st.execute("CREATE TABLE JCC.MOLS (cd_id INT, cd_structure BLOB)");
            st.close();
            PreparedStatement ps = conn.prepareStatement("INSERT INTO JCC.MOLS VALUES (?, ?)");
            String[] mols = {"CCC", "OCCO", "CCO"};
            for (int i = 0; i < mols.length; i++) {
                ps.setInt(1, i + 1);
                ps.setBytes(2, mols[i].getBytes("US-ASCII"));
                ps.executeUpdate();
            }
            ps.close();
            EvalChemTermInfo info = new EvalChemTermInfo(1, JCartIndexDescriptor.get(new ClientSideSession(conn, "JCC"),
                    "JCC.MOLS", "JCC.JCPROPS"), new SessionInfo("1", "JCC", "jcc"), null, 1,
                    new PredicateInfo(2, Double.NaN, 4), "matchCount('[#8]')", null);

            EvalTableScanner remote = (EvalTableScanner) UnicastRemoteObject.exportObject(scanner, 0);
            TableScan scan = remote.scan(info, 100);
            assertArrayEquals(new int[] {2}, scan.getNextHits());
            scan.dispose();
            try {
                scan.getNextHits();
                fail("the scan is still exported");
            } catch (NoSuchObjectException disposed) {
            }
        } finally {
            UnicastRemoteObject.unexportObject(scanner, true);
            JCartConnectionManager.getInstance().reinitializeAll();
            conn.close();
            props.delete();
            try {
                DriverManager.getConnection("jdbc:derby:memory:evalscan;drop=true");
            } catch (SQLException dropped) {
                // Derby reports a dropped database by an exception
            }
        }
    }
}
