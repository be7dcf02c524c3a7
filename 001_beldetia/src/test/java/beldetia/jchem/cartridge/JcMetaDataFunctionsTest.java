package beldetia.jchem.cartridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.servlets.indexing.CacheIdManagement;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.version.VersionInfo;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The cartridge metadata (master index tables, index descriptors, cache ids)
 * kept in an embedded database, read and written as the JChem Server and the
 * installer do it over JDBC.
 */
public class JcMetaDataFunctionsTest {

    private Connection conn;
    private JcMetaDataFunctions md;

    @Before
    public void setUp() throws Exception {
        conn = DriverManager.getConnection("jdbc:derby:memory:jcmeta;create=true", "JCC", "jcc");
        md = new JcMetaDataFunctions(new ClientSideSession(conn, "JCC"));
    }

    @After
    public void tearDown() throws Exception {
        conn.close();
        try {
            DriverManager.getConnection("jdbc:derby:memory:jcmeta;drop=true");
        } catch (java.sql.SQLException dropped) {
            // Derby reports a dropped database by an exception
        }
    }

    @Test
    public void keepsMasterAndDefaultProperties() throws Exception {
        assertFalse(md.tableExists("JCC.JC_IDX_PROPERTY"));
        md.initMetadataMaybe("JCC");
        assertTrue(md.tableExists("JCC.JC_IDX_PROPERTY"));
        md.initMetadataMaybe("JCC"); // nothing to do the second time

        md.setMasterProperty("JCC", "rmi.server.1", "localhost:1099");
        md.setMasterProperty("JCC", "rmi.server.1", "localhost:2099");
        assertEquals("localhost:2099", md.getMasterProperty("JCC", "rmi.server.1"));
        md.setMasterProperty("JCC", "rmi.server.1", null);
        assertNull(md.getMasterProperty("JCC", "rmi.server.1"));

        // a default of the owner applies until the current schema sets its own
        md.setMasterProperty("JCC", JcMetaDataFunctions.DEFAULT_PROPERTY_PREFIX + "absoluteStereo", "false");
        assertEquals("false", md.getDefaultProperty("absoluteStereo"));
        md.setDefaultProperty("absoluteStereo", "true");
        assertEquals("true", md.getDefaultProperty("absoluteStereo"));
        assertTrue(md.getMasterProperty(null, JcMetaDataFunctions.DEFAULT_PROPERTIES_VALIDITY_TIMESTAMP) != null);
    }

    @Test
    public void registersStructureCacheIds() throws Exception {
        md.initMetadataMaybe("JCC");
        CacheIdManagement cim = new CacheIdManagement();
        cim.registerCacheIdForJcc(conn, "JCC", "SERVER1", null);
        cim.registerCacheIdForJcc(conn, "JCC", "SERVER2", null);
        cim.registerCacheIdForJcc(conn, "JCC", "SERVER3", "SERVER1");
        assertEquals("[SERVER2, SERVER3]", cim.getAllJccCacheIds(conn, "JCC").toString());
        assertEquals("SERVER2;SERVER3", md.getMasterProperty("JCC", "structure.cache.id"));
    }

    @Test
    public void describesAnIndexFromItsRegistration() throws Exception {
        md.initMetadataMaybe("JCC");
        String idxQName = md.getIdxQName("JCC", "MOLIDX", null);
        md.setMasterProperty("JCC", idxQName + ".JChemProperties", "JCC.JCPROPS");
        md.setMasterProperty("JCC", idxQName + ".idxTable", "JCC.MOLIDX_JCX");
        ConnectionHandler ch = new ConnectionHandler(conn, "JCC.JCPROPS");
        DatabaseProperties.createPropertyTable(ch);
        md.setJChemPropertyForIndex("JCC.JCPROPS", "JCC.MOLIDX_JCX", false, "tableType", "4");
        md.setJChemPropertyForIndex("JCC.JCPROPS", "JCC.MOLIDX_JCX", false, "standardizerConfig", "aromatize");
        md.setJChemPropertyForIndex("JCC.JCPROPS", "JCC.MOLIDX_JCX", false, "fingerprint.numberOfBits", "512");
        md.setJChemPropertyForIndex("JCC.JCPROPS", "JCC.MOLIDX_JCX", false, "fingerprint.numberOfOnes", "2");
        md.setJChemPropertyForIndex("JCC.JCPROPS", "JCC.MOLIDX_JCX", false, "fingerprint.numberOfEdges", "6");
        md.setJChemPropertyForIndex("JCC.JCPROPS", "JCC.MOLIDX_JCX", false, "version",
                String.valueOf(VersionInfo.JCHEM_TABLE_VERSION - 1));

        JCartIndexDescriptor d = JCartIndexDescriptor.get(new ClientSideSession(conn, "JCC"), "JCC", "MOLIDX", null,
                "JCC", "MOLS", "STRUCT");
        assertEquals("JCC.JCPROPS", d.getJcptName());
        assertEquals("JCC.MOLIDX_JCX", d.getIdxTableQName());
        assertEquals("MOLIDX_JCX", d.getIdxTableName());
        assertFalse(d.isJChemTable());
        assertTrue(d.isQueryIndex());
        assertEquals("aromatize", d.getStandardizerConfig());
        assertArrayEquals(new int[] {512, 2, 6}, d.getFingerPrintProps());
        assertEquals("JCC.MOLIDX_JCX_UL", d.getUpdateLogTableName());
        assertTrue(d.getIdxCompatibility() < 0);
        // kept under the names that dropping the index deletes
        assertEquals("4", new DatabaseProperties(ch).getProperty("idxtable.JCC.MOLIDX_JCX.tableType"));
    }
}
