package beldetia.jchem.db.create;

import java.util.ArrayList;

/**
 * A table being designed: its name, its fields and the data types the
 * database offers.
 */
public class TableDescriptor {

    private final String name;
    private final ArrayList fields = new ArrayList();
    private final ArrayList dataTypes;

    /**
     * @param name the name of the table
     * @param dataTypes the {@link DataType}s the fields may take
     */
    public TableDescriptor(String name, ArrayList dataTypes) {
        this.name = name;
        this.dataTypes = dataTypes;
    }

    public String getName() {
        return name;
    }

    /** The {@link FieldDescriptor}s. */
    public ArrayList getFields() {
        return fields;
    }

    public int fieldCount() {
        return fields.size();
    }

    public void addField(FieldDescriptor field) {
        fields.add(field);
    }

    public void removeField(int index) {
        fields.remove(index);
    }

    /** The {@link DataType}s offered. */
    public ArrayList getDataTypes() {
        return dataTypes;
    }

    /** The types the field of a row may take. */
    public ArrayList getAllowedDataTypes(int row) {
        FieldDescriptor field = (FieldDescriptor) fields.get(row);
        return field.getAllowedTypes().isEmpty() ? dataTypes : field.getAllowedTypes();
    }

    /** Prints the fields to standard output. */
    public void print() {
        System.out.println("Table " + name);
        for (Object f : fields) {
            System.out.println("  " + f);
        }
    }
}
