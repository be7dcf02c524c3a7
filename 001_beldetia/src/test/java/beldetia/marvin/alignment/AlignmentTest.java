package beldetia.marvin.alignment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.marvin.alignment.AlignmentProperties.OrientationType;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

public class AlignmentTest {

    private static Molecule mol(String smiles, double dx) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        m.clean(3, null);
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            double x = a.getX(), y = a.getY();
            a.setXYZ(0.8 * x - 0.6 * y + dx, 0.6 * x + 0.8 * y - dx / 2, a.getZ() + dx / 3);
        }
        return m;
    }

    private static Alignment pair() throws Exception {
        Alignment al = new Alignment();
        al.setAromatize(false);
        al.addMolecule(mol("CCCCO", 0), false, false);
        al.addMolecule(mol("CCCCN", 1.5), true, true);
        return al;
    }

    /**
     * Behind the licence check: optimizing the shape overlap moves the flexible target onto the
     * query and raises the shape Tanimoto.
     */
    @Test
    public void shapeOptimizationRaisesTanimoto() throws Exception {
        Alignment al = pair();
        al.createFunction();
        double before = al.tanimoto();
        ((FunctionMoreMols) al.function).setMode(VolumeOverlap.MODE.ATOMIC);
        al.setConvergenceLimit(0.01);
        al.optimization();
        double after = al.tanimoto();
        assertTrue(before + " -> " + after, after > before + 0.1);
        assertTrue(al.getStatusOpt().getVolumeScore() < 0);
    }

    /**
     * The ring nitrogen of aromatic pyridine gets its lone pair after its ring bonds, and is both
     * aromatic and an acceptor; the carbons are aromatic but no acceptor.
     */
    @Test
    public void aromaticRingNitrogenIsAcceptor() throws Exception {
        Molecule m = mol("c1ccncc1", 0);
        m.aromatize();
        Pharmacophore3D p = new Pharmacophore3D(m);
        int[] colors = p.getColors();
        for (int i = 0; i < 6; i++) {
            int c = colors[i];
            boolean n = p.getPharmacophore().getAtom(i).getAtno() == 7;
            assertTrue(i + ": " + Pharmacophore3D.typeLabel(c),
                    Pharmacophore3D.isAromatic(c) && Pharmacophore3D.isAcceptor(c) == n);
        }
    }

    /**
     * Behind the licence check: with three molecules and two simple orientations for each pair
     * with the base, the enumeration visits all 2 x 2 combinations.
     */
    @Test
    public void threeMoleculesVisitEveryOrientationCombination() throws Exception {
        Alignment al = new Alignment();
        al.setAromatize(false);
        al.setOrientationType(OrientationType.SIMPLE);
        al.addMolecule(mol("CCCCO", 0), false, true);
        al.addMolecule(mol("CCCCN", 1.5), false, true);
        al.addMolecule(mol("CCCCS", 3), false, true);
        al.createFunction();
        Field runMode = Alignment.class.getDeclaredField("runMode");
        runMode.setAccessible(true);
        runMode.setBoolean(al, false);
        Method enumerate = Alignment.class.getDeclaredMethod("orientationOnMoreMolecules",
                Orientation[].class, int.class);
        enumerate.setAccessible(true);
        enumerate.invoke(al, new Orientation[2], 0);
        Field count = Alignment.class.getDeclaredField("orientationCount");
        count.setAccessible(true);
        assertEquals(4, count.getInt(al));
    }

    @Test
    public void alignAndSimilarityRefuseWithoutLicense() throws Exception {
        try {
            pair().align();
            fail();
        } catch (LicenseException e) {
            assertTrue(e.getMessage().contains("3D Alignment"));
        }
        AlignmentMoleculeFactory f = new AlignmentMoleculeFactory();
        f.setAromatize(false);
        f.setGenerateDistanceRanges(true);
        Similarity3D s = new Similarity3D(f.generate(0, mol("CCCCO", 0), false, false));
        try {
            s.similarity(f.generate(1, mol("CCCCN", 0), true, true));
            fail();
        } catch (LicenseException e) {
            assertTrue(e.getMessage().contains("3D Alignment"));
        }
    }
}
