package beldetia.jchem.interop.reactor;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

/**
 * A reactant molecule with its optional identifier.
 */
public class Reactant {

    private final Molecule molecule;
    private String reactantId;

    public Reactant(Molecule molecule) {
        this.molecule = molecule;
    }

    /**
     * The reactant of a structure in any format the importer recognizes.
     */
    public static Reactant createReactant(byte[] structure) throws MolFormatException {
        return new Reactant(MolImporter.importMol(structure));
    }

    public Molecule getMolecule() {
        return molecule;
    }

    public String getReactantId() {
        return reactantId;
    }

    public void setReactantId(String reactantId) {
        this.reactantId = reactantId;
    }
}
