package beldetia.marvin.modelling.struc;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import org.junit.Test;

public class MolGeomTest {

    /**
     * The four hydrogens put on a bare carbon form a tetrahedron.
     */
    @Test
    public void methaneHydrogensAreTetrahedral() throws Exception {
        Molecule m = MolImporter.importMol("C");
        m.getAtom(0).setXYZ(0, 0, 0);
        m.setDim(3);
        MolGeom.addHydrogens3D(m);
        assertEquals(5, m.getAtomCount());
        for (int i = 1; i < 5; i++) {
            for (int j = i + 1; j < 5; j++) {
                MolAtom a = m.getAtom(i), b = m.getAtom(j);
                double cos = (a.getX() * b.getX() + a.getY() * b.getY() + a.getZ() * b.getZ()) / (1.09 * 1.09);
                assertEquals("H" + i + "-C-H" + j, 109.47, Math.toDegrees(Math.acos(cos)), 0.1);
            }
        }
    }
}
