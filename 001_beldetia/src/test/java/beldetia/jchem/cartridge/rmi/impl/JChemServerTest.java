package beldetia.jchem.cartridge.rmi.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.jchem.cartridge.JChemCartModule;
import beldetia.jchem.cartridge.rmi.Admin;
import beldetia.jchem.cartridge.rmi.Directory;
import beldetia.jchem.cartridge.rmi.Dml;
import beldetia.jchem.cartridge.rmi.ErrorCache;
import beldetia.jchem.cartridge.rmi.Evaluator;
import beldetia.jchem.cartridge.rmi.FormulaSearch;
import beldetia.jchem.cartridge.rmi.JcReact;
import beldetia.jchem.cartridge.rmi.Miscellanious;
import beldetia.jchem.cartridge.rmi.MolSearch;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.rmi.client.RmiServerDesc;
import beldetia.jchem.cartridge.tunnel.InsertFpReqData;
import beldetia.jchem.cartridge.tunnel.SessionInfo;
import beldetia.jchem.cartridge.tunnel.search.ErrorRecord;
import beldetia.jchem.cartridge.tunnel.search.MolSearchParams;
import beldetia.jchem.cartridge.tunnel.search.SearchStandardizationParams;
import beldetia.jchem.cartridge.tunnel.search.TautomerSearchParams;
import beldetia.jchem.version.VersionInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The JChem Server started in a JVM of its own on a free local port, as
 * "AdminImpl --config-file F start" runs it, used by a client through the RMI
 * registry, and stopped by "AdminImpl --config-file F --no-pwprompt stop".
 */
public class JChemServerTest {

    private static int port;
    private static File props;
    private static File log;
    private static Process server;
    private static Directory directory;

    private static void writeSettings(int port, boolean markushScreening) throws Exception {
        Writer w = new FileWriter(props);
        w.write("jchem.server.host=localhost\njchem.server.port=" + port + "\nstructure.cache.id=TESTSERVER\n"
                + "license.dir=" + new File(props.getParentFile(), "no-such-licenses").getPath().replace('\\', '/') + "\n"
                + "markush.screening.enabled=" + markushScreening + "\n");
        w.close();
    }

    /** The command "AdminImpl --config-file F --no-pwprompt command" in a JVM of its own. */
    private static ProcessBuilder adminImpl(String command) {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), AdminImpl.class.getName(),
                "--config-file", props.getPath(), "--no-pwprompt", command);
    }

    @BeforeClass
    public static void startServer() throws Exception {
        ServerSocket ss = new ServerSocket(0);
        port = ss.getLocalPort();
        ss.close();
        props = File.createTempFile("jcart", ".properties");
        log = File.createTempFile("jcart", ".log");
        writeSettings(port, true);
        server = adminImpl("start").redirectErrorStream(true).redirectOutput(log).start();
        long deadline = System.currentTimeMillis() + 30000;
        while (directory == null) {
            try {
                directory = new RmiDirectory(new RmiServerDesc("localhost:" + port)).locateBypassCache();
            } catch (Exception notYetListening) {
                if (!server.isAlive() || System.currentTimeMillis() > deadline) {
                    server.destroyForcibly();
                    fail("the server did not start: " + new String(Files.readAllBytes(log.toPath())));
                }
                Thread.sleep(200);
            }
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        try {
            Process stop = adminImpl("stop").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
            assertTrue(stop.waitFor(20, TimeUnit.SECONDS));
            assertTrue("the server did not stop", server.waitFor(20, TimeUnit.SECONDS));
            assertEquals(0, server.exitValue());
        } finally {
            server.destroyForcibly();
            props.delete();
            log.delete();
        }
    }

    private static MolSearchParams params(String query, String target, int searchType) {
        return params(query, target, searchType, null);
    }

    private static MolSearchParams params(String query, String target, int searchType, String options) {
        return new MolSearchParams(0, query.getBytes(), target.getBytes(), searchType, options, false,
                new SearchStandardizationParams(null, false, false), new TautomerSearchParams(false, false, false, false),
                null);
    }

    @Test
    public void refusesAnotherJChemVersion() throws Exception {
        directory.checkVersion(VersionInfo.JCHEM_VERSION);
        try {
            directory.checkVersion("0.1");
            fail();
        } catch (RemoteException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("JChem version mismatch"));
        }
        assertTrue(directory.getEnvironment(null).startsWith("JChem version: " + VersionInfo.JCHEM_VERSION + "\n"));
    }

    @Test
    public void matchesStructures() throws Exception {
        MolSearch ms = (MolSearch) directory.get(Directory.MOLSEARCH_SERVER);
        assertTrue(ms.search(params("c1ccccc1", "Cc1ccccc1", 2)));
        assertFalse(ms.search(params("c1ccccc1", "CCO", 2)));
        assertEquals(2, ms.matchCount(params("CO", "OCCO", 2)));
        // the options as the database side writes them: search options, and options of the table
        // search and of the cartridge, which a match passes over
        assertTrue(ms.search(params("c1ccccc1", "Cc1ccccc1", -1, "sep=  t:s markushscreening:y maxHitCount:10 ")));
        assertFalse(ms.search(params("c1ccccc1", "Cc1ccccc1", -1, "sep=, t:f,maxTime:1000")));
        try {
            ms.search(params("c1ccccc1", "Cc1ccccc1", -1, "t:s noSuchOption:1"));
            fail();
        } catch (RemoteException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Invalid search option"));
        }
    }

    @Test
    public void matchesFormulas() throws Exception {
        FormulaSearch fs = (FormulaSearch) directory.get(Directory.FORMULA_SEARCH_SERVER);
        assertTrue(fs.isMatching("C7H8", "C7H8", "exact"));
        assertTrue(fs.isMatching("C7H8", "C6", "sub"));
        assertFalse(fs.isMatching("C7H8", "C6", "exact"));
    }

    @Test
    public void evaluatesChemicalTerms() throws Exception {
        Evaluator ev = (Evaluator) directory.get(Directory.EVALUATOR_SERVER);
        assertEquals("2", ev.evaluate("OCCO".getBytes(), null, "chemTerms:matchCount('[#8]')"));
        assertEquals("0", ev.evaluate("CCC".getBytes(), null, "chemTerms:matchCount('[#8]')"));
    }

    @Test
    public void convertsAndComparesStructures() throws Exception {
        Miscellanious misc = (Miscellanious) directory.get(Directory.MISCELLANIOUS_SERVER);
        String molfile = new String(misc.molconvertb("CCO".getBytes(), "smiles", "mol"));
        assertTrue(molfile, molfile.contains("V2000"));
        assertEquals(0.0, misc.getChemFpDissimilarity(0, null, "c1ccccc1CO".getBytes(), true,
                "c1ccccc1CO".getBytes(), null, null, null), 1e-9);
        assertTrue(misc.getChemFpDissimilarity(0, null, "CCCCCCN".getBytes(), true,
                "c1ccccc1CO".getBytes(), null, null, null) > 0.5);
        assertEquals(46.07, ((Double) misc.getMolProperty("CCO", null, "cd_molweight")).doubleValue(), 0.01);
    }

    @Test
    public void reactsReactants() throws Exception {
        JcReact react = (JcReact) directory.get(Directory.REACTOR_SERVER);
        // amide from acyl chloride and amine, with the hydrogen atoms mapped
        String product = react.reactSimple("[Cl:2][C:1]=O.[#7:3][H:4]>>[#7:3][C:1]=O.[Cl:2][H:4]",
                new String[] {"CC(Cl)=O", "CN"}, null, false, new SessionInfo("1", "test", null));
        Molecule[] frags = MolImporter.importMol(product).convertToFrags();
        assertEquals(2, frags.length);
        String formulas = frags[0].getFormula() + " " + frags[1].getFormula();
        assertTrue(formulas, formulas.contains("C3H7NO") && formulas.contains("ClH"));
    }

    @Test
    public void reactsAromaticReactants() throws Exception {
        JcReact react = (JcReact) directory.get(Directory.REACTOR_SERVER);
        String product = react.reactSimple("[c:1][Br:2]>>[c:1]O", new String[] {"Brc1ccccc1"}, null, false,
                new SessionInfo("1", "test", null));
        assertEquals("C6H6O", MolImporter.importMol(product).getFormula());
    }

    @Test
    public void givesProductsTheirHydrogens() throws Exception {
        JcReact react = (JcReact) directory.get(Directory.REACTOR_SERVER);
        SessionInfo session = new SessionInfo("1", "test", null);
        // propene and hydrogen, and an esterification, with no hydrogen atoms mapped
        assertEquals("CCC", react.reactSimple("[C:1]=[C:2].[H][H]>>[C:1][C:2]", new String[] {"C=CC", "[H][H]"},
                null, false, session));
        assertEquals("CC(=O)OCC", react.reactSimple("[C:1](=[O:2])O.[O:3][C:4]>>[C:1](=[O:2])[O:3][C:4]",
                new String[] {"CC(=O)O", "OCC"}, null, false, session));
    }

    @Test
    public void matchesEachReactantTemplateInItsOwnReactant() throws Exception {
        JcReact react = (JcReact) directory.get(Directory.REACTOR_SERVER);
        // the hydroxyl of the acid is not taken for the alcohol reactant
        assertEquals("OCC(=O)OC", react.reactSimple("[C:1](=[O:2])O.[O:3][C:4]>>[C:1](=[O:2])[O:3][C:4]",
                new String[] {"OCC(=O)O", "OC"}, null, false, new SessionInfo("1", "test", null)));
    }

    @Test
    public void reportsAFailedReaction() throws Exception {
        JcReact react = (JcReact) directory.get(Directory.REACTOR_SERVER);
        try {
            // a reactant with no Kekule form
            String product = react.reactSimple("[c:1][Br:2]>>[c:1]O", new String[] {"Brc1cccc1"}, null, false,
                    new SessionInfo("1", "test", null));
            fail("the error came as the product " + product);
        } catch (RemoteException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Kekul"));
        }
    }

    @Test
    public void makesFingerprintIndexData() throws Exception {
        Dml dml = (Dml) directory.get(Directory.DML_SERVER);
        InsertFpReqData req = new InsertFpReqData();
        req.fpAsBitString = "1010" + "0000000000000000000000000000" + "1";
        int[] fps = dml.createInsertData(req).fps;
        assertEquals(2, fps.length);
        assertEquals(5, fps[0]);
        assertEquals(1, fps[1]);
    }

    /** A user-defined function: joins its arguments. */
    public static class JoiningFunction implements JChemCartModule {
        public Object doFunc(String[] args) {
            return String.join("+", args);
        }
    }

    /** A class that is not a user-defined function, counting its instances. */
    public static class NotAFunction {
        static int made;

        public NotAFunction() {
            made++;
        }
    }

    @Test
    public void runsOnlyClassesThatAreUserDefinedFunctions() throws Exception {
        UserDefFuncImpl udf = new UserDefFuncImpl();
        assertEquals("a+b", udf.single(JoiningFunction.class.getName(), ",", "a,b"));
        try {
            udf.single(NotAFunction.class.getName(), null, "a");
            fail();
        } catch (RemoteException expected) {
        }
        assertEquals(0, NotAFunction.made);
    }

    @Test
    public void keepsErrorsOfSessions() throws Exception {
        ErrorCache ec = (ErrorCache) directory.get(Directory.ERROR_CACHE);
        ec.addErrorRecord("s1", new ErrorRecord(7, null, 3, "bad structure", "q"));
        ec.addErrorRecord("s1", new ErrorRecord(8, null, 4, "bad option", "q"));
        assertEquals(2, ec.getErrorCount("s1"));
        ErrorRecord[] scan7 = ec.getErrors("s1", Long.valueOf(7), 0);
        assertEquals(1, scan7.length);
        assertEquals("bad structure", scan7[0].getErrorMessage());
        // read records are removed by default
        assertEquals(1, ec.getErrorCount("s1"));
        ec.clearCache("s1");
        assertEquals(0, ec.getErrorCount("s1"));
    }

    @Test
    public void administersTheServer() throws Exception {
        Admin admin = (Admin) directory.get(Directory.ADMIN_SERVER);
        assertTrue(admin.getGlobalMemoryInfo().maxJvmMemory > 0);
        assertEquals("TESTSERVER", admin.getMyCacheId());
        assertNotNull(admin.getTaskInfos(null));
        assertTrue(admin.getLicenses(null, null).licenseMapList.isEmpty());
        assertEquals("true", admin.getProperty("markush.screening.enabled"));
        admin.execute(null, "list result timers");
        // the settings file is read again on reload
        writeSettings(port, false);
        admin.execute(null, "reload");
        assertEquals("false", admin.getProperty("markush.screening.enabled"));
        try {
            admin.execute(null, "no-such-command");
            fail();
        } catch (RemoteException expected) {
        }
    }
}
