package beldetia.descriptors;

/**
 * Parameters of the reaction fingerprint: its length in bits (a multiple of 128), the
 * maximum number of bonds of a path and the number of bits a path sets, as those of the
 * chemical hashed fingerprint.
 */
public class RFParameters extends CFParameters {

    public RFParameters() {
        super(null);
    }

    public RFParameters(String config) {
        super(config);
    }
}
