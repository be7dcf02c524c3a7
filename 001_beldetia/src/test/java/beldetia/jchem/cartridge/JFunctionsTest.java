package beldetia.jchem.cartridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oresident.ErrorCacheSp;
import beldetia.jchem.cartridge.resultset.CdIdResultSet;
import beldetia.jchem.cartridge.rmi.impl.DirectoryImpl;
import beldetia.jchem.cartridge.rmi.impl.errcache.ErrorCacheImpl;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.util.JccConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.rmi.server.UnicastRemoteObject;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Entry points that the database's SQL functions call, run in the JVM of the
 * JChem Server: a session that is not the database's own gets the server
 * objects of this JVM, with no RMI in between. Entry points that need no
 * server run in the database's own session, on the connection that the
 * stand-in for the database host hands out.
 */
public class JFunctionsTest {

    private static File props;

    @BeforeClass
    public static void createServerObjects() throws Exception {
        props = File.createTempFile("jcart", ".properties");
        Writer w = new FileWriter(props);
        w.write("jchem.server.port=0\nstructure.cache.id=INJVM\n");
        w.close();
        JccConfig.getInstance().setPropsFileName(props.getPath());
        if (DirectoryImpl.getInstance() == null) {
            DirectoryImpl.createInstance();
        }
        RmiDirectory.instance = RmiDirectory.instance(new ClientSideSession(null, "JCC"));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        RmiDirectory.instance = null;
        UnicastRemoteObject.unexportObject(DirectoryImpl.getInstance(), true);
        UnicastRemoteObject.unexportObject(ErrorCacheImpl.instance(), true);
        props.delete();
    }

    @Test
    public void convertsStructures() throws Exception {
        // jc_molconvert(structure, 'mol')
        String molfile = JFunctions.molconvert("CCO", null, "mol", null, null, null, null, null, null, null);
        assertTrue(molfile, molfile.contains("V2000"));
    }

    @Test
    public void standardizesStructures() throws Exception {
        // jc_standardize(structure, 'config:aromatize outFormat:smiles')
        String smiles = JFunctions.standardize("C1=CC=CC=C1", "config:aromatize outFormat:smiles");
        assertEquals("c1ccccc1", smiles);
    }

    @Test
    public void matchesFormulas() throws Exception {
        // the formula search function
        String[] result = new String[1];
        assertNull(JccFormulaSearch.isMatching("C2H6O", "C2H6O", "t:exact", result));
        assertEquals("1", result[0]);
        assertNull(JccFormulaSearch.isMatching("C2H6O", "C3", "t:sub", result));
        assertEquals("0", result[0]);
    }

    @Test
    public void reachesTheErrorCache() throws Exception {
        // the error cache is made in this JVM as the other server objects are
        assertNull(ErrorCacheSp.setCleanUpInterval(60000));
    }

    @Test
    public void setsDefaultPropertiesInTheDatabaseSession() throws Exception {
        System.setProperty("sqlj.runtime.url", "jdbc:derby:memory:jspsession;create=true");
        System.setProperty("sqlj.runtime.user", "JCC");
        try {
            // the owner is named, as the embedded database has no cartridge package to ask
            JavaStoredProcSession.instance("JCC");
            JFunctions.setDefaultProperty("absoluteStereo", "true");
            assertEquals("true", JcMetaDataFunctions.getJspInstance().getDefaultProperty("absoluteStereo"));
        } finally {
            System.clearProperty("sqlj.runtime.url");
            System.clearProperty("sqlj.runtime.user");
        }
    }

    @Test
    public void handsOutTheRowidsOfScanHits() throws Exception {
        System.setProperty("sqlj.runtime.url", "jdbc:derby:memory:jspsession;create=true");
        System.setProperty("sqlj.runtime.user", "JCC");
        try {
            Statement st = JavaStoredProcSession.instance("JCC").getConnection().createStatement();
            st.execute("CREATE TABLE JCC.MOLIDX_JCX (cd_id INT, rid VARCHAR(18))");
            st.execute("INSERT INTO JCC.MOLIDX_JCX VALUES (1, 'AAA'), (2, 'AAB'), (3, 'AAC')");
            st.close();
            // the hits of a scan of an index table, handed to the database by getRowids
            JFunctions.addScanResult(11, new CdIdResultSet("JCC.MOLIDX_JCX", false, new int[] {3, 1}, Long.MAX_VALUE));
            ResultSet[] rowids = new ResultSet[1];
            assertNull(JFunctions.getRowids(11, 10, rowids));
            TreeSet<String> got = new TreeSet<String>();
            while (rowids[0].next()) {
                got.add(rowids[0].getString(1));
            }
            assertEquals("[AAA, AAC]", got.toString());
            assertNull(JFunctions.closeScanResultSet(11));
        } finally {
            System.clearProperty("sqlj.runtime.url");
            System.clearProperty("sqlj.runtime.user");
        }
    }
}
