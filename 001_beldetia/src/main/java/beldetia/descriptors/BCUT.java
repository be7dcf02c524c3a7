package beldetia.descriptors;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;

/**
 * The BCUT descriptor: the lowest and highest eigenvalues of the Burden matrix of the heavy
 * atoms weighted by three atom properties (relative atomic mass, Pauling electronegativity,
 * hydrogen count). The diagonal holds the property, the off-diagonal elements the bond weight
 * times the bond order (1.5 for aromatic bonds) for bonded atoms and the non-bond weight for
 * the others.
 */
public class BCUT extends MolecularDescriptor {

    private BCUTParameters params;

    public BCUT() {
        this(new BCUTParameters());
    }

    public BCUT(BCUTParameters params) {
        this.params = params;
    }

    @Override
    public void setParameters(String settings) {
        params = new BCUTParameters(settings);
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
        List<MolAtom> heavy = new ArrayList<MolAtom>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            if (a.getAtno() != 1) {
                heavy.add(a);
            }
        }
        int n = heavy.size();
        if (n == 0) {
            throw new MDGeneratorException("No heavy atoms.");
        }
        values = new float[6];
        for (int p = 0; p < 3; p++) {
            double[][] m = new double[n][n];
            for (int i = 0; i < n; i++) {
                MolAtom a = heavy.get(i);
                for (int j = 0; j < n; j++) {
                    if (i == j) {
                        m[i][i] = property(a, p);
                    } else {
                        MolBond b = a.getBondTo(heavy.get(j));
                        m[i][j] = b == null ? params.getNonBondWeight()
                                : params.getBondWeight() * order(b);
                    }
                }
            }
            double[] ev = new EigenDecomposition(new Array2DRowRealMatrix(m)).getRealEigenvalues();
            double lo = Double.MAX_VALUE;
            double hi = -Double.MAX_VALUE;
            for (double e : ev) {
                lo = Math.min(lo, e);
                hi = Math.max(hi, e);
            }
            values[2 * p] = (float) lo;
            values[2 * p + 1] = (float) hi;
        }
    }

    private static double order(MolBond b) {
        switch (b.getType()) {
            case MolBond.DOUBLE:
                return 2;
            case MolBond.TRIPLE:
                return 3;
            case MolBond.AROMATIC:
                return 1.5;
            default:
                return 1;
        }
    }

    private static double property(MolAtom a, int p) {
        switch (p) {
            case 0:
                return a.getMass() / 12.011;
            case 1:
                return PeriodicSystem.getElectronegativity(a.getAtno());
            default:
                return a.getImplicitHcount() + a.getExplicitHcount();
        }
    }
}
