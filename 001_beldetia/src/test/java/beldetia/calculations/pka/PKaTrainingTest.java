package beldetia.calculations.pka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.util.DotfileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;

public class PKaTrainingTest {

    private static String record(String smiles, double pKa, int id) throws Exception {
        return MolImporter.importMol(smiles).toFormat("mol") + "\n> <pKa1>\n" + pKa + "\n\n> <ID1>\n" + id
                + "\n\n$$$$\n";
    }

    /**
     * Training files the experimental values under their groups; the correction library then
     * gives the trained value to the calculator.
     */
    @Test
    public void trainedLibraryCorrectsCalculator() throws Exception {
        File dot = Files.createTempDirectory("dot").toFile();
        String oldDot = System.setProperty(DotfileUtil.DOTDIR_PROPERTY, dot.getPath());
        try {
            String sdf = record("CC(=O)O", 4.8, 4) + record("OC(=O)c1ccccc1", 4.2, 1) + record("CCC(=O)O", 4.9, 5);
            File validation = new File(dot, "validation.txt");
            MolImporter importer = new MolImporter(new ByteArrayInputStream(sdf.getBytes("UTF-8")), "sdf");
            PKaTraining.calculatepKaIncrements(importer, "Acids", validation.getPath());

            File library = new File(dot, "calculations/training/acids.pkadata");
            ZipFile zip = new ZipFile(library);
            assertTrue(zip.getEntry("acids/carboxylic_acid/param1.txt") != null);
            zip.close();
            List<String> lines = Files.readAllLines(validation.toPath());
            assertEquals(3, lines.size());

            PKaCalculator calc = new PKaCalculator();
            calc.setCorrectionLibrary("Acids");
            calc.setMolecule(MolImporter.importMol("CCCC(=O)O"));
            assertEquals(4.633, calc.getpKa(5), 1e-3);
            assertEquals(PKaCalculator.ACIDIC, calc.getpKaType(5));
        } finally {
            if (oldDot == null) {
                System.clearProperty(DotfileUtil.DOTDIR_PROPERTY);
            } else {
                System.setProperty(DotfileUtil.DOTDIR_PROPERTY, oldDot);
            }
        }
    }
}
