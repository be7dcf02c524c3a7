package beldetia.marvin.io.formats.name.nameexport;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.struc.Molecule;

/**
 * Brings a structure into the form that naming works on.
 */
class Canonicalizer {

    private Canonicalizer() {
    }

    /**
     * A copy without explicit hydrogen atoms and with aromatic rings.
     */
    static Molecule prepareForS2N(Molecule m) {
        Molecule res = m.cloneMolecule();
        Hydrogenize.removeHAtoms(res);
        res.aromatize();
        return res;
    }
}
