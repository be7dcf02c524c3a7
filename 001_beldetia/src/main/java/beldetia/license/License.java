package beldetia.license;

/**
 * One license entry as a list of named fields plus its restrictions, for display.
 */
public class License {

    private final String[] fieldNames;
    private final String[] fieldValues;
    private final String restrictions;

    public License(String[] fieldNames, String[] fieldValues, String restrictions) {
        this.fieldNames = fieldNames.clone();
        this.fieldValues = fieldValues.clone();
        this.restrictions = restrictions;
    }

    public int getFieldCount() {
        return fieldNames.length;
    }

    public String getFieldName(int i) {
        return fieldNames[i];
    }

    public String getFieldValue(int i) {
        return fieldValues[i];
    }

    public String getRestrictions() {
        return restrictions;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fieldNames.length; i++) {
            sb.append(fieldNames[i]).append('=').append(fieldValues[i]).append("; ");
        }
        return sb.append("Restrictions=").append(restrictions).toString();
    }
}
