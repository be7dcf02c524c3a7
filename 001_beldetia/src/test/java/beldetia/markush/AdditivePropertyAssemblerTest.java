package beldetia.markush;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.markush.graph.UnsupportedMarkushException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import org.junit.Test;

public class AdditivePropertyAssemblerTest {

    /** Heavy atom count of a fixed part: attachment and query atoms count nothing. */
    private static final PropertyCalculator<int[]> ATOMS = new PropertyCalculator<int[]>() {
        @Override
        public int[] calculate(CalculatorDataProvider fixedPart, MarkushDataProvider markush) {
            int n = 0;
            for (int i = 0; i < fixedPart.getFixedPart().getAtomCount(); i++) {
                if (fixedPart.getFixedPart().getAtom(i).getAtno() < MolAtom.LIST) {
                    n++;
                }
            }
            return new int[] {n, n};
        }
    };

    /** Range of a count: parts together add up, alternatives widen the range. */
    private static final PropertyAggregator<int[]> RANGE = new PropertyAggregator<int[]>() {
        @Override
        public int[] and(int[] a, int[] b) {
            return new int[] {a[0] + b[0], a[1] + b[1]};
        }

        @Override
        public int[] or(int[] a, int[] b) {
            return new int[] {Math.min(a[0], b[0]), Math.max(a[1], b[1])};
        }
    };

    private static MolAtom add(Molecule m, int atno, MolAtom to) {
        MolAtom a = new MolAtom(atno);
        m.add(a);
        if (to != null) {
            m.add(new MolBond(to, a, 1));
        }
        return a;
    }

    private static Molecule member(int carbons) {
        Molecule m = new Molecule();
        MolAtom first = add(m, 6, null);
        MolAtom last = first;
        for (int i = 1; i < carbons; i++) {
            last = add(m, 6, last);
        }
        first.addRgroupAttachmentPoint(1, 1);
        return m;
    }

    @Test
    public void rangeOverRgroupAtomListAndLinkNode() throws Exception {
        // O-[CH2]{1-3}-C([N,S])-R1 with R1 = methyl or propyl: 4 + 1..3 + 1..3 atoms
        RgMolecule rg = new RgMolecule();
        Molecule root = new Molecule();
        MolAtom o = add(root, 8, null);
        MolAtom link = add(root, 6, o);
        MolAtom c = add(root, 6, link);
        MolAtom list = add(root, MolAtom.LIST, c);
        list.setList(new int[] {7, 16});
        MolAtom r = add(root, MolAtom.RGROUP, c);
        r.setRgroup(1);
        link.setMinRepetitions(1);
        link.setMaxRepetitions(3);
        rg.setRoot(root);
        rg.addRgroup(1, member(1));
        rg.addRgroup(1, member(3));

        AdditivePropertyAssembler<int[]> assembler = new AdditivePropertyAssembler<int[]>(ATOMS, RANGE);
        assertArrayEquals(new int[] {5, 9}, assembler.calculate(rg));
        // the caller's structure keeps its atoms
        assertTrue(root.getAtomCount() == 5);
    }

    @Test
    public void linkNodeWithMixedBondsIsRefused() {
        Molecule m = new Molecule();
        MolAtom a = add(m, 6, null);
        MolAtom link = add(m, 6, a);
        MolAtom b = add(m, 6, null);
        m.add(new MolBond(link, b, 2));
        link.setMaxRepetitions(2);
        try {
            new AdditivePropertyAssembler<int[]>(ATOMS, RANGE).calculate(m);
            fail();
        } catch (UnsupportedMarkushException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("different link bond types"));
        }
    }
}
