package beldetia.calculations;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;

import org.junit.Test;

public class ChargeTest {

    @Test
    public void aromaticPyridineGetsTheChargesOfItsKekuleForm() throws Exception {
        double kekule = new Charge(MolImporter.importMol("C1=CC=NC=C1", "smiles")).getTotalCharge(3);
        assertEquals(kekule, new Charge(MolImporter.importMol("c1ccncc1", "smiles")).getTotalCharge(3), 1e-6);
    }
}
