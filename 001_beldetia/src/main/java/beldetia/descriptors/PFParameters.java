package beldetia.descriptors;

/**
 * Parameters of the pharmacophore fingerprint: the number of topological distance bins of the
 * feature pairs (distances of that many bonds and more share the last bin).
 */
public class PFParameters extends MDParameters {

    public PFParameters() {
        super(null);
    }

    public PFParameters(String config) {
        super(config);
    }

    @Override
    protected void setDefaults() {
        set("DistanceBins", 10);
    }

    public int getDistanceBins() {
        return getInt("DistanceBins");
    }
}
