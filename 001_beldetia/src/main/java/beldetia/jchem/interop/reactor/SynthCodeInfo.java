package beldetia.jchem.interop.reactor;

/**
 * How products are identified by the reactants they were made of: the ids
 * of the reactants joined by the separator.
 */
public class SynthCodeInfo {

    public static final String DEFAULT_SEPARATOR = "+";

    private final String separator;

    public SynthCodeInfo() {
        this(DEFAULT_SEPARATOR);
    }

    public SynthCodeInfo(String separator) {
        this.separator = separator;
    }

    /**
     * The id of a product of the reactant set: the joined reactant ids, or
     * null when a reactant has none.
     */
    public String createProductId(String[] reactantIds) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < reactantIds.length; i++) {
            if (reactantIds[i] == null) {
                return null;
            }
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(reactantIds[i]);
        }
        return sb.toString();
    }
}
