package beldetia.jchem.cartridge.structs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.ClientSideSession;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The cartridge defaults cached by the JChem Server, kept in an embedded database.
 */
public class JCartDefaultPropertiesTest {

    private Connection conn;
    private JcMetaDataFunctions md;

    @Before
    public void setUp() throws Exception {
        conn = DriverManager.getConnection("jdbc:derby:memory:jcdefprops;create=true", "JCC", "jcc");
        md = new JcMetaDataFunctions(new ClientSideSession(conn, "JCC"));
        md.initMetadataMaybe("JCC");
    }

    @After
    public void tearDown() throws Exception {
        conn.close();
        try {
            DriverManager.getConnection("jdbc:derby:memory:jcdefprops;drop=true");
        } catch (java.sql.SQLException dropped) {
            // Derby reports a dropped database by an exception
        }
    }

    @Test
    public void rereadsTheDefaultsOnceTheyChange() throws Exception {
        md.setDefaultProperty("tautomerDuplicateFiltering", "false");
        md.setDefaultProperty("fingerprint.numberOfBits", "512");
        md.setMasterProperty(null, JcMetaDataFunctions.DEFAULT_PROPERTIES_VALIDITY_TIMESTAMP, "1");
        JCartDefaultProperties dp = new JCartDefaultProperties(new ClientSideSession(conn, "JCC"));
        dp.checkValidityTimestamp();
        assertFalse(dp.isTautomerDuplicateFiltering());
        assertEquals("512", dp.getJChemProperty("fingerprint.numberOfBits"));

        md.setDefaultProperty("tautomerDuplicateFiltering", "true");
        md.setDefaultProperty("fingerprint.numberOfBits", "1024");
        md.setMasterProperty(null, JcMetaDataFunctions.DEFAULT_PROPERTIES_VALIDITY_TIMESTAMP, "2");
        dp.checkValidityTimestamp();
        assertTrue(dp.isTautomerDuplicateFiltering());
        assertEquals("1024", dp.getJChemProperty("fingerprint.numberOfBits"));
    }
}
