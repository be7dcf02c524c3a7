package beldetia.calculations;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Ring topology of a molecule: its aromatic rings, its other rings by size and its ring bonds,
 * all taken from the smallest set of smallest rings.
 */
public class TopologyAnalyser {

    private Molecule mol = null;
    private int[][] sssr = new int[0][];
    private int[][] sssrBonds = new int[0][];
    private String licenseEnvironment = "";

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    /**
     * Sets the molecule. With a positive option the rings are perceived on an aromatized copy;
     * with 0 the bonds are taken as they are.
     */
    public void setMolecule(Molecule m, int options) {
        mol = m;
        if (options > 0) {
            Molecule c = m.cloneMolecule();
            c.aromatize();
            mol = c;
        }
        sssr = mol.getSSSR();
        sssrBonds = mol.getSSSRBonds();
    }

    public void setMolecule(Molecule m) {
        setMolecule(m, 0);
    }

    private boolean isAromatic(int ring) {
        for (int b : sssrBonds[ring]) {
            if (mol.getBond(b).getType() != MolBond.AROMATIC) {
                return false;
            }
        }
        return true;
    }

    /**
     * The atom indices of the aromatic rings, or null if there is none.
     */
    public int[][] aromaticRings() {
        List<int[]> r = new ArrayList<int[]>();
        for (int i = 0; i < sssr.length; i++) {
            if (isAromatic(i)) {
                r.add(sssr[i]);
            }
        }
        return r.isEmpty() ? null : r.toArray(new int[r.size()][]);
    }

    /**
     * The atom indices of the non-aromatic rings of the given size, or null if there is none.
     */
    public int[][] aliphaticRings(int size) {
        List<int[]> r = new ArrayList<int[]>();
        for (int i = 0; i < sssr.length; i++) {
            if (sssr[i].length == size && !isAromatic(i)) {
                r.add(sssr[i]);
            }
        }
        return r.isEmpty() ? null : r.toArray(new int[r.size()][]);
    }

    public boolean isRingBond(int bondIndex) {
        return bondIndex >= 0 && mol.isRingBond(bondIndex);
    }

    public int getRingCount() {
        return sssr.length;
    }
}
