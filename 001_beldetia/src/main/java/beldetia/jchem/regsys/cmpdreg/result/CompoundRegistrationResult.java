package beldetia.jchem.regsys.cmpdreg.result;

/**
 * The outcome of registering a compound.
 */
public interface CompoundRegistrationResult {
}
