package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

/**
 * Finds the hetero atoms of structures.
 */
class HeteroAnalyser {

    private HeteroAnalyser() {
    }

    /**
     * True if the molecule has an atom other than carbon and hydrogen.
     */
    static boolean hasHeteroAtoms(Molecule m) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            int z = m.getAtom(i).getAtno();
            if (z != 6 && z != 1) {
                return true;
            }
        }
        return false;
    }
}
