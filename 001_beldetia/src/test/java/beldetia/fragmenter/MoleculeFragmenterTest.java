package beldetia.fragmenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The fragmenter checks its licence before every calculation; the steps
 * after the check are run from here directly.
 */
public class MoleculeFragmenterTest {

    @Test
    public void calculationRefusedWithoutLicence() throws Exception {
        MoleculeFragmenter f = new MoleculeFragmenter();
        f.setMolecule(MolImporter.importMol("CCOCC"));
        try {
            f.calculateFragmentsArray();
            fail("fragments calculated without licence");
        } catch (LicenseException e) {
            // refused
        }
    }

    /** The fragments behind the licence check. */
    private static Collection<?> fragments(MoleculeFragmenter f) throws Exception {
        Method fragments = MoleculeFragmenter.class.getDeclaredMethod("fragments");
        fragments.setAccessible(true);
        return (Collection<?>) fragments.invoke(f);
    }

    /** The fragments as unique SMILES, explicit hydrogens made implicit. */
    private static Set<String> uniqueFragments(MoleculeFragmenter f) throws Exception {
        Set<String> unique = new TreeSet<String>();
        for (Object s : fragments(f)) {
            Molecule m = MolImporter.importMol((String) s);
            m.implicitizeHydrogens(2047);
            unique.add(m.toFormat("smiles:u"));
        }
        return unique;
    }

    @Test
    public void fragmentsBehindTheCheck() throws Exception {
        MoleculeFragmenter f = new MoleculeFragmenter();
        f.setMolecule(MolImporter.importMol("CC(=O)OCC"));
        // the molecule, the ester between the two cleaved bonds, and each end joined back
        assertEquals("[CC(=O)OC, CCOC(=O)C, CCOC=O, COC=O]", uniqueFragments(f).toString());
    }

    @Test
    public void listsEqualFragmentsOnce() throws Exception {
        MoleculeFragmenter f = new MoleculeFragmenter();
        f.setMolecule(MolImporter.importMol("NCCOCCN"));
        // the molecule, C-O-C, and N-C-C-O-C cut from either end written the same way
        assertEquals(3, fragments(f).size());
    }

    /** With explicit hydrogens, a joined fragment has no hydrogen left where its bond was cleaved. */
    @Test
    public void explicitHydrogensOfJoinedFragments() throws Exception {
        MoleculeFragmenter f = new MoleculeFragmenter();
        f.setMolecule(MolImporter.importMol("CC(=O)OCC"));
        f.setExplicitizedOutput(true);
        assertEquals("[CC(=O)OC, CCOC(=O)C, CCOC=O, COC=O]", uniqueFragments(f).toString());
    }

    /** With a maximum bond count of 1, no fragment joins two cleaved bonds. */
    @Test
    public void maxBondCountLimitsJoinedBonds() throws Exception {
        MoleculeFragmenter f = new MoleculeFragmenter();
        f.setMolecule(MolImporter.importMol("NCCOCCOCCN"));
        f.setMaxBondCount(1);
        // the molecule, C-O-C, and one bond joined back: N-C-C-O-C and C-O-C-C-O-C
        assertEquals("[C(COCCOCCN)N, COC, COCCN, COCCOC]", uniqueFragments(f).toString());
    }

    @Test
    public void cleavesCarbonCarbonBondsNextToHeteroatoms() throws Exception {
        MoleculeFragmenter f = new MoleculeFragmenter();
        Molecule mol = MolImporter.importMol("CCCOCCN");
        mol.aromatize();
        Method needed = MoleculeFragmenter.class.getDeclaredMethod("collectNeededBonds",
                Molecule.class);
        needed.setAccessible(true);
        MolBond[] bonds = (MolBond[]) needed.invoke(f, mol);
        // C2-C3 (next to C3-O) and C5-C6 (next to C5-O and C6-N)
        assertEquals(2, bonds.length);

        Method primitive = MoleculeFragmenter.class.getDeclaredMethod("createPrimitiveFragments",
                MolBond[].class, Molecule.class);
        primitive.setAccessible(true);
        Molecule[] fragments = (Molecule[]) primitive.invoke(f, bonds, mol);
        Method isNeeded = MoleculeFragmenter.class.getDeclaredMethod("isFragmentNeeded",
                Molecule.class);
        isNeeded.setAccessible(true);
        List<Integer> sizes = new ArrayList<Integer>();
        int kept = 0;
        for (Molecule m : fragments) {
            sizes.add(m.getAtomCount());
            if ((Boolean) isNeeded.invoke(f, m)) {
                kept++;
            }
        }
        java.util.Collections.sort(sizes);
        assertEquals("[2, 2, 3]", sizes.toString());
        // only the C-O-C fragment has three atoms and a heteroatom
        assertEquals(1, kept);
        assertTrue(fragments.length == 3);
    }
}
