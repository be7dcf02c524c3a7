package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.mm.mmff94.MMFFComponent;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

import java.util.List;

/**
 * The MMFF94 force field seen through the ForceFieldInterface: the torsion terms around a bond
 * and the non-bonded terms of an atom pair.
 */
public class MMFF implements ForceFieldInterface {

    private final MMFF94 mmff = new MMFF94();

    @Override
    public void init(Molecule m) {
        if (!mmff.init(m)) {
            throw new IllegalArgumentException("MMFF94 cannot describe the molecule.");
        }
    }

    @Override
    public double[][] optimize() {
        try {
            mmff.optimize();
        } catch (GradientOptimization.GradientOptimizationException e) {
            throw new IllegalStateException(e);
        }
        return MolGeom.getCoordniates(mmff.getMoleculeWithLastUsedCoordinates());
    }

    @Override
    public void setCoordinates(double[][] crd) {
        double[] flat = new double[3 * crd.length];
        for (int i = 0; i < crd.length; i++) {
            flat[3 * i] = crd[i][0];
            flat[3 * i + 1] = crd[i][1];
            flat[3 * i + 2] = crd[i][2];
        }
        mmff.setVariables(flat);
    }

    private static boolean around(MMFFComponent c, int a1, int a2) {
        InternalCoordinate q = c.getInternalCoordinates()[0];
        int[] a = q.getAtomIndeces();
        return (a[1] == a1 && a[2] == a2) || (a[1] == a2 && a[2] == a1);
    }

    @Override
    public double dihedralEnergy(int a1, int a2) {
        double e = 0;
        List<MMFFComponent> torsions = mmff.getMMFFComponents(MMFF94.TORSION);
        for (MMFFComponent c : torsions) {
            if (around(c, a1, a2)) {
                e += c.getEnergy();
            }
        }
        return e;
    }

    @Override
    public double longRangeEnergy(int a1, int a2) {
        return mmff.getLongRange_E(a1, a2);
    }

    /**
     * dE/dφ of the torsions around the bond, each taken by its own dihedral angle.
     */
    @Override
    public double dihedralGradient(int a1, int a2) {
        double g = 0;
        for (MMFFComponent c : mmff.getMMFFComponents(MMFF94.TORSION)) {
            if (around(c, a1, a2)) {
                g += c.getDerivative()[0];
            }
        }
        return g;
    }

    @Override
    public double longRangeGradient(int a1, int a2) {
        return mmff.getLongRange_dE(a1, a2);
    }
}
