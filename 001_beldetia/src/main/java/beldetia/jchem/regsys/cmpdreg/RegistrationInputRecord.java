package beldetia.jchem.regsys.cmpdreg;

/**
 * A compound offered for registration: its structure with the data that came
 * with it (external) and the data of the registration system (internal).
 */
public class RegistrationInputRecord {

    private final String structure;
    private final Object externalData;
    private final Object internalData;

    public RegistrationInputRecord(String structure, Object externalData, Object internalData) {
        this.structure = structure;
        this.externalData = externalData;
        this.internalData = internalData;
    }

    public String getStructure() {
        return structure;
    }

    public Object getExternalData() {
        return externalData;
    }

    public Object getInternalData() {
        return internalData;
    }
}
