package beldetia.clustering.boundary;

import beldetia.descriptors.ChemicalFingerprint;
import beldetia.descriptors.MolecularDescriptor;

/**
 * The chemical (hashed path) fingerprint as comparable descriptor; the
 * default descriptor of clustering.
 */
public class CFPDFactory extends FingerprintDescriptorFactory {

    protected String getName() {
        return "cfp";
    }

    protected MolecularDescriptor createGenerator() {
        return new ChemicalFingerprint();
    }
}
