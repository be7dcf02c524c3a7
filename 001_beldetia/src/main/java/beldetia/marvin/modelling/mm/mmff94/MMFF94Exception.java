package beldetia.marvin.modelling.mm.mmff94;

/**
 * Thrown when a molecule cannot be described by MMFF94, e.g. for a missing atom type or
 * parameter.
 */
public class MMFF94Exception extends Exception {

    private static final long serialVersionUID = 1L;

    public MMFF94Exception(String message) {
        super(message);
    }
}
