package beldetia.jchem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.TestDatabase;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jcsearch command line: searching structure files and a table.
 */
public class SearchTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clearDotDir() {
        System.clearProperty(DotfileUtil.DOTDIR_PROPERTY);
    }

    private List<String> lines(File f) throws Exception {
        List<String> result = new ArrayList<String>();
        for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (l.trim().length() > 0) {
                result.add(l.trim());
            }
        }
        return result;
    }

    private File smilesFile() throws Exception {
        File in = tmp.newFile("in.smi");
        FileOutputStream os = new FileOutputStream(in);
        os.write("CCO\nc1ccccc1\nCc1ccccc1\nOc1ccccc1\nCCN\n".getBytes(StandardCharsets.US_ASCII));
        os.close();
        return in;
    }

    @Test
    public void searchInFile() throws Exception {
        File in = smilesFile();
        File out = new File(tmp.getRoot(), "hits.smi");
        Search.mainWithoutExit(new String[] {"-q", "c1ccccc1", "-f", "smiles", "-o", out.getPath(),
            in.getPath()});
        assertEquals(3, lines(out).size());

        out = new File(tmp.getRoot(), "full.smi");
        Search.mainWithoutExit(new String[] {"-q", "OCC", "-t:d", "-f", "smiles", "-o",
            out.getPath(), in.getPath()});
        assertEquals(1, lines(out).size());
    }

    @Test
    public void duplicateSearchIgnoresChargeOrHydrogens() throws Exception {
        File out = new File(tmp.getRoot(), "dup.smi");
        File in = smilesFile();
        Search.mainWithoutExit(new String[] {"-q", "CC[O-]", "-t:d", "--charge:i", "-f", "smiles", "-o",
            out.getPath(), in.getPath()});
        assertEquals("[CCO]", lines(out).toString());
        Search.mainWithoutExit(new String[] {"-q", "CC[OH2]", "-t:d", "--implicitHMatching:i", "-f", "smiles",
            "-o", out.getPath(), in.getPath()});
        assertEquals("[CCO]", lines(out).toString());
    }

    @Test
    public void similarityHitsPassTheChemicalTermsFilterWithItsConfig() throws Exception {
        File cfg = tmp.newFile("ct.xml");
        Files.write(cfg.toPath(), "<Evaluator><Function ID=\"f\" Class=\"beldetia.jep.function.Fix\"/></Evaluator>"
            .getBytes(StandardCharsets.US_ASCII));
        File out = new File(tmp.getRoot(), "similar-c.smi");
        Search.mainWithoutExit(new String[] {"-q", "Oc1ccccc1", "-t:i:0.7", "-e", "match(f('isotope'), 'O')", "-c",
            cfg.getPath(), "-f", "smiles", "-o", out.getPath(), smilesFile().getPath()});
        assertEquals("[Oc1ccccc1]", lines(out).toString());
    }

    @Test
    public void kekuleAndAromaticFormsMatch() throws Exception {
        File in = smilesFile();
        File out = new File(tmp.getRoot(), "kekule.smi");
        Search.mainWithoutExit(new String[] {"-q", "C1=CC=CC=C1", "-f", "smiles", "-o", out.getPath(),
            in.getPath()});
        assertEquals(3, lines(out).size());

        File kekule = tmp.newFile("kekule-in.smi");
        Files.write(kekule.toPath(), "CC1=CC=CC=C1\nO=C1C=CC=CN1\n".getBytes(StandardCharsets.US_ASCII));
        out = new File(tmp.getRoot(), "aromatic.smi");
        Search.mainWithoutExit(new String[] {"-q", "c1ccccc1", "-f", "smiles", "-o", out.getPath(),
            kekule.getPath()});
        assertEquals(1, lines(out).size());
        // 2-pyridone is aromatic under the Daylight-type rule (-d) only
        out = new File(tmp.getRoot(), "daylight.smi");
        Search.mainWithoutExit(new String[] {"-d", "-q", "O=c1cccc[nH]1", "-f", "smiles", "-o",
            out.getPath(), kekule.getPath()});
        assertEquals(1, lines(out).size());
    }

    @Test
    public void hitColoringIsWrittenToMrv() throws Exception {
        File in = tmp.newFile("ald.smi");
        Files.write(in.toPath(), "CCC=O\n".getBytes(StandardCharsets.US_ASCII));
        File out = new File(tmp.getRoot(), "hits.mrv");
        Search.mainWithoutExit(new String[] {"-0", "-q", "C=O", "--hitColoring", "--hitColor:#00FF00", "-f",
            "mrv", "-o", out.getPath(), in.getPath()});
        String mrv = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        assertTrue(mrv, mrv.contains("atomSetRGB=\"1:#000000,2:#00ff00\""));
        assertTrue(mrv, mrv.contains("<atom id=\"a4\" elementType=\"O\" mrvSetSeq=\"2\"/>"));
        assertTrue(mrv, mrv.contains("<atom id=\"a1\" elementType=\"C\" mrvSetSeq=\"1\"/>"));
        assertTrue(mrv, mrv.contains("order=\"2\" mrvSetSeq=\"2\""));
    }

    /** All hits of a homology query are written as group hits for every target, not only the first. */
    @Test
    public void allHitsOfHomologyQueryAreGroupHitsForEveryTarget() throws Exception {
        File query = tmp.newFile("alkyl.mrv");
        Files.write(query.toPath(), ("<cml><MDocument><MChemicalStruct><molecule molID=\"m1\"><atomArray>"
            + "<atom id=\"a1\" elementType=\"R\" mrvPseudo=\"ALKYL\" x2=\"0\" y2=\"0\"/>"
            + "<atom id=\"a2\" elementType=\"O\" x2=\"1.54\" y2=\"0\"/></atomArray><bondArray>"
            + "<bond atomRefs2=\"a1 a2\" order=\"1\"/></bondArray></molecule></MChemicalStruct></MDocument></cml>")
            .getBytes(StandardCharsets.UTF_8));
        File in = tmp.newFile("alcohols.smi");
        Files.write(in.toPath(), "CCO\nCCCO\n".getBytes(StandardCharsets.US_ASCII));
        File out = new File(tmp.getRoot(), "allhits.txt");
        Search.mainWithoutExit(new String[] {"-q", query.getPath(), "--allHits", "-f", "smiles", "-o",
            out.getPath(), in.getPath()});
        assertEquals("[# 1 hit, 1: (2) (3), CCO, # 1 hit, 1: (3) (4), CCCO]", lines(out).toString());
    }

    @Test
    public void smilesHitsGetCoordinatesInMolfileOutput() throws Exception {
        File in = smilesFile();
        File out = new File(tmp.getRoot(), "hits.sdf");
        Search.mainWithoutExit(new String[] {"-q", "Oc1ccccc1", "-f", "sdf", "-o", out.getPath(),
            in.getPath()});
        String sdf = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        assertTrue(sdf, !sdf.contains("0.0000    0.0000    0.0000 O"));
    }

    @Test
    public void smartsQueryKeepsItsChirality() throws Exception {
        File in = tmp.newFile("stereo.smi");
        Files.write(in.toPath(), "C[C@H](N)O R\nC[C@@H](N)O S\nCC(N)O any\n".getBytes(StandardCharsets.US_ASCII));
        File out = new File(tmp.getRoot(), "stereo-hits.txt");
        Search.mainWithoutExit(new String[] {"-t:f", "-q", "N[C@@H](C)O", "-f", ":Tname", "-o",
            out.getPath(), in.getPath()});
        assertEquals("[R]", lines(out).toString());
    }

    @Test
    public void smartsQueryKeepsItsDoubleBondStereo() throws Exception {
        File in = tmp.newFile("ct.smi");
        Files.write(in.toPath(), "C/C=C/C trans\nC/C=C\\C cis\nCC=CC any\n".getBytes(StandardCharsets.US_ASCII));
        File out = new File(tmp.getRoot(), "ct-hits.txt");
        Search.mainWithoutExit(new String[] {"-q", "C/C=C\\C", "-f", ":Tname", "-o", out.getPath(), in.getPath()});
        assertEquals("[cis]", lines(out).toString());
    }

    @Test
    public void duplicateSearchTellsDeuteriumApart() throws Exception {
        File in = tmp.newFile("d.smi");
        Files.write(in.toPath(), "CO h\n[2H]CO d\n".getBytes(StandardCharsets.US_ASCII));
        File out = new File(tmp.getRoot(), "d-hits.txt");
        Search.mainWithoutExit(new String[] {"-t:d", "-q", "CO", "-f", ":Tname", "-o", out.getPath(), in.getPath()});
        assertEquals("[h]", lines(out).toString());
    }

    /** A table "mols" of the structures (NAME column empty), set as the database of the settings. */
    private File table(String... smiles) throws Exception {
        File dbDir = tmp.newFolder("db");
        File dotDir = tmp.newFolder("dot");
        TestDatabase.writeDotJchem(dotDir, dbDir);
        System.setProperty(DotfileUtil.DOTDIR_PROPERTY, dotDir.getPath());
        ConnectionHandler ch = TestDatabase.open(dbDir);
        try {
            String table = TestDatabase.createTable(ch, "mols", 0, false);
            UpdateHandler uh = new UpdateHandler(ch, UpdateHandler.INSERT, table, null);
            for (String s : smiles) {
                uh.setStructure(s);
                uh.execute();
            }
            uh.close();
        } finally {
            ch.close();
        }
        JChemSearch.clearCache();
        return dbDir;
    }

    @Test
    public void searchInTable() throws Exception {
        File dbDir = table("CCO", "c1ccccc1", "Cc1ccccc1", "Oc1ccccc1", "CCN");
        File out = new File(tmp.getRoot(), "dbhits.smi");
        Search.mainWithoutExit(new String[] {"-q", "c1ccccc1", "-f", "smiles", "-o", out.getPath(),
            "DB:mols"});
        TestDatabase.close(null, dbDir);
        assertEquals(3, lines(out).size());
    }

    @Test
    public void tableHitsInFilterOrderCarryTheirOwnDissimilarity() throws Exception {
        File dbDir = table("c1ccccc1", "Oc1ccccc1");
        File out = new File(tmp.getRoot(), "similar.sdf");
        Search.mainWithoutExit(new String[] {"-q", "Oc1ccccc1", "-t:i:0.9", "-F",
            "SELECT cd_id FROM mols ORDER BY cd_id DESC", "-f", "sdf", "-o", out.getPath(), "DB:mols"});
        TestDatabase.close(null, dbDir);
        String[] records = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).split("\\$\\$\\$\\$");
        // phenol (cd_id 2) comes first and is the query itself
        assertTrue(records[0], records[0].contains("O   0") && records[0].matches("(?s).*<dissimilarity>\\s+0\\.0\\s.*"));
    }

    @Test
    public void emptyColumnOfTableHitIsWrittenAsNoValue() throws Exception {
        File dbDir = table("c1ccccc1", "CCO");
        File out = new File(tmp.getRoot(), "dbfields.txt");
        Search.mainWithoutExit(new String[] {"-q", "c1ccccc1", "-f", ":Mname:cd_id", "-o", out.getPath(),
            "DB:mols"});
        TestDatabase.close(null, dbDir);
        assertEquals("[c1ccccc1\t\t1]", lines(out).toString());
    }
}
