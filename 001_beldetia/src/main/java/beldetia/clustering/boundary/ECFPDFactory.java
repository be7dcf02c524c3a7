package beldetia.clustering.boundary;

import beldetia.descriptors.ECFP;
import beldetia.descriptors.MolecularDescriptor;

/**
 * The extended connectivity fingerprint as comparable descriptor.
 */
public class ECFPDFactory extends FingerprintDescriptorFactory {

    protected String getName() {
        return "ecfp";
    }

    protected MolecularDescriptor createGenerator() {
        return new ECFP();
    }
}
