package beldetia.descriptors;

import beldetia.sss.screen.CombinedFingerprint;
import beldetia.struc.Molecule;

/**
 * The chemical hashed fingerprint: every linear path of atoms up to a number of bonds sets a
 * number of bits chosen by its hash.
 */
public class ChemicalFingerprint extends MolecularDescriptor {

    private CFParameters params;

    public ChemicalFingerprint() {
        this(new CFParameters());
    }

    public ChemicalFingerprint(CFParameters params) {
        this.params = params;
    }

    @Override
    public void setParameters(String settings) {
        params = new CFParameters(settings);
    }

    public CFParameters getParameters() {
        return params;
    }

    @Override
    public void generate(Molecule mol) throws MDGeneratorException {
        if (mol == null) {
            throw new MDGeneratorException("No molecule.");
        }
        bits = CombinedFingerprint.getHashedFingerprint(mol, (params.getLength() + 31) / 32,
                params.getBitCount(), params.getBondCount());
    }
}
