package beldetia.descriptors;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;

/**
 * The shape descriptor of the 3D structure: the normalized principal moments of inertia
 * (I1/I3 and I2/I3: rod-like 0 and 1, disc-like 0.5 and 0.5, sphere-like 1 and 1) of the heavy
 * atoms and the radius of gyration in nanometres. Molecules without 3D coordinates get them
 * calculated (on a copy).
 */
public class ShapeDescriptor extends MolecularDescriptor {

    private ShapeParameters params;

    public ShapeDescriptor() {
        this(new ShapeParameters());
    }

    public ShapeDescriptor(ShapeParameters params) {
        this.params = params;
    }

    @Override
    public void setParameters(String settings) {
        params = new ShapeParameters(settings);
    }

    @Override
    protected boolean isBinary() {
        return false;
    }

    @Override
    public void generate(Molecule mol) throws MDGeneratorException {
        if (mol == null) {
            throw new MDGeneratorException("No molecule.");
        }
        Molecule m = mol;
        if (m.getDim() != 3) {
            m = mol.cloneMolecule();
            try {
                m.clean(3, null);
            } catch (RuntimeException e) {
                throw new MDGeneratorException("Cannot calculate 3D coordinates: " + e.getMessage(), e);
            }
        }
        double total = 0;
        double cx = 0;
        double cy = 0;
        double cz = 0;
        int n = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            if (a.getAtno() == 1) {
                continue;
            }
            double w = weight(a);
            cx += w * a.getX();
            cy += w * a.getY();
            cz += w * a.getZ();
            total += w;
            n++;
        }
        if (n == 0) {
            throw new MDGeneratorException("No heavy atoms.");
        }
        cx /= total;
        cy /= total;
        cz /= total;
        double[][] t = new double[3][3];
        double r2 = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            if (a.getAtno() == 1) {
                continue;
            }
            double w = weight(a);
            double x = a.getX() - cx;
            double y = a.getY() - cy;
            double z = a.getZ() - cz;
            t[0][0] += w * (y * y + z * z);
            t[1][1] += w * (x * x + z * z);
            t[2][2] += w * (x * x + y * y);
            t[0][1] -= w * x * y;
            t[0][2] -= w * x * z;
            t[1][2] -= w * y * z;
            r2 += w * (x * x + y * y + z * z);
        }
        t[1][0] = t[0][1];
        t[2][0] = t[0][2];
        t[2][1] = t[1][2];
        double[] ev = new EigenDecomposition(new Array2DRowRealMatrix(t)).getRealEigenvalues();
        java.util.Arrays.sort(ev);
        double i3 = ev[2];
        values = new float[3];
        values[0] = i3 == 0 ? 0 : (float) (ev[0] / i3);
        values[1] = i3 == 0 ? 0 : (float) (ev[1] / i3);
        values[2] = (float) (Math.sqrt(r2 / total) / 10);
    }

    private double weight(MolAtom a) {
        return params.isMassWeighted() ? a.getMass() : 1;
    }
}
