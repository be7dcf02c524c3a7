package beldetia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class ShortestPathTest {

    @Test
    public void pathsGoTheShortWayRoundARingAndUnconnectedAtomsHaveNone() {
        // six-membered ring 0..5, atom 6 on atom 0, atom 7 alone
        Molecule m = new Molecule();
        MolAtom[] a = new MolAtom[8];
        for (int i = 0; i < a.length; i++) {
            a[i] = new MolAtom(6);
            m.add(a[i]);
        }
        for (int i = 0; i < 6; i++) {
            m.add(new MolBond(a[i], a[(i + 1) % 6]));
        }
        m.add(new MolBond(a[0], a[6]));
        ShortestPath sp = new ShortestPath();
        sp.calculate(m);
        int[] path = new int[8];
        assertEquals(3, sp.minDist(6, 4));
        assertEquals(4, sp.getPath(6, 4, path));
        assertArrayEquals(new int[] {6, 0, 5, 4}, Arrays.copyOf(path, 4));
        assertEquals(-1, sp.minDist(7, 2));
        assertEquals(1, sp.getPath(7, 2, path));
        assertEquals(2, path[0]);
    }
}
