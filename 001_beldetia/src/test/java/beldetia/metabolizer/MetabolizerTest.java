package beldetia.metabolizer;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import org.junit.Test;

public class MetabolizerTest {

    @Test
    public void drawnNeutralisationNeutralisesTheProduct() throws Exception {
        String mrv = MolExporter.exportToFormat(MolImporter.importMol("[O-:1]>>[OH:1]", "smiles"), "mrv");
        Metabolizer metabolizer = new Metabolizer(1, new RxnMolecule[] {(RxnMolecule) MolImporter.importMol(mrv, "mrv")}, false);
        metabolizer.setSubstrates(new Molecule[] {MolImporter.importMol("CC[O-]", "smiles")});
        metabolizer.next();
        metabolizer.nextLevel();
        assertEquals("CCO", MolExporter.exportToFormat(Metabolizer.productOf(metabolizer.next()[0]), "smiles"));
    }
}
