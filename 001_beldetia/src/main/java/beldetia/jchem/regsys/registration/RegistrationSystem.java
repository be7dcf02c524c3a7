package beldetia.jchem.regsys.registration;

import beldetia.jchem.regsys.RegistrationException;
import beldetia.jchem.regsys.cmpdreg.CompoundRegistration;
import beldetia.jchem.regsys.cmpdreg.RegistrationInputRecord;
import beldetia.jchem.regsys.cmpdreg.result.CompoundRegistered;
import beldetia.jchem.regsys.cmpdreg.result.CompoundRegistrationResult;

/**
 * A RegistrationSystem contains the registration pipeline.
 */
public abstract class RegistrationSystem {

    /**
     * Must be set before register or mockRegister runs; both pipelines call it with no null check.
     */
    public CompoundRegistration compoundRegistration = null;

    public void createRegistrationSystem(){
    }

    public void mockRegister(String structure){
        String std = structure;
        Object ecd = null;
        Object icd = null;
        try {
            mockPipeline(std, ecd, icd);
        }catch(RegistrationException rex){
            throw new RuntimeException(rex);
        }
    }

    /**
     * A RegistrationException from the pipeline is rethrown wrapped in a RuntimeException, so the
     * caller sees that registration failed.
     */
    public void register(String structure){
        String std = structure;
        Object ecd = null;
        try {
            pipeline(std, ecd);
        }catch(RegistrationException rex){
            throw new RuntimeException(rex);
        }
    }

    /**
     * Steps run in this order: standardize, quality check, build the record, register, then fall
     * back to manual registration. A structure failing qualityCheck goes to manual registration; a
     * thrown RegistrationException stops the pipeline.
     */
    protected void pipeline(String structure, Object ecd) throws RegistrationException {
        String std = standardization(structure);
        boolean passed = qualityCheck(std);
        // The record is built from the standardized structure.
        RegistrationInputRecord rir = createInputRecord(std,ecd);
        if(!passed){
            manualRegistration(rir);
            return;
        }
        CompoundRegistrationResult crr = compoundRegistration.register(rir);
        // Fall back to manual registration when the compound was not registered:
        if(!(crr instanceof CompoundRegistered))
            manualRegistration(rir);
    }

    /**
     * Same steps as pipeline, but internal data also goes into the record and the registration's
     * mockRegister is called.
     */
    protected void mockPipeline(String structure, Object ecd, Object icd) throws RegistrationException {
        String std = standardization(structure);
        boolean passed = qualityCheck(std);
        RegistrationInputRecord rir = createInputRecord(std,ecd,icd);
        if(!passed){
            manualRegistration(rir);
            return;
        }
        CompoundRegistrationResult crr = compoundRegistration.mockRegister(rir);
        // Fall back to manual registration when the compound was not registered:
        if(!(crr instanceof CompoundRegistered))
            manualRegistration(rir);
    }

    protected abstract boolean qualityCheck(String structure);

    protected abstract String standardization(String structure);

    protected abstract void manualRegistration(RegistrationInputRecord rir);

    protected abstract RegistrationInputRecord createInputRecord(String structure, Object externalData);

    protected abstract RegistrationInputRecord createInputRecord(String structure, Object externalData, Object internalData);

    protected abstract CompoundRegistrationResult[] results();
}
