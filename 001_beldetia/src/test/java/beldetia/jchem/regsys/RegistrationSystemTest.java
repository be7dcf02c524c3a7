package beldetia.jchem.regsys;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import beldetia.jchem.regsys.cmpdreg.CompoundRegistration;
import beldetia.jchem.regsys.cmpdreg.RegistrationInputRecord;
import beldetia.jchem.regsys.cmpdreg.result.CompoundRegistered;
import beldetia.jchem.regsys.cmpdreg.result.CompoundRegistrationResult;
import beldetia.jchem.regsys.registration.RegistrationSystem;

/**
 * The registration pipeline runs on the structure handed to register and mockRegister, and
 * registers its standardized form.
 */
public class RegistrationSystemTest {

    @Test
    public void registerAndMockRegisterPassTheStructureOn() {
        final List<String> seen = new ArrayList<String>();
        RegistrationSystem system = new RegistrationSystem() {
            protected boolean qualityCheck(String structure) {
                seen.add("check " + structure);
                return true;
            }

            protected String standardization(String structure) {
                return structure == null ? null : structure.toUpperCase();
            }

            protected void manualRegistration(RegistrationInputRecord rir) {
            }

            protected RegistrationInputRecord createInputRecord(String structure, Object externalData) {
                return new RegistrationInputRecord(structure, externalData, null);
            }

            protected RegistrationInputRecord createInputRecord(String structure, Object externalData, Object internalData) {
                return new RegistrationInputRecord(structure, externalData, internalData);
            }

            protected CompoundRegistrationResult[] results() {
                return new CompoundRegistrationResult[0];
            }
        };
        system.compoundRegistration = new CompoundRegistration() {
            public CompoundRegistrationResult register(RegistrationInputRecord record) {
                seen.add("register " + record.getStructure());
                return new CompoundRegistered(1);
            }

            public CompoundRegistrationResult mockRegister(RegistrationInputRecord record) {
                seen.add("mock " + record.getStructure());
                return new CompoundRegistered(1);
            }
        };
        system.register("cco");
        system.mockRegister("ccn");
        assertEquals("[check CCO, register CCO, check CCN, mock CCN]", seen.toString());
    }
}
