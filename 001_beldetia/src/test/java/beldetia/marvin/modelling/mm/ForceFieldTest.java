package beldetia.marvin.modelling.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.struc.Molecule;

import org.junit.Test;

public class ForceFieldTest {

    private static Molecule butanol() throws Exception {
        MolImporter mi = new MolImporter(ForceFieldTest.class.getResource("/beldetia/marvin/butanol.sdf").getFile());
        Molecule m = mi.read();
        mi.close();
        return m;
    }

    /**
     * The analytic gradient agrees with central differences of the energy.
     */
    private static void checkGradient(ForceField ff) {
        double[] x = ff.getVariables().clone();
        double[] g = ff.getForceFieldGradient().clone();
        double h = 1.e-5;
        for (int i = 0; i < x.length; i++) {
            double[] p = x.clone();
            p[i] += h;
            ff.setVariables(p);
            double e1 = ff.getEnergy();
            p[i] -= 2 * h;
            ff.setVariables(p);
            double e2 = ff.getEnergy();
            assertEquals("gradient " + i, (e1 - e2) / (2 * h), g[i], 1.e-4);
        }
        ff.setVariables(x);
    }

    @Test
    public void mmff94EnergyGradientAndOptimization() throws Exception {
        MMFF94 ff = new MMFF94();
        assertTrue(ff.init(butanol()));
        double e0 = ff.getEnergy();
        assertTrue(e0 > 0 && e0 < 50);
        assertEquals(30, ff.getMMFFComponents(MMFF94.TORSION).size());
        checkGradient(ff);
        assertTrue(ff.optimize());
        assertTrue(ff.getEnergy() < e0);
    }

    @Test
    public void dreidingEnergyGradientAndOptimization() throws Exception {
        Dreiding d = new Dreiding();
        d.init(butanol());
        assertEquals("O_3", Dreiding.getDreidingAtomTypeLabel(d.getDreidingAtomTypeID(4)));
        assertEquals("H___A", Dreiding.getDreidingAtomTypeLabel(d.getDreidingAtomTypeID(14)));
        double e0 = d.getEnergy();
        checkGradient(d);
        GradientOptimization o = new GradientOptimization(d);
        o.setGradientRMSLimit(0.01);
        assertTrue(o.run());
        assertTrue(d.getEnergy() < e0);
    }
}
