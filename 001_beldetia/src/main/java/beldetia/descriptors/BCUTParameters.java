package beldetia.descriptors;

/**
 * Parameters of the BCUT descriptor: the weight of the off-diagonal elements of the Burden
 * matrix for bonded atoms (multiplied by the bond order) and for non-bonded atoms.
 */
public class BCUTParameters extends MDParameters {

    public BCUTParameters() {
        super(null);
    }

    public BCUTParameters(String config) {
        super(config);
    }

    @Override
    protected void setDefaults() {
        set("BondWeight", 0.1);
        set("NonBondWeight", 0.001);
    }

    public double getBondWeight() {
        return getDouble("BondWeight");
    }

    public double getNonBondWeight() {
        return getDouble("NonBondWeight");
    }
}
