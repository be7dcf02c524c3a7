package beldetia.marvin.space.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.space.drawing.gl.def.GLCylinder;
import beldetia.marvin.space.drawing.gl.def.GLDefaultDrawableFactory;
import beldetia.marvin.space.drawing.gl.def.GLTorus;
import beldetia.marvin.space.drawing.gl.def.GLUniformSphere;
import beldetia.marvin.space.drawing.iface.IDrawable;
import beldetia.struc.MoleculeIterators;
import beldetia.struc.Molecule;

import java.util.ArrayList;

import org.junit.Test;

/**
 * No GL context can be had here: the drawables are built and their geometry made, which needs no
 * GL calls; drawing itself is not exercised.
 */
public class DrawablesTest {

    /**
     * Each shape fills exactly the vertex count it reports (three floats a vertex), with unit
     * normals.
     */
    @Test
    public void geometryFillsItsBuffers() throws Exception {
        DrawableFactory.Set(new GLDefaultDrawableFactory(null, null));
        GLUniformSphere s = new GLUniformSphere(0.5f, 3);
        GLCylinder c = new GLCylinder(0.1f, 1f, 10, 2);
        GLTorus t = new GLTorus(0.05f, 1f, 6, 12);
        for (IDrawable d : new IDrawable[] {s, c, t}) {
            d.init();
        }
        assertEquals(8 * 16 * 3, s.getVertexCount());
        java.lang.reflect.Field vf = beldetia.marvin.space.drawing.gl.def.GLDrawableGeometry.class.getDeclaredField("_vertices");
        java.lang.reflect.Field nf = beldetia.marvin.space.drawing.gl.def.GLDrawableGeometry.class.getDeclaredField("_normals");
        vf.setAccessible(true);
        nf.setAccessible(true);
        for (IDrawable d : new IDrawable[] {s, c, t}) {
            java.nio.FloatBuffer v = (java.nio.FloatBuffer) vf.get(d);
            java.nio.FloatBuffer n = (java.nio.FloatBuffer) nf.get(d);
            assertEquals(d.getVertexCount() * 3, v.position());
            assertEquals(1.0, Math.sqrt(n.get(0) * n.get(0) + n.get(1) * n.get(1) + n.get(2) * n.get(2)), 1e-6);
        }
        assertEquals(0.5, Math.sqrt(sq(vfirst(vf, s))), 1e-6);
    }

    private static float[] vfirst(java.lang.reflect.Field vf, IDrawable d) throws Exception {
        java.nio.FloatBuffer v = (java.nio.FloatBuffer) vf.get(d);
        return new float[] {v.get(0), v.get(1), v.get(2)};
    }

    private static double sq(float[] p) {
        return p[0] * p[0] + p[1] * p[1] + p[2] * p[2];
    }

    /**
     * Each atom ball is drawn through its own placement transform.
     */
    @Test
    public void atomBallsArePlaced() throws Exception {
        DrawableFactory.Set(new GLDefaultDrawableFactory(null, null));
        Molecule m = MolImporter.importMol("O");
        m.clean(3, null);
        Atoms atoms = new Atoms(0, new int[m.getAtomCount()], MoleculeIterators.forMolecule(m));
        assertTrue(((DrawableCollection) atoms._drawable)._drawables.get(0) instanceof Transform);
    }

    /**
     * Ball and stick drawables of acetaldehyde: one ball per atom, split bonds as two colored halves,
     * the double bond of acetaldehyde as two sticks.
     */
    @Test
    public void ballsAndSticksOfAMolecule() throws Exception {
        DrawableFactory.Set(new GLDefaultDrawableFactory(null, null));
        Molecule m = MolImporter.importMol("CC=O");
        m.hydrogenize(true);
        m.clean(3, null);
        MoleculeIterators.MoleculeInterface mi = MoleculeIterators.forMolecule(m);
        int[] types = new int[m.getAtomCount()];
        Atoms atoms = new Atoms(0, types, mi);
        int ball = DrawableFactory.Get().GetReferenceBall().getVertexCount();
        assertEquals(m.getAtomCount() * ball, atoms.getVertexCount());
        ArrayList<IDrawable> dynamic = new ArrayList<IDrawable>();
        Bonds bonds = new Bonds(dynamic, 6, types, mi);
        int stick = DrawableFactory.Get().CreateReferenceCylinderBond().getVertexCount();
        // C-C one piece, C=O two halves of two sticks, four C-H bonds in two halves
        int expected = stick + 2 * 2 * stick + 4 * 2 * stick;
        int all = bonds.getVertexCount();
        for (IDrawable d : dynamic) {
            all += d.getVertexCount();
        }
        assertEquals(expected, all);
    }
}
