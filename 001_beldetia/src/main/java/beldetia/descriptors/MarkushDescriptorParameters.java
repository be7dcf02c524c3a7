package beldetia.descriptors;

/**
 * Parameters of the Markush descriptor: the elements whose atoms it counts (comma separated
 * symbols).
 */
public class MarkushDescriptorParameters extends MDParameters {

    public MarkushDescriptorParameters() {
        super(null);
    }

    public MarkushDescriptorParameters(String config) {
        super(config);
    }

    @Override
    protected void setDefaults() {
        set("Elements", "C,N,O,S,P,F,Cl,Br,I");
    }

    /**
     * Returns the elements counted.
     */
    public int[] getElements() {
        String[] s = get("Elements").split(",");
        int[] z = new int[s.length];
        for (int i = 0; i < s.length; i++) {
            z[i] = beldetia.struc.PeriodicSystem.getAtomicNumber(s[i].trim());
            if (z[i] <= 0) {
                throw new IllegalArgumentException("Unknown element in Markush descriptor parameters: " + s[i]);
            }
        }
        return z;
    }

    /**
     * Returns the parameter text of the default parameters.
     */
    public String getDefaultDocumentFrame() {
        return new MarkushDescriptorParameters().toString();
    }
}
