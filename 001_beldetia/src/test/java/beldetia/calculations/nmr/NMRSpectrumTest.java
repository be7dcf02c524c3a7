package beldetia.calculations.nmr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.calculations.nmr.NMRSpectrum.Nucleus;
import beldetia.calculations.nmr.NMRSpectrum.Unit;
import beldetia.calculations.nmr.io.NMRExporter;
import beldetia.calculations.nmr.io.NMRImporter;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.struc.Molecule;

import java.io.StringReader;

import org.junit.Test;

public class NMRSpectrumTest {

    /**
     * A 1H spectrum of ethanol made as NMRCalculator makes it from its shifts: CH3 (atoms 3-5)
     * coupled to CH2 (6, 7) by 7 Hz, at 500 MHz in ppm.
     */
    static NMRSpectrum ethanol() throws Exception {
        Molecule mol = MolImporter.importMol("[H]C([H])([H])C([H])([H])O[H]", "smiles");
        NMRSpectrum s = new NMRSpectrum(Nucleus.H1);
        s.setMolecule(mol);
        s.setUnit(Unit.ppm);
        s.setCouplingNeeded(true);
        s.setFrequency(500);
        s.setHalfWidth(1.0 / 500);
        s.setNumberOfNMRActiveNuclei(6);
        double j = 7.0 / 500;
        int n = mol.getAtomCount();
        Multiplet ch3 = new Multiplet(true);
        Multiplet ch2 = new Multiplet(true);
        for (int i = 0; i < n; i++) {
            if (mol.getAtom(i).getAtno() != 1) {
                continue;
            }
            int heavy = mol.indexOf(mol.getAtom(i).getLigand(0));
            Multiplet m = heavy == 1 ? ch3 : heavy == 4 ? ch2 : null;
            if (m == null) {
                continue;
            }
            m.addAtom(i);
            double[] coupling = new double[n];
            for (int k = 0; k < n; k++) {
                int other = mol.getAtom(k).getAtno() == 1 ? mol.indexOf(mol.getAtom(k).getLigand(0)) : -1;
                coupling[k] = heavy == 1 && other == 4 || heavy == 4 && other == 1 ? j : 0;
            }
            m.addCouplingConstants(coupling);
        }
        ch3.setShift(1.2);
        ch2.setShift(3.6);
        for (Multiplet m : new Multiplet[] {ch3, ch2}) {
            m.setHalfWidth(s.getHalfWidth());
            m.generateMultiplet();
        }
        s.setMultiplets(new Multiplet[] {ch3, ch2});
        s.setDomainMin(0);
        s.setDomainMax(10);
        s.computeFunctionScale();
        return s;
    }

    private static double shift(Nucleus nucleus, Molecule mol, int atom) {
        NMRShiftPredictor predictor = NMRShiftPredictorFactory.createNMRShiftPredictor();
        predictor.setNucleus(nucleus);
        predictor.setTrainingResults(nucleus == Nucleus.H1 ? NMRCoefficient.H1 : NMRCoefficient.C13);
        return predictor.predict(new MoleculeWithFocusAtom(mol, atom));
    }

    /**
     * The shifts that the calculator predicts behind its licence check lie near the textbook
     * values: acetic acid, ethylbenzene (13C) and the CH2 of ethanol (1H).
     */
    @Test
    public void predictedShiftsNearTextbook() throws Exception {
        Molecule acid = MolImporter.importMol("CC(=O)O");
        assertEquals(21, shift(Nucleus.C13, acid, 0), 5);
        assertEquals(178, shift(Nucleus.C13, acid, 1), 5);
        Molecule ethylbenzene = MolImporter.importMol("CCc1ccccc1");
        assertEquals(29, shift(Nucleus.C13, ethylbenzene, 1), 5);
        assertEquals(128.5, shift(Nucleus.C13, ethylbenzene, 5), 5);
        Molecule ethanol = MolImporter.importMol("[H]C([H])([H])C([H])([H])O[H]");
        assertEquals(3.7, shift(Nucleus.H1, ethanol, 5), 0.3);
    }

    @Test
    public void calculateRefusedWithoutLicense() throws Exception {
        NMRCalculator calc = new NMRCalculator();
        calc.setMolecule(MolImporter.importMol("CCO"));
        try {
            calc.calculate();
            fail();
        } catch (LicenseException e) {
            assertEquals("No valid license found for NMR Predictor.", e.getMessage());
        }
    }

    /**
     * The two CH2 protons of ethanol (atoms 5, 6) in separate multiplets get their own indices
     * back when implicit hydrogen mode is switched on and off again.
     */
    @Test
    public void implicitModeRestoresSplitMethylene() throws Exception {
        NMRSpectrum s = ethanol();
        Multiplet h5 = new Multiplet(true);
        h5.addAtom(5);
        Multiplet h6 = new Multiplet(true);
        h6.addAtom(6);
        s.setMultiplets(new Multiplet[] {h5, h6});
        s.setImplicitHydrogenMode(true);
        assertArrayEquals(new int[] {4}, h5.getAtomIndices());
        s.setImplicitHydrogenMode(false);
        assertArrayEquals(new int[] {5}, h5.getAtomIndices());
        assertArrayEquals(new int[] {6}, h6.getAtomIndices());
    }

    /**
     * First-order splitting gives the triplet and quartet; the calculator output writes them as
     * JCAMP-DX, which reads back with its peaks, or as molecules with the shift table.
     */
    @Test
    public void multipletsAndOutput() throws Exception {
        NMRSpectrum s = ethanol();
        Multiplet[] m = s.getMultiplets();
        assertArrayEquals(new int[] {1, 2, 1}, m[0].getIntesityPattern());
        assertArrayEquals(new int[] {1, 3, 3, 1}, m[1].getIntesityPattern());
        assertEquals(3.6 - 1.5 * 7.0 / 500, m[1].getPosition(0), 1e-9);

        String jcamp = new NMRCalculator(s).getFormatter().convert(s).getResult();
        assertTrue(jcamp.startsWith("##TITLE="));
        MeasuredNMRSpectrum read = NMRImporter.importFromJcampDX(new StringReader(jcamp), 100);
        assertEquals(Nucleus.H1, read.getNucleus());
        assertEquals(500, read.getFrequency(), 1e-9);
        assertEquals(7, read.getLocalMaximumPlaces().length);
        assertEquals(100, read.getRangeMax(), 1e-6);

        Molecule out = NMRExporter.exportToMol(s);
        assertEquals("1.20 ppm\t1,3,4\t1:2:1\n3.60 ppm\t6,7\t1:3:3:1", out.getProperty(NMRExporter.DEFAULT_PROPERTY));

        s.setUnit(Unit.Hz);
        assertEquals(1800, s.getMultiplets()[1].getShift(), 1e-9);
    }
}
