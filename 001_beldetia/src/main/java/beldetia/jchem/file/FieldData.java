package beldetia.jchem.file;

/**
 * A named field of a molecule record, such as an SDF data field.
 */
public class FieldData {

    private final String name;
    private final String value;

    public FieldData(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof FieldData) && ((FieldData) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
