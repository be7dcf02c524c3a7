package beldetia.descriptors;

/**
 * Parameters of the extended connectivity fingerprint: its length in bits and the diameter of
 * the atom environments (2, 4 or 6).
 */
public class ECFPParameters extends MDParameters {

    public ECFPParameters() {
        super(null);
    }

    public ECFPParameters(String config) {
        super(config);
    }

    @Override
    protected void setDefaults() {
        set("Length", 1024);
        set("Diameter", 4);
    }

    public int getLength() {
        return getInt("Length");
    }

    public int getDiameter() {
        return getInt("Diameter");
    }
}
