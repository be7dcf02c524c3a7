package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * A carbocycle: benzene (aromatic six-membered ring) or a cycloalkane. The atoms are in ring
 * order.
 */
class Cycle extends SimplePart {

    Cycle(Molecule m) {
        super(m);
    }

    private boolean benzene() {
        if (getAtomCount() != 6) {
            return false;
        }
        for (int i = 0; i < originalMolecule.getBondCount(); i++) {
            if (originalMolecule.getBond(i).getType() != MolBond.AROMATIC) {
                return false;
            }
        }
        return true;
    }

    @Override
    int[][][] bestNumberings(boolean all) {
        int n = getAtomCount();
        int[][] candidates = new int[2 * n][n];
        for (int start = 0; start < n; start++) {
            for (int i = 0; i < n; i++) {
                candidates[2 * start][(start + i) % n] = i + 1;
                candidates[2 * start + 1][(start - i + n) % n] = i + 1;
            }
        }
        return new int[][][] {{null, lowestLocants(candidates)}};
    }

    @Override
    String parentName(int[] numbering) {
        return benzene() ? "benzene" : "cyclo" + Chem.alkaneStem(getAtomCount()) + "ane";
    }

    @Override
    boolean needsLocants(int[] locants, boolean substituents) {
        return locants.length > 1;
    }

    @Override
    boolean cyclic() {
        return true;
    }
}
