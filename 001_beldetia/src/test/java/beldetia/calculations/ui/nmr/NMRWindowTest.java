package beldetia.calculations.ui.nmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import beldetia.calculations.nmr.MeasuredNMRSpectrum;
import beldetia.calculations.nmr.Multiplet;
import beldetia.calculations.nmr.NMRCoefficient.ErrorClassification;
import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculations.nmr.NMRSpectrum.Nucleus;
import beldetia.calculations.nmr.NMRSpectrum.Unit;
import beldetia.calculations.nmr.Shift;
import beldetia.calculations.ui.nmr.prediction.NMRChartComponent;
import beldetia.calculations.ui.nmr.report.PDFReporter;
import beldetia.calculations.ui.nmr.viewer.NMRSpectrumView;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

public class NMRWindowTest {

    /** A 13C spectrum of ethanol with given shifts. */
    private static NMRSpectrum ethanol() throws Exception {
        Molecule mol = MolImporter.importMol("CCO");
        NMRSpectrum s = new NMRSpectrum(Nucleus.C13);
        s.setMolecule(mol);
        s.setUnit(Unit.ppm);
        s.setFrequency(500);
        s.setHalfWidth(2.0 / 500);
        s.setNumberOfNMRActiveNuclei(2);
        double[] shifts = {18.0, 58.0};
        Multiplet[] m = new Multiplet[2];
        Shift[] shiftList = new Shift[2];
        for (int i = 0; i < 2; i++) {
            shiftList[i] = new Shift(i, shifts[i]);
            shiftList[i].setShiftError(1.0);
            shiftList[i].setClassification(ErrorClassification.good);
            m[i] = new Multiplet(false);
            m[i].addAtom(i);
            m[i].setShift(shifts[i]);
            m[i].setShiftError(1.0);
            m[i].setShiftErrorClassification(ErrorClassification.good);
            m[i].addCouplingConstants(new double[3]);
            m[i].setHalfWidth(s.getHalfWidth());
            m[i].generateMultiplet();
        }
        s.setMultiplets(m);
        s.setShifts(shiftList);
        s.setCouplingConstants(new double[][] {{0}, {0, 0}});
        s.setDomainMin(0);
        s.setDomainMax(200);
        s.computeFunctionScale();
        return s;
    }

    /**
     * The PDF report of a spectrum has the structure, the charts and the tables; the multiplet
     * and atom tables name each multiplet's multiplicity.
     */
    @Test
    public void pdfReport() throws Exception {
        File pdf = File.createTempFile("nmr", ".pdf");
        new PDFReporter(ethanol(), PageSize.A4).report(pdf.getPath(), false);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        PdfReader reader = new PdfReader(pdf.getPath());
        assertTrue(reader.getNumberOfPages() >= 1);
        String text = "";
        for (int i = 1; i <= reader.getNumberOfPages(); i++) {
            text += new PdfTextExtractor(reader).getTextFromPage(i);
        }
        reader.close();
        assertTrue(text, text.contains("Atom list") && text.split("singlet", -1).length == 5 && !text.contains("Multiplet@"));
    }

    /**
     * The window opens on a molecule; the prediction behind it is refused with a license message.
     * The spectrum viewer shows an exported spectrum read back.
     */
    @Test
    public void windowsUnderDisplay() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        File jcamp = File.createTempFile("nmr", ".jdx");
        SpectrumUtility.exportJCAMP(ethanol(), jcamp.getPath());
        final MeasuredNMRSpectrum measured = SpectrumUtility.importJCAMP(jcamp.getPath());
        final NMRSpectrumView view = new NMRSpectrumView();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                view.getFrame();
                view.setSpectrum(measured);
                view.getFrame().setVisible(true);
            }
        });
        assertTrue(view.getFrame().getTitle().contains("NMR Spectrum Viewer"));
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                view.getFrame().dispose();
            }
        });

        final Molecule mol = MolImporter.importMol("CCO");
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new NMRPrediction(mol, Nucleus.C13);
            }
        });
        String message = null;
        for (int i = 0; i < 200 && message == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing()) {
                    JOptionPane pane = find((Dialog) w);
                    message = pane == null ? null : String.valueOf(pane.getMessage());
                    w.dispose();
                }
            }
        }
        assertEquals("No valid license found for NMR Predictor.", message);

        final NMRSpectrum spectrum = ethanol();
        final NMRChartComponent chart = new NMRChartComponent();
        final JFrame frame = new JFrame("chart");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                chart.setSource(spectrum, spectrum.getMultiplets());
                chart.select(spectrum.getMultiplets()[1]);
                frame.add(chart);
                frame.setSize(600, 400);
                frame.setVisible(true);
            }
        });
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                assertTrue(chart.getDisplay().getImage().getWidth(null) > 0);
                frame.dispose();
            }
        });
    }

    private static JOptionPane find(java.awt.Container c) {
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof JOptionPane) {
                return (JOptionPane) child;
            }
            if (child instanceof java.awt.Container) {
                JOptionPane p = find((java.awt.Container) child);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }
}
