package beldetia.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SGMLAnnotatorTest {

    /**
     * The structures found in the text are tagged, drawn into the preview page and saved as SD
     * file; the name check of de-annotation needs name to structure, which is refused here.
     */
    @Test
    public void annotatesFile() throws Exception {
        File dir = Files.createTempDirectory("sgml").toFile();
        File in = new File(dir, "paper.html");
        Files.write(in.toPath(), "<p>The solvent <i>toluene</i> (Cc1ccccc1) was used.</p>\n".getBytes("UTF-8"));
        new SGMLAnnotator().run(new String[] {in.getPath()});
        String annotated = new String(Files.readAllBytes(new File(dir, "paper_annot.html").toPath()), "UTF-8");
        assertEquals("<p>The solvent <i>toluene</i> (<chemical-structure>Cc1ccccc1</chemical-structure>) was used.</p>\n",
                annotated);
        String preview = new String(Files.readAllBytes(new File(dir, "paper.html.html").toPath()), "UTF-8");
        assertTrue(preview.contains("data:image/png;base64,"));
        String sdf = new String(Files.readAllBytes(new File(dir, "paper.sdf").toPath()), "UTF-8");
        assertTrue(sdf.startsWith("cc1ccccc1"));
        assertTrue(sdf.contains("$$$$"));
    }

    /**
     * Hits of one structure share an SD record keyed by its InChIKey; other structures get their
     * own records.
     */
    @Test
    public void sdfRecordPerStructure() throws Exception {
        File dir = Files.createTempDirectory("sgml").toFile();
        File in = new File(dir, "paper.html");
        Files.write(in.toPath(), "<p>Mix Cc1ccccc1 with CC(=O)O, then c1ccccc1C again.</p>\n".getBytes("UTF-8"));
        new SGMLAnnotator().run(new String[] {in.getPath()});
        MolImporter mi = new MolImporter(new File(dir, "paper.sdf").getPath());
        Molecule toluene = mi.read();
        Molecule acid = mi.read();
        assertNull(mi.read());
        mi.close();
        assertEquals("YXFVVABEGXRONW-UHFFFAOYSA-N", toluene.getProperty("InChIKey"));
        assertEquals(2, toluene.getProperty("Names").trim().split("\\R").length);
        assertEquals("QTBSBXVTEAMEQO-UHFFFAOYSA-N", acid.getProperty("InChIKey"));
    }

    /**
     * A structure written twice in one paragraph is tagged at each of its places.
     */
    @Test
    public void sameTextTwiceInParagraph() throws Exception {
        File dir = Files.createTempDirectory("sgml").toFile();
        File in = new File(dir, "paper.html");
        Files.write(in.toPath(), "<p>Add CC(=O)OC to CC(=O)O and CC(=O)O.</p>\n".getBytes("UTF-8"));
        new SGMLAnnotator().run(new String[] {in.getPath()});
        String annotated = new String(Files.readAllBytes(new File(dir, "paper_annot.html").toPath()), "UTF-8");
        assertEquals("<p>Add <chemical-structure>CC(=O)OC</chemical-structure> to <chemical-structure>CC(=O)O"
                + "</chemical-structure> and <chemical-structure>CC(=O)O</chemical-structure>.</p>\n", annotated);
    }

    /**
     * A word that starts and ends with brackets of two different pairs keeps them.
     */
    @Test
    public void saltInBrackets() throws Exception {
        File dir = Files.createTempDirectory("sgml").toFile();
        File in = new File(dir, "paper.html");
        Files.write(in.toPath(), "<p>Brine [Na+].[Cl-] was used.</p>\n".getBytes("UTF-8"));
        new SGMLAnnotator().run(new String[] {in.getPath()});
        String annotated = new String(Files.readAllBytes(new File(dir, "paper_annot.html").toPath()), "UTF-8");
        assertEquals("<p>Brine <chemical-structure>[Na+].[Cl-]</chemical-structure> was used.</p>\n", annotated);
    }

    /**
     * A structure is tagged where it stands as a word, not inside an earlier word that holds its
     * text.
     */
    @Test
    public void structureTaggedAtItsWord() throws Exception {
        File dir = Files.createTempDirectory("sgml").toFile();
        File in = new File(dir, "paper.html");
        Files.write(in.toPath(), "<p>Unlike EtOC(=O)C, the acid OC(=O)C is polar.</p>\n".getBytes("UTF-8"));
        new SGMLAnnotator().run(new String[] {in.getPath()});
        String annotated = new String(Files.readAllBytes(new File(dir, "paper_annot.html").toPath()), "UTF-8");
        assertEquals("<p>Unlike EtOC(=O)C, the acid <chemical-structure>OC(=O)C</chemical-structure> is polar.</p>\n",
                annotated);
    }

    /**
     * Where the platform charset is US-ASCII the file is read as UTF-8; the annotated copy keeps
     * its other characters.
     */
    @Test
    public void asciiPlatformKeepsCharacters() throws Exception {
        File dir = Files.createTempDirectory("sgml").toFile();
        File in = new File(dir, "paper.html");
        Files.write(in.toPath(), "<p>At 25 \u00b0C, CC(=O)O</p>\n".getBytes("UTF-8"));
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dfile.encoding=US-ASCII", "-cp", System.getProperty("java.class.path"),
                "beldetia.naming.SGMLAnnotator", in.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "log.txt")).start();
        assertEquals(0, p.waitFor());
        String annotated = new String(Files.readAllBytes(new File(dir, "paper_annot.html").toPath()), "UTF-8");
        assertEquals("<p>At 25 \u00b0C, <chemical-structure>CC(=O)O</chemical-structure></p>\n", annotated);
    }
}
