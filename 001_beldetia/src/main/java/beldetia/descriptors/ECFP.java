package beldetia.descriptors;

import beldetia.struc.CDKConverter;
import beldetia.struc.Molecule;

import java.util.BitSet;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fingerprint.CircularFingerprinter;
import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * The extended connectivity fingerprint (circular atom environments up to a diameter, folded to
 * a length).
 */
public class ECFP extends MolecularDescriptor {

    private ECFPParameters params;

    public ECFP() {
        this(new ECFPParameters());
    }

    public ECFP(ECFPParameters params) {
        this.params = params;
    }

    @Override
    public void setParameters(String settings) {
        params = new ECFPParameters(settings);
    }

    @Override
    public void generate(Molecule mol) throws MDGeneratorException {
        if (mol == null) {
            throw new MDGeneratorException("No molecule.");
        }
        int cls;
        switch (params.getDiameter()) {
            case 0:
                cls = CircularFingerprinter.CLASS_ECFP0;
                break;
            case 2:
                cls = CircularFingerprinter.CLASS_ECFP2;
                break;
            case 6:
                cls = CircularFingerprinter.CLASS_ECFP6;
                break;
            default:
                cls = CircularFingerprinter.CLASS_ECFP4;
        }
        int length = params.getLength();
        try {
            IAtomContainer ac = CDKConverter.toCDK(mol, false);
            BitSet bs = new CircularFingerprinter(cls, length).getBitFingerprint(ac).asBitSet();
            bits = new int[(length + 31) / 32];
            for (int i = bs.nextSetBit(0); i >= 0; i = bs.nextSetBit(i + 1)) {
                bits[i >> 5] |= 1 << (i & 31);
            }
        } catch (CDKException | RuntimeException e) {
            throw new MDGeneratorException("Cannot generate ECFP: " + e.getMessage(), e);
        }
    }
}
