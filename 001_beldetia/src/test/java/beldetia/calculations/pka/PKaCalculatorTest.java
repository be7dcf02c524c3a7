package beldetia.calculations.pka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;

import org.junit.Test;

public class PKaCalculatorTest {

    /**
     * In 3-(diethylamino)propionitrile the amine nitrogen (atom 2) is the basic site; the nitrile
     * nitrogen (atom 8) is neither acid nor base.
     */
    @Test
    public void nitrileIsNoBase() throws Exception {
        PKaCalculator calc = new PKaCalculator();
        calc.setMolecule(MolImporter.importMol("CCN(CC)CCC#N"));
        assertEquals(PKaCalculator.BASIC, calc.getpKaType(2));
        assertEquals(0, calc.getpKaType(8));
        assertTrue(Double.isNaN(calc.getpKa(8)));
    }
}
