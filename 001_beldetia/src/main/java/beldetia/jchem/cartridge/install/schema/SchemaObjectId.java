package beldetia.jchem.cartridge.install.schema;

/**
 * Identifies a database object by its type and name, as the data dictionary
 * stores them (e.g. "PACKAGE BODY", "JCHEM_CORE_PKG").
 */
class SchemaObjectId {

    private final String type;
    private final String name;

    public SchemaObjectId(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SchemaObjectId)) {
            return false;
        }
        SchemaObjectId other = (SchemaObjectId) o;
        return type.equalsIgnoreCase(other.type) && name.equalsIgnoreCase(other.name);
    }

    @Override
    public int hashCode() {
        return type.toUpperCase().hashCode() * 31 + name.toUpperCase().hashCode();
    }

    @Override
    public String toString() {
        return type + " " + name;
    }
}
