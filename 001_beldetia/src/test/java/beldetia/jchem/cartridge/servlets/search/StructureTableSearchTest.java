package beldetia.jchem.cartridge.servlets.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.rmi.TableScan;
import beldetia.jchem.cartridge.rmi.impl.EvalTableScannerImpl;
import beldetia.jchem.cartridge.rmi.impl.RmiTunnelImpl;
import beldetia.jchem.cartridge.tunnel.EvalChemTermInfo;
import beldetia.jchem.cartridge.tunnel.search.PredicateInfo;
import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.JcTableInfo;
import beldetia.jchem.cartridge.tunnel.SessionInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.cartridge.tunnel.search.SearchInfo;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.db.status.IncidentsObserver;
import beldetia.jchem.db.status.observers.JCSObserver;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.util.ConnectionHandler;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A structure table created, listed and searched by the JChem Server over
 * JDBC in an embedded database, as the database side asks for it.
 */
public class StructureTableSearchTest {

    private static final String[] STRUCTURES = {"c1ccccc1", "CCO", "Cc1ccccc1", "OC(=O)C"};

    private static File props;
    private static SessionInfo session = new SessionInfo("1", "APP", null);

    @BeforeClass
    public static void createTable() throws Exception {
        props = File.createTempFile("jcart", ".properties");
        Writer w = new FileWriter(props);
        // scans are remote objects: port 0 exports them on any free port
        w.write("jdbc.url=jdbc:derby:memory:jcsearch;create=true\njdbc.driver=org.apache.derby.jdbc.EmbeddedDriver\n"
                + "jchem.server.port=0\n");
        w.close();
        JccConfig.getInstance().setPropsFileName(props.getPath());
        JCartConnectionManager.getInstance().changeUserInfo(new UserInfo("APP", "app"));

        JcTableInfo info = new JcTableInfo();
        info.operation = JcTableInfo.CREATE;
        info.tableName = "APP.MOLS";
        info.jcPropTableName = "APP.JCPROPS";
        info.sessionInfo = session;
        RmiTunnelImpl tunnel = new RmiTunnelImpl();
        tunnel.process(info);

        ConnectionHandler ch = JCartConnectionManager.getInstance().createConnectionHandler(session, "APP.JCPROPS", true);
        try {
            UpdateHandler uh = new UpdateHandler(ch, UpdateHandler.INSERT, "APP.MOLS", null);
            for (String s : STRUCTURES) {
                uh.setStructure(s);
                uh.execute();
            }
            uh.close();
            ch.getConnection().commit();
        } finally {
            ch.close();
        }

        info.operation = JcTableInfo.LIST;
        String tables = (String) tunnel.process(info);
        assertTrue(tables, tables.contains("APP.MOLS{sep}"));
    }

    @AfterClass
    public static void tearDown() {
        JCartConnectionManager.getInstance().reinitializeAll();
        props.delete();
    }

    private static SearchInfo searchInfo(ConnectionHandler ch, String query) throws Exception {
        return searchInfo(ch, query, "");
    }

    private static SearchInfo searchInfo(ConnectionHandler ch, String query, String options) throws Exception {
        JCartIndexDescriptor desc = JCartIndexDescriptor.get(new ClientSideSession(ch.getConnection(), "APP"),
                "APP.MOLS", "APP.JCPROPS");
        return new SearchInfo(1, desc, session, null, 1, null, query, "JC_CONTAINS", options, false, null, null);
    }

    private static int[] search(String query, String optionString) throws Exception {
        ConnectionHandler ch = JCartConnectionManager.getInstance().createConnectionHandler(session, "APP.JCPROPS", true);
        SearchInfo si = searchInfo(ch, query, optionString);
        // what QueryHandlerFactory.create does once the licence is checked
        JChemSearchOptions options = new QueryHandlerFactory(si).createSearchOptions();
        JCSObserver observer = JChemSearch.createJCSObserver();
        JChemSearch jcs = new JChemSearch((IncidentsObserver) observer);
        jcs.setStructureTable(si.getTableQName());
        jcs.setSearchOptions(options);
        // the query read as the factory reads it (a query unless the search type needs a molecule)
        MolImporter mi = new MolImporter(new java.io.ByteArrayInputStream(si.getQuery().getBytes()));
        mi.setQueryMode(new QueryHandlerFactory(si).getImportQueryMode(options));
        SingleQueryHandler qh = new SingleQueryHandler(ch, jcs, new DeferredErrorHandler("1", 1, observer),
                mi.read(), Integer.MAX_VALUE, null);
        qh.start();
        int[] hits = qh.getNextHits();
        qh.dispose();
        Arrays.sort(hits);
        return hits;
    }

    @Test
    public void searchesTheTableBehindTheLicenceCheck() throws Exception {
        assertArrayEquals(new int[] {1, 3}, search("c1ccccc1", ""));
        // options of the table search and of the cartridge in one string with its own separator
        assertArrayEquals(new int[] {1}, search("c1ccccc1", "sep=, t:f,markushScreening:n"));
        assertEquals(1, search("c1ccccc1", "maxHitCount:1 earlyResults:10").length);
    }

    @Test
    public void scansTheTableWithAChemicalTermsPredicate() throws Exception {
        ConnectionHandler ch = JCartConnectionManager.getInstance().createConnectionHandler(session, "APP.JCPROPS", true);
        EvalChemTermInfo info;
        try {
            JCartIndexDescriptor desc = JCartIndexDescriptor.get(new ClientSideSession(ch.getConnection(), "APP"),
                    "APP.MOLS", "APP.JCPROPS");
            // jc_evaluate(structure, 'matchCount(...)') >= 1
            info = new EvalChemTermInfo(2, desc, session, null, 1, new PredicateInfo("1", null, 4),
                    "matchCount('[#8]')", "");
        } finally {
            ch.close();
        }
        TableScan scan = new EvalTableScannerImpl().scan(info, 100);
        try {
            int[] hits = scan.getNextHits();
            Arrays.sort(hits);
            assertArrayEquals(new int[] {2, 4}, hits);
            assertNull(scan.getNextHits());
        } finally {
            scan.dispose();
        }
    }

    @Test
    public void refusesToSearchWithoutALicence() throws Exception {
        ConnectionHandler ch = JCartConnectionManager.getInstance().createConnectionHandler(session, "APP.JCPROPS", true);
        try {
            new QueryHandlerFactory(searchInfo(ch, "CCO")).create();
            fail("searched without a licence");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("No valid license"));
        } finally {
            ch.close();
        }
    }
}
