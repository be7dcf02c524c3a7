package beldetia.descriptors;

/**
 * Parameters of the chemical hashed fingerprint: its length in bits (a multiple of 32), the
 * maximum number of bonds of a path and the number of bits a path sets.
 */
public class CFParameters extends MDParameters {

    public CFParameters() {
        super(null);
    }

    public CFParameters(String config) {
        super(config);
    }

    @Override
    protected void setDefaults() {
        set("Length", 1024);
        set("BondCount", 7);
        set("BitCount", 3);
    }

    public int getLength() {
        return getInt("Length");
    }

    public void setLength(int length) {
        set("Length", length);
    }

    public int getBondCount() {
        return getInt("BondCount");
    }

    public void setBondCount(int bondCount) {
        set("BondCount", bondCount);
    }

    public int getBitCount() {
        return getInt("BitCount");
    }

    public void setBitCount(int bitCount) {
        set("BitCount", bitCount);
    }
}
