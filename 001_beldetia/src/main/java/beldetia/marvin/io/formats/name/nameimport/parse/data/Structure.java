package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.struc.Molecule;

/**
 * The structure the old name parser built from a name.
 */
public class Structure {

    private final Molecule molecule;

    public Structure(Molecule molecule) {
        this.molecule = molecule;
    }

    public Molecule getMolecule() {
        return molecule;
    }
}
