package beldetia.jchem.cartridge.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.jchem.cartridge.rmi.JccSecurityException;
import beldetia.jchem.cartridge.tunnel.ExUserInfo;
import beldetia.jchem.cartridge.tunnel.SessionInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.util.ConnectionHandler;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import org.junit.After;
import org.junit.Test;

/**
 * The JChem Server's connections back to the database, built from its settings.
 */
public class JCartConnectionManagerTest {

    private File props;

    private JCartConnectionManager configure(String settings) throws Exception {
        props = File.createTempFile("jcart", ".properties");
        Writer w = new FileWriter(props);
        w.write(settings);
        w.close();
        JccConfig.getInstance().setPropsFileName(props.getPath());
        JCartConnectionManager cm = JCartConnectionManager.getInstance();
        cm.reinitializeAll();
        return cm;
    }

    @After
    public void tearDown() {
        JCartConnectionManager.getInstance().reinitializeAll();
        if (props != null) {
            props.delete();
        }
    }

    @Test
    public void buildsTheOracleUrlFromTheSettings() throws Exception {
        JCartConnectionManager cm = configure("oracle.server.host=dbhost\noracle.server.port=1522\noracle.server.sid=ORCL\n");
        assertEquals("jdbc:oracle:thin:@dbhost:1522:ORCL", cm.getUrl());
        assertEquals("oracle.jdbc.OracleDriver", cm.getDriver());
    }

    @Test
    public void takesTheHostAndInstanceSentWithThePassword() throws Exception {
        JCartConnectionManager cm = configure("");
        try {
            cm.getUrl();
            fail("no database known yet");
        } catch (IllegalStateException expected) {
        }
        cm.changeUserInfo(new ExUserInfo("scott", "tiger", "orahost", "XE"));
        assertEquals("jdbc:oracle:thin:@orahost:1521:XE", cm.getUrl());
    }

    @Test
    public void connectsWithTheRecordedPassword() throws Exception {
        JCartConnectionManager cm = configure("jdbc.url=jdbc:derby:memory:jccm;create=true\n"
                + "jdbc.driver=org.apache.derby.jdbc.EmbeddedDriver\n");
        SessionInfo session = new SessionInfo("1", "app", null);
        try {
            cm.createConnectionHandler(session, "JChemProperties", true);
            fail("no password pushed yet");
        } catch (JccSecurityException expected) {
        }
        cm.changeUserInfo(new UserInfo("APP", "secret"));
        ConnectionHandler ch = cm.createConnectionHandler(session, "JChemProperties", true);
        try {
            assertTrue(ch.isConnected());
            assertEquals("JChemProperties", ch.getPropertyTable());
            assertEquals("APP", ch.getConnection().getMetaData().getUserName().toUpperCase());
        } finally {
            ch.close();
        }
    }
}
