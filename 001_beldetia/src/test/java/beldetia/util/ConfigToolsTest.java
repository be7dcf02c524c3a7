package beldetia.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import beldetia.formats.MolImporter;
import beldetia.reaction.Standardizer;
import beldetia.struc.Molecule;

public class ConfigToolsTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * A transformation whose structure is a file beside the configuration gets the structure
     * inline, so that the Standardizer can run it.
     */
    @Test
    public void convertsStructureFilesOfAStandardizerConfiguration() throws Exception {
        File rxn = dir.newFile("deprotonate.smarts");
        Files.write(rxn.toPath(), "[C:1](=O)[OH1:2]>>[C:1](=O)[OH0-:2]\n".getBytes(StandardCharsets.UTF_8));
        File conf = dir.newFile("standardizer.xml");
        Files.write(conf.toPath(), ("<StandardizerConfiguration><Actions>"
                + "<Transformation ID=\"acid\" Type=\"Path\" Structure=\"deprotonate.smarts\"/>"
                + "</Actions></StandardizerConfiguration>").getBytes(StandardCharsets.UTF_8));
        Molecule m = MolImporter.importMol("CC(=O)O", "smiles");
        new Standardizer(ConfigTools.convertStructures(conf)).standardize(m);
        assertEquals("CC(=O)[O-]", m.toFormat("smiles"));
    }
}
