package beldetia.jchem.cartridge.rmi.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import org.junit.Test;

public class JcReactImplTest {

    @Test
    public void reactsWithoutSession() throws Exception {
        // the sample reaction of main, which is run locally with no session
        String product = new JcReactImpl().reactSimple("[Cl:2][C:1]=O.[#7:3][H:4]>>[#7:3][C:1]=O.[Cl:2][H:4]",
                new String[] {"ClC(=O)CC1=CC(=CC=C1)C(Cl)=O", "CC(N)CN"}, null, false, null);
        // one acyl chloride group and one amino group give an amide and hydrogen chloride
        Molecule[] frags = MolImporter.importMol(product).convertToFrags();
        assertEquals(2, frags.length);
        String formulas = frags[0].getFormula() + " " + frags[1].getFormula();
        assertTrue(formulas, formulas.contains("C12H15ClN2O2") && formulas.contains("ClH"));
    }
}
