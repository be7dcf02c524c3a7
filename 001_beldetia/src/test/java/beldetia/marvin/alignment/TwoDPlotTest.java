package beldetia.marvin.alignment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class TwoDPlotTest {

    /**
     * The energies TwoDPlot.go2 prints for the scan of one dihedral of the molecule.
     */
    private static List<Double> scan(String smiles, int dihedral) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        m.hydrogenize(true);
        m.clean(3, null);
        PrintStream old = System.err;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        System.setErr(new PrintStream(bos));
        try {
            new TwoDPlot(m, new MMFF()).go2(dihedral);
        } finally {
            System.setErr(old);
        }
        List<Double> energies = new ArrayList<Double>();
        for (String line : bos.toString().split("\n")) {
            String[] f = line.trim().split(" ");
            if (f.length == 2) {
                energies.add(Double.parseDouble(f[1]));
            }
        }
        return energies;
    }

    /**
     * A one-dimensional dihedral scan of pentanol on the MMFF94 surface: 50 points over a full
     * turn, each the energy after relaxing the other dihedrals.
     */
    @Test
    public void dihedralScanOnMmff94() throws Exception {
        List<Double> energies = scan("CCCCCO", 1);
        assertEquals(50, energies.size());
        double min = Collections.min(energies), max = Collections.max(energies);
        assertTrue(min + " .. " + max, max - min > 1 && max - min < 100);
    }

    /**
     * The other dihedrals relax along the MMFF94 gradient, which includes the non-bonded pairs:
     * the scan of 1-hexanol's third dihedral reaches the extended chain.
     */
    @Test
    public void scanRelaxesNonBondedPairs() throws Exception {
        double min = Collections.min(scan("CCCCCCO", 2));
        assertTrue("lowest: " + min, min < -2);
    }
}
