package beldetia.jchem.regsys.cmpdreg.result;

/**
 * The outcome of a compound that was registered, with its identifier.
 */
public class CompoundRegistered implements CompoundRegistrationResult {

    private final int compoundId;

    public CompoundRegistered(int compoundId) {
        this.compoundId = compoundId;
    }

    public int getCompoundId() {
        return compoundId;
    }
}
