package beldetia.checkers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.checkers.runner.BasicCheckerRunner;
import beldetia.checkers.runner.configuration.reader.ActionStringBasedConfigurationReader;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import beldetia.checkers.runner.configuration.writer.XMLBasedConfigurationWriter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StructureCheckTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static List<String> lines(File f) throws Exception {
        List<String> result = new ArrayList<String>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                result.add(line.trim());
            }
        }
        return result;
    }

    @Test
    public void checkSeparatesAndFixWritesFixedMolecules() throws Exception {
        File in = folder.newFile("in.smi");
        Files.write(in.toPath(), "[13CH4]\nCCO\nC[N](C)(C)C\n".getBytes(StandardCharsets.UTF_8));
        File accepted = new File(folder.getRoot(), "accepted.smi");
        File discarded = new File(folder.getRoot(), "discarded.smi");

        StructureCheck check = new StructureCheck();
        check.run(new String[] {"-c", "isotope..valence", "-t", "separated", "-o", accepted.getPath(), "-d",
            discarded.getPath(), "--no-report", in.getPath()});
        assertTrue(check.isDone());
        assertEquals(Arrays.asList("CCO"), lines(accepted));
        assertEquals(2, lines(discarded).size());

        File fixed = new File(folder.getRoot(), "fixed.smi");
        File report = new File(folder.getRoot(), "report.txt");
        check = new StructureCheck();
        check.run(new String[] {"-c", "isotope->converttoelementalform..valence", "-m", "fix", "-o", fixed.getPath(),
            "-t", "accepted", "--no-report", "-rt", "%i. %C", "-rf", report.getPath(), in.getPath()});
        List<String> out = lines(fixed);
        assertEquals(3, out.size());
        assertEquals(MolImporter.importMol("C").getFormula(), MolImporter.importMol(out.get(0)).getFormula());
        assertEquals(1, MolImporter.importMol(out.get(2)).getAtom(1).getCharge());
        String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("1. Isotope Checker"));
        assertTrue(text, text.contains("3. Valence Error Checker"));
    }

    /**
     * The summary counts each input file's errors in that file: the isotope at the end of the
     * first file is fixed, the pentavalent carbon of the second is not.
     */
    @Test
    public void reportSummaryCountsFilesApart() throws Exception {
        File first = folder.newFile("first.smi");
        Files.write(first.toPath(), "CCO\n[13CH3]O\n".getBytes(StandardCharsets.UTF_8));
        File second = folder.newFile("second.smi");
        Files.write(second.toPath(), "CC(C)(C)(C)(C)C\nCCO\n".getBytes(StandardCharsets.UTF_8));
        File report = new File(folder.getRoot(), "report.txt");
        new StructureCheck().run(new String[] {"-c", "isotope->converttoelementalform..valence", "-m", "fix",
            "-o", new File(folder.getRoot(), "out.smi").getPath(), "-rf", report.getPath(), "-rt", "default",
            first.getPath(), second.getPath()});
        String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Analized structures: 4, in 2 files."));
        assertTrue(text, text.contains("Errors found: 2, in 2 structures, in 2 files."));
        assertTrue(text, text.contains("Fixed errors: 1, in 1 structures, in 1 files."));
    }

    /** The single output's exporter, shared by accepted and discarded molecules, is closed once. */
    @Test
    public void mrvOutputKeepsReportSummary() throws Exception {
        File in = folder.newFile("in2.smi");
        Files.write(in.toPath(), "[13CH4]\nCCO\n".getBytes(StandardCharsets.UTF_8));
        File report = new File(folder.getRoot(), "report2.txt");
        new StructureCheck().run(new String[] {"-c", "isotope", "-f", "mrv", "-o",
            new File(folder.getRoot(), "out.mrv").getPath(), "-rf", report.getPath(), "-rt", "default", in.getPath()});
        String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Analized structures: 2, in 1 files."));
    }

    /** With -rp, SMILES lines carry the report properties, not a column named "true". */
    @Test
    public void reportPropertyInSmilesLines() throws Exception {
        File in = folder.newFile("in3.smi");
        Files.write(in.toPath(), "[13CH4]\n".getBytes(StandardCharsets.UTF_8));
        File out = new File(folder.getRoot(), "out3.smi");
        new StructureCheck().run(new String[] {"-c", "isotope", "-rp", "-o", out.getPath(), in.getPath()});
        assertTrue(lines(out).toString(), lines(out).get(0).contains("Isotope Checker"));
    }

    /** With --ignore-errors an unreadable record is skipped; the molecule before it is written once. */
    @Test
    public void ignoredUnreadableRecordDoesNotRepeatPreviousMolecule() throws Exception {
        File in = folder.newFile("in4.smi");
        Files.write(in.toPath(), "CCO\nC1CC(\nCCC\n".getBytes(StandardCharsets.UTF_8));
        File out = new File(folder.getRoot(), "out4.smi");
        new StructureCheck().run(new String[] {"-c", "isotope", "-t", "accepted", "-o", out.getPath(), "--no-report",
            "--ignore-errors", in.getPath()});
        assertEquals(Arrays.asList("CCO", "CCC"), lines(out));
    }

    /**
     * Checks the SMILES with the checker actions and returns the lines of the structures found
     * (the discarded output).
     */
    private List<String> discarded(String actions, String... smiles) throws Exception {
        File in = folder.newFile();
        Files.write(in.toPath(), (String.join("\n", smiles) + "\n").getBytes(StandardCharsets.UTF_8));
        File out = new File(folder.getRoot(), in.getName() + ".found.smi");
        new StructureCheck().run(new String[] {"-c", actions, "-t", "discarded", "-d", out.getPath(), "--no-report",
            in.getPath()});
        return lines(out);
    }

    /** An aromatic SMARTS finds the ring of an aromatic input as of its Kekule form. */
    @Test
    public void substructureFindsAromaticRingOfAromaticInput() throws Exception {
        assertEquals(2, discarded("substructure:c1ccccc1", "OC(=O)c1ccccc1", "OC(=O)C1=CC=CC=C1", "CCO").size());
    }

    /** A SMARTS with a cis/trans double bond finds the isomer it names. */
    @Test
    public void substructureKeepsDoubleBondStereo() throws Exception {
        assertEquals(Arrays.asList("C/C=C/C"), discarded("substructure:C/C=C/C", "C/C=C/C", "C/C=C\\C"));
    }

    /** A metal bonded to every atom of a five-membered ring is found as a metallocene. */
    @Test
    public void metalloceneBondedToWholeRing() throws Exception {
        assertEquals(1, discarded("metallocene", "[Fe]1234C5=C1C2=C3C45", "CC").size());
    }

    /** Every checker action that the -hc help lists is accepted as an action string. */
    @Test
    public void helpListsAcceptedCheckerActions() throws Exception {
        java.io.PrintStream stdout = System.out;
        ByteArrayOutputStream help = new ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(help, true, "UTF-8"));
        try {
            new StructureCheck().run(new String[] {"-hc"});
        } finally {
            System.setOut(stdout);
        }
        for (String line : help.toString("UTF-8").split("\\R")) {
            if (line.matches("  [A-Za-z0-9]+ .*")) {
                assertEquals(1, new ActionStringBasedConfigurationReader(line.trim().split(" ")[0]).getCheckerList().size());
            }
        }
    }

    @Test
    public void actionStringSetsParametersFixersAndRejectsUnknownTokens() {
        List<StructureChecker> checkers = new ActionStringBasedConfigurationReader(
                "ratom:linker=true..substructure:[#6]=[#8]..aromaticity:basic").getCheckerList();
        RatomChecker ratom = (RatomChecker) checkers.get(0);
        assertTrue(ratom.isSearchLinker());
        assertTrue(!ratom.isSearchAll());
        assertEquals("[#6]=[#8]", ((SubstructureChecker) checkers.get(1)).getReactionSmarts());
        assertEquals(Molecule.AROM_BASIC, ((AromaticityErrorChecker) checkers.get(2)).getAromatizationMethod());
        assertEquals(FixMode.FIX, checkers.get(2).getDescriptor().getFixMode());
        assertEquals("beldetia.fixers.RearomatizeFixer", checkers.get(2).getDescriptor().getFixerClassName());
        try {
            new ActionStringBasedConfigurationReader("nosuchchecker").getCheckerList();
            throw new AssertionError("unknown token accepted");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("nosuchchecker"));
        }
    }

    @Test
    public void xmlConfigurationRoundTripKeepsSettingsAndEquality() throws Exception {
        RatomChecker ratom = new RatomChecker();
        ratom.setSearchAll(false);
        ratom.getDescriptor().setFixMode(FixMode.FIX);
        ratom.getDescriptor().setFixerClassName("beldetia.fixers.RemoveAtomFixer");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new XMLBasedConfigurationWriter().writeConfiguration(Arrays.<StructureChecker>asList(ratom, new IsotopeChecker()), out);
        List<StructureChecker> read = new XMLBasedConfigurationReader(new ByteArrayInputStream(out.toByteArray())).getCheckerList();
        assertEquals(2, read.size());
        assertEquals(ratom, read.get(0));
        assertTrue(!read.get(0).equals(new RatomChecker()));

        BasicCheckerRunner runner = new BasicCheckerRunner(new XMLBasedConfigurationReader(
                new ByteArrayInputStream(out.toByteArray())));
        Molecule m = MolImporter.importMol("[13CH3]C*");
        runner.setMolecule(m);
        assertEquals(1, runner.checkAndWait().size());
        assertTrue(!runner.fix());
        assertEquals(1, runner.getResultList().size());
    }

    @Test
    public void checkersFindTheirProblems() throws Exception {
        assertNotNull(new ValenceErrorChecker().check(MolImporter.importMol("C[N](C)(C)C")));
        assertNull(new ValenceErrorChecker().check(MolImporter.importMol("CN(C)C")));
        assertNotNull(new AromaticityErrorChecker().check(MolImporter.importMol("C1=CC=CC=C1")));
        assertNull(new AromaticityErrorChecker().check(MolImporter.importMol("c1ccccc1")));
        assertNotNull(new SolventChecker().check(MolImporter.importMol("CCOC(=O)c1ccccc1C(N)=O.O")));
        assertEquals(2, new MultipleComponentChecker().check(MolImporter.importMol("CCCC.O.[Na+]")).getAtoms().size());
        assertNull(new MoleculeChargeChecker().check(MolImporter.importMol("[NH4+].[Cl-]")));
        assertNotNull(new UnbalancedReactionChecker().check(MolImporter.importMol("CCO>>CC=O.O")));
        assertNull(new UnbalancedReactionChecker().check(MolImporter.importMol("CCO>>C=C.O")));
    }
}
