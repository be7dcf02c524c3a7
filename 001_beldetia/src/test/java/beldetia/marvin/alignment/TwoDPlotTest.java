package beldetia.marvin.alignment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TwoDPlotTest {

    /**
     * A one-dimensional dihedral scan of pentanol on the MMFF94 surface: 50 points over a full
     * turn, each the energy after relaxing the other dihedrals.
     */
    @Test
    public void dihedralScanOnMmff94() throws Exception {
        Molecule m = MolImporter.importMol("CCCCCO");
        m.hydrogenize(true);
        m.clean(3, null);
        PrintStream old = System.err;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        System.setErr(new PrintStream(bos));
        try {
            new TwoDPlot(m, new MMFF()).go2(1);
        } finally {
            System.setErr(old);
        }
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        int points = 0;
        for (String line : bos.toString().split("\n")) {
            String[] f = line.trim().split(" ");
            if (f.length == 2) {
                double e = Double.parseDouble(f[1]);
                min = Math.min(min, e);
                max = Math.max(max, e);
                points++;
            }
        }
        assertEquals(50, points);
        assertTrue(min + " .. " + max, max - min > 1 && max - min < 100);
    }

    /**
     * The other dihedrals relax along the MMFF94 gradient, which includes the non-bonded pairs:
     * the scan of 1-hexanol's third dihedral reaches the extended chain.
     */
    @Test
    public void scanRelaxesNonBondedPairs() throws Exception {
        Molecule m = MolImporter.importMol("CCCCCCO");
        m.hydrogenize(true);
        m.clean(3, null);
        PrintStream old = System.err;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        System.setErr(new PrintStream(bos));
        try {
            new TwoDPlot(m, new MMFF()).go2(2);
        } finally {
            System.setErr(old);
        }
        double min = Double.MAX_VALUE;
        for (String line : bos.toString().split("\n")) {
            String[] f = line.trim().split(" ");
            if (f.length == 2) {
                min = Math.min(min, Double.parseDouble(f[1]));
            }
        }
        assertTrue("lowest: " + min, min < -2);
    }
}
