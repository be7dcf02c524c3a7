package beldetia.jchem.regsys.cmpdreg;

import beldetia.jchem.regsys.RegistrationException;
import beldetia.jchem.regsys.cmpdreg.result.CompoundRegistrationResult;

/**
 * The registration step of a registration system: stores a compound, or
 * tells why it was not stored.
 */
public interface CompoundRegistration {

    /**
     * Registers a compound.
     */
    CompoundRegistrationResult register(RegistrationInputRecord record) throws RegistrationException;

    /**
     * Tells what registering a compound would give, without storing it.
     */
    CompoundRegistrationResult mockRegister(RegistrationInputRecord record)
            throws RegistrationException;
}
