package beldetia.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.calculations.nmr.NMRCalculator;
import beldetia.calculations.pka.MicroSpeciesCalculator;
import beldetia.calculations.pka.PKaCalculator;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.util.List;

import org.junit.Test;

public class CalculatorRunnerTest {

    /**
     * The command list resource registers every command; fixed and excluded options stay out of
     * the help of an alias.
     */
    @Test
    public void commandListAndHelp() {
        assertEquals(NMRCalculator.class, CalculatorRunner.getAllCommands().get("hnmr"));
        assertEquals(MicroSpeciesCalculator.class, CalculatorRunner.getAllCommands().get("majormscalculator"));
        List<String> nmr = CalculatorRunner.getCommandGroups().get("NMR");
        assertTrue(nmr.contains("cnmr") && nmr.contains("hnmr"));
        assertTrue(CalculatorRunner.getCommandGroups().get("Protonation").contains("pkacalculator"));
        String help = CalculatorRunner.getHelpText(NMRCalculator.class, "cnmr");
        assertTrue(help.startsWith("NMR Calculator: cnmr"));
        assertTrue(help.contains("--unit"));
        assertFalse(help.contains("--nucleus"));
        assertFalse(CalculatorRunner.getHelpText(MicroSpeciesCalculator.class, "mscalculator").contains("--model"));
    }

    /**
     * The NMR commands run behind the "NMR Predictor" check: refused, the runner gives an empty
     * result.
     */
    @Test
    public void nmrRefusedWithoutLicense() throws Exception {
        CalculatorRunner r = new CalculatorRunner();
        r.setParameter("-f", "sdf");
        CalculatorFormatter.FormattedResult[] res = r.runCommand("nmr", NMRCalculator.class, null,
                MolImporter.importMol("CCO"));
        assertEquals(1, res.length);
        assertEquals("", res[0].getResult());
    }

    @Test
    public void pkaCommands() throws Exception {
        Molecule glycine = MolImporter.importMol("NCC(=O)O");
        CalculatorRunner r = new CalculatorRunner();
        assertEquals("apKa1\tapKa2\tbpKa1\tbpKa2\tatoms", r.getHeader("pkacalculator", PKaCalculator.class));
        CalculatorFormatter.FormattedResult[] res = r.runCommand("pkacalculator", PKaCalculator.class, null, glycine);
        assertEquals("4.2\t\t10.6\t\t5,1", res[0].getResult());

        res = r.runCommand("mscalculator", MicroSpeciesCalculator.class, null, glycine);
        Molecule[] species = res[0].getResultMolecules();
        assertEquals("sdf:-a", res[0].getResultFormat());
        assertEquals(4, species.length);
        assertEquals("99.87", species[0].getProperty("DISTR[pH=7.4]"));
        assertEquals(1, species[0].getAtom(0).getCharge());

        r.setParameter("H", "2");
        res = r.runCommand("majormscalculator", MicroSpeciesCalculator.class, null, glycine);
        Molecule major = MolImporter.importMol(res[0].getResult(), "smiles");
        assertEquals(1, major.getAtom(0).getCharge());
        assertEquals(0, major.getAtom(4).getCharge());
    }
}
