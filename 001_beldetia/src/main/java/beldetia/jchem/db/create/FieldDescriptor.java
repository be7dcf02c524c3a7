package beldetia.jchem.db.create;

import java.util.ArrayList;

/**
 * One column of a table being designed, with the flags telling which of its
 * properties the user may change. Fixed fields are the columns every structure
 * table has.
 */
public class FieldDescriptor {

    private String name = "";
    private DataType type;
    private boolean nullAllowed = true;
    private boolean indexed = false;
    private int size;
    private int scale;
    private String defaultValue = "";
    private boolean fixField = false;
    private boolean indexedEditable = true;
    private final ArrayList allowedTypes = new ArrayList();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DataType getType() {
        return type;
    }

    public void setType(DataType type) {
        this.type = type;
    }

    public boolean getNullAllowed() {
        return nullAllowed;
    }

    public void setNullAllowed(boolean nullAllowed) {
        this.nullAllowed = nullAllowed;
    }

    public boolean getIndexed() {
        return indexed;
    }

    public void setIndexed(boolean indexed) {
        this.indexed = indexed;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** Whether this is one of the columns every structure table has. */
    public boolean isFixField() {
        return fixField;
    }

    public void setFixField(boolean fixField) {
        this.fixField = fixField;
    }

    /** The types this field may take. */
    public ArrayList getAllowedTypes() {
        return allowedTypes;
    }

    public void addAllowedTypes(ArrayList types) {
        for (Object t : types) {
            if (!allowedTypes.contains(t)) {
                allowedTypes.add(t);
            }
        }
    }

    public boolean isNameEditable() {
        return !fixField;
    }

    public boolean isTypeEditable() {
        return !fixField;
    }

    public boolean isNullAllowedEditable() {
        return !fixField;
    }

    public boolean isIndexedEditable() {
        return indexedEditable && (type == null || type.isIndexable());
    }

    public void setIndexedEditable(boolean indexedEditable) {
        this.indexedEditable = indexedEditable;
    }

    public boolean isSizeEditable() {
        return !fixField;
    }

    public boolean isScaleEditable() {
        return !fixField;
    }

    public boolean isDefaultValueEditable() {
        return !fixField;
    }

    @Override
    public String toString() {
        return name + " " + type + "(" + size + "," + scale + ")"
                + (nullAllowed ? "" : " NOT NULL")
                + (defaultValue != null && defaultValue.length() > 0 ? " DEFAULT " + defaultValue : "")
                + (indexed ? " indexed" : "");
    }
}
