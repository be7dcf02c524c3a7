package beldetia.jchem.db;

import beldetia.jchem.db.sql.TypeConverter;
import beldetia.jchem.file.FieldData;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class stores information about one particular field in a molecule table.
 */
public class FieldInfo {
    //
    // single instance fields
    //
    /**
     * The name of the field.
     */
    private String name;
    
    /**
     * The type of the field.
     */
    private int type;
    
    /**
     * The type name of the field.
     */
    private String typeName;
    
    /**
     * The other name of the field (not type-restricted).
     */
    private String otherName;
    
    /**
     * The saved value of the field.
     */
    private Object value;
    
    /**
     * Tells if this FieldInfo instance represent a chemical term based field
     */
    private boolean chemTermBased;
    
    //
    // reserved names
    //
    /**
     * The name of the ID field of a molecule table.
     */
    public final static String idFieldName          = "cd_id";
    
    /**
     * The name of the molecule field (could contain a molecule or a
     * reaction) of a molecule table.
     */
    public final static String structureFieldName   = "cd_structure";
    
    /**
     * The name of the Markush field of a molecule table.
     */
    public final static String markushFieldName     = "cd_markush";
    
    /**
     * The name prefix of the fingerprint fields of a molecule table.
     */
    public final static String fpFieldPrefix        = "cd_fp";
    
    /**
     * The name of the field in a molecule table where the SMILES string
     * corresponding to the molecule is stored.
     */
    public final static String smilesFieldName      = "cd_smiles";
    
    /**
     * The name of the field in a molecule table where the SMARTS string
     * corresponding to the molecule is stored.
     */
    public final static String smartsFieldName      = "cd_smarts";
    
    /**
     * The name of the field in a molecule table where the formula of the
     * molecule is stored.
     */
    public final static String formulaFieldName     = "cd_formula";
    
    /**
     * The name of the field in a molecule table where the specially formatted
     * (sortable) formula of the molecule is stored.
     */
    public final static String sortableFormulaFieldName="cd_sortable_formula";
    
    /**
     * The name of the field in a molecule table which contains the
     * molecular weight of the molecule.
     */
    public final static String molWeightFieldName   = "cd_molweight";
    
    /**
     * The name of the field in a molecule table which contains the Hash
     * code of the molecule.
     */
    public final static String hashFieldName        = "cd_hash";
    
    /**
     * The name of the field in a molecule table
     * which contains flags about the molecule.
     */
    public final static String flagsFieldName       = "cd_flags";
    
    /**
     * The name of the field in a molecule table
     * which stores the addition date and time of the molecule.
     */
    public final static String dateFieldName        = "cd_timestamp";
    
    /**
     * The name of the field in a molecule table
     * which tells if the fingerprint of the molecule is precalculated.
     */
    public final static String preCalculatedFieldName = "cd_pre_calculated";
    
    /**
     * The name of the field in a molecule table which contains the
     * descriptor data of the molecule.
     */
    public final static String descriptorDataFieldName = "md_data";
    
    //
    // other names (connections)
    //
    /**
     * The other name of a field which means that the field in the molecule
     * table is not connected to a field in the molecule record.
     */
    public final static String notConnected         = "[Not connected]";
    
    /**
     * The other name of a field which means that the field in the molecule
     * table is auto incrementing.
     */
    public final static String autoIncrement        = "[Auto incrementing]";
    
    /**
     * The other name of a field which is connected to a molecule name
     * field in the molecule records.
     */
    public final static String molNameField         = "[Molecule name]";
    
    /**
     * The other name of a field which is connected to a structure
     * field (molecule/reaction field) in the molecule records.
     */
    public final static String otherNameForStructureField
                                                    = "[Structure]";
    
    /**
     * The other name of a field which is connected to a fingerprint
     * field in the molecule records.
     */
    public final static String otherNameForFingerprint
                                                    = "[Fingerprint]";
    
    /**
     * The other name of a field which is connected to the molecules SMILES
     * string.
     */
    public final static String otherNameForSmilesField
                                                    = "[Smiles]";
    
    /**
     * The other name of a field which is connected to the molecules formula.
     */
    public final static String otherNameForFormulaField
                                                    = "[Formula]";
    
    /**
     * The other name of a field which is connected to the molecules specially
     * formatted formula.
     */
    public final static String otherNameForSortableFormulaField
                                                    = "[Sortable formula]";
    
    /**
     * The other name of a field which is connected to the molecules molecular
     * weight.
     */
    public final static String otherNameForMolWeightField
                                                    = "[Molweight]";
    
    /**
     * The other name of a field which is connected to the molecules Hash code.
     */
    public final static String otherNameForHashField
                                                    = "[Hash code]";
    
    /**
     * The other name of a field which is connected to the molecules flags
     * string.
     */
    public final static String otherNameForFlagsField
                                                    = "[Flags]";
    
    /**
     * The other name of a field which is connected to the molecules date
     * information.
     */
    public final static String otherNameForDateField
                                                    = "[Timestamp]";
    
    /**
     * The other name of a field which is connected to the information field
     * about that the fingerprint in this molecule was precalculated.
     */
    public final static String otherNameForPrecalculatedField
                                                    = "[Is precalculated]";
    
    //
    // lengths and sizes in SQL
    //
    /**
     * The default length of the formula field.
     */
    public final static int FORMULA_LENGTH           = 100;
    
    /**
     * The default length of the sortable formula field except on Oracle.
     */
    public final static int SORTABLE_FORMULA_LENGTH  = 255;
    
    /**
     * The default length of the sortable formula field on Oracle.
     */
    public final static int SORTABLE_FORMULA_LENGTH_ORACLE  = 500;
    
    /**
     * The default length of the flags field.
     */
    public final static int FLAGS_LENGTH             = 20;
    
    //
    // class extraction
    //
    
    /**
     * Extracts all reserved names defined in this class from itself.
     * Those names are public, static, final Strings whose field names end
     * with <tt>FieldName</tt> or start with <tt>otherNameFor</tt>.
     *
     * @return          A list containing all reserved field names (upper case)
     *                  used in a molecule table.
     */
    private static List<String>                   getReservedColumnNames() {
        // Reflection runs again on every call, and there is no cache. The result holds the values
        // of the matching constants, not their Java names. For example, structureFieldName gives
        // "CD_STRUCTURE", descriptorDataFieldName gives "MD_DATA", and otherNameForStructureField
        // gives "[STRUCTURE]". notConnected, autoIncrement and molNameField fit neither name rule,
        // so they are left out. fpFieldPrefix is left out too, which is why isReservedColumnName
        // checks the prefix on its own.
        List<String> list = new ArrayList<String>();
        // getFields returns only public fields, inherited ones included. The modifier checks below
        // still narrow these down to constants.
        Field[] fields = FieldInfo.class.getFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            int modifiers = field.getModifiers();
            String fieldName = field.getName();
            
            // Renaming a constant can silently add it to the reserved set or drop it from the set.
            // Membership depends on the "FieldName" suffix or the "otherNameFor" prefix, not on a
            // separate list.
            if (Modifier.isPublic(modifiers)
                    && Modifier.isFinal(modifiers)
                    && Modifier.isStatic(modifiers)
                    && field.getType().equals(String.class)
                    && (fieldName.endsWith("FieldName")
                    || fieldName.startsWith("otherNameFor"))) {
                
                // The null receiver works because only static fields pass the check above. The
                // checked reflection exception is rethrown as an unchecked one that carries its
                // message only.
                try {
                    list.add(
                            ((String) field.get(null)).toUpperCase());
                } catch (IllegalAccessException iae) {
                    throw new RuntimeException(
                            "Error while trying to discover reserved column names: " +
                            iae.getMessage());
                }
            }
        }
        
        return list;
    }
    
    /**
     * Checks if the given name is a predefined reserved column name used in
     * a molecule table (or starts with the fingerprint field prefix).
     * This method checks only the syntax of the column name not its existence.
     *
     * @param   name        A column name (case insensitive).
     * @return              True, if the name is a reserved column name of a
     *                      molecule table.
     */
    public static boolean isReservedColumnName(String name) {
        // A null name throws NullPointerException. Upper-casing makes the match case-insensitive,
        // because every entry in the list is upper case.
        name = name.toUpperCase();
        
        // The prefix test covers all numbered fingerprint columns. For example, "cd_fp1" and
        // "CD_FP12" both return true, and so does the bare "cd_fp". The same prefix also matches
        // any user name such as "cd_fpx".
        return getReservedColumnNames().contains(name)
                || name.startsWith("CD_FP");
    }
    
    //
    // constructors
    //
    /**
     * Constructor to create a FieldInfo instance.
     *
     * @param name          The name of the field in 'Java'
     *                      (usually same as returned by a resultset as getName).
     * @param type          The type according to java.sql.Types.
     * @param typeName      The type as got from getColumns (depends on the
     *                      database).
     */
    public FieldInfo(String name, int type, String typeName) {
        // The name is always stored in upper case, and a null name throws NullPointerException.
        // otherName starts as null, so isAutoIncremented, isConnected and isMolName throw until
        // setOtherName gives it a value.
        this.name = name.toUpperCase();
        this.type = type;
        this.typeName = typeName;
        otherName = null;
        value = null;
    }
    
    /**
     * Constructor to create a FieldInfo instance.
     *
     * @param name          The name of the field in 'Java'
     *                      (usually same as returned by a resultset as getName).
     * @param type          The type according to java.sql.Types.
     * @param typeName      The type as got from getColumns (depends on the
     *                      database).
     * @param otherName     The other name of the field.
     * @see                 #autoIncrement
     * @see                 #notConnected
     * @see                 #molNameField
     */
    public FieldInfo(String name, int type, String typeName, String otherName) {
        // The name is upper-cased as in the other constructor. otherName is stored as given, so
        // passing null leaves the is... checks on it throwing NullPointerException.
        this.name = name.toUpperCase();
        this.type = type;
        this.typeName = typeName;
        this.otherName = otherName;
        value = null;
    }
    
    //
    // comparison
    //
    /**
     * Compares this instance with a String or another field instance. They
     * are equal if their names are same.
     *
     * @param   other       A String or another field instance to compare
     *                      with this instance.
     * @return              True, if the given instance (its String name)
     *                      is equal to this instance (to its name).
     */
    public final boolean            equals(Object other) {
        // A null argument throws NullPointerException instead of returning false. A String is
        // compared case-sensitively with the upper-cased name. For a field named "cd_id", the
        // argument "CD_ID" is equal and "cd_id" is not.
        if (other.getClass().getName().equals("java.lang.String")) {
            return ((String) other).equals(name);
        } else if (other.getClass().getName().equals(getClass().getName())) {
            return ((FieldInfo) other).getName().equals(name);
        } else {
            
            return false;
        }
    }
    
    //
    // getting information
    //
    /**
     * Getter of the name of field.
     *
     * @return              The name.
     */
    public final String             getName() {
        return name;
    }
    
    /**
     * Getter of the other name of field.
     *
     * @return              The other name.
     * @see                 #autoIncrement
     * @see                 #notConnected
     * @see                 #molNameField
     */
    public final String             getOtherName() {
        return otherName;
    }
    
    /**
     * Getter of the type of field.
     *
     * @return              The type.
     */
    public final int                getType() {
        return type;
    }
    
    /**
     * Getter of the type name of field.
     *
     * @return              The type name.
     */
    public final String             getTypeName() {
        return typeName;
    }
    
    /**
     * Getter of the value of field.
     *
     * @return              The value object.
     */
    public final Object             getValue() {
        return value;
    }
    
    /**
     * Checks if the field is auto incrementing.
     *
     * @return              True, if the field is auto incrementing.
     * @see                 #getOtherName
     */
    public final boolean            isAutoIncremented() {
        // The literal equals autoIncrement. Both must change together, or this check stops
        // matching the constant.
        return otherName.equals("[Auto incrementing]");
    }
    
    /**
     * Checks if the field is connected to a field in the molecule record.
     *
     * @return              True, if the field is connected to a molecule
     *                      record's field.
     * @see                 #getOtherName
     */
    public final boolean            isConnected() {
        // Any other name that is not notConnected counts as connected, autoIncrement and
        // molNameField included. FileToSQLHandler passes the other names of connected fields to
        // the file reader.
        return !otherName.equals("[Not connected]");
    }
    
    /**
     * Checks if the field contains a molecule name.
     *
     * @return              True, if the field contains a molecule name.
     * @see                 #getOtherName
     */
    public final boolean            isMolName() {
        // The literal equals molNameField.
        return otherName.equals("[Molecule name]");
    }
    
    //
    // handling special names
    //
    
    /**
     * Checks if the name of the field starts with '<code>cd_fp</code>' e.g.
     * the field is a fingerprint field.
     *
     * @return              True, if the field is a fingerprint field.
     * @see                 #fpFieldPrefix
     */
    public final boolean            isFingerprint() {
        // The stored name is upper case, so it is lowered before it is compared with the
        // lower-case prefix. Like isReservedColumnName, this accepts "CD_FP" and every name that
        // begins with it.
        return name.toLowerCase().startsWith("cd_fp");
    }
    
    /**
     * Checks if the name of the field is '<code>cd_id</code>' e.g.
     * the field is an ID field.
     *
     * @return              True, if the field is an ID field.
     * @see                 #idFieldName
     */
    public final boolean            isId() {
        // This and the checks below compare the whole lowered name with the lower-case value of
        // the matching constant. A constant renamed without its literal stops matching.
        return name.toLowerCase().equals("cd_id");
    }
    
    /**
     * Checks if the name of the field is '<code>cd_structure</code>' e.g.
     * the field is a molecule/reaction field.
     *
     * @return              True, if the field is a molecule/reaction field.
     * @see                 #structureFieldName
     */
    public final boolean            isStructure() {
        return name.toLowerCase().equals("cd_structure");
    }
    
    /**
     * Checks if the name of the field is '<code>cd_smiles</code>' e.g.
     * the field is a SMILES field.
     *
     * @return              True, if the field is a SMILES field.
     * @see                 #smilesFieldName
     */
    public final boolean            isSmiles() {
        return name.toLowerCase().equals("cd_smiles");
    }
    
    /**
     * Checks if the name of the field is '<code>cd_formula</code>' e.g.
     * the field is a formula field.
     *
     * @return              True, if the field is a formula field.
     * @see                 #formulaFieldName
     */
    public final boolean            isFormula() {
        return name.toLowerCase().equals("cd_formula");
    }
    
    /**
     * Checks if the name of the field is '<code>cd_sortable_formula</code>'
     * e.g. the field is a sortable formula field.
     *
     * @return              True, if the field is a sortable formula field.
     * @see                 #sortableFormulaFieldName
     */
    public final boolean            isSortableFormula() {
        return name.toLowerCase().equals("cd_sortable_formula");
    }
    
    /**
     * Checks if the name of the field is '<code>cd_molweight</code>' e.g.
     * the field is a molecular weight field.
     *
     * @return              True, if the field is a molecular weight field.
     * @see                 #molWeightFieldName
     */
    public final boolean            isMolWeight() {
        return name.toLowerCase().equals("cd_molweight");
    }
    
    /**
     * Checks if the name of the field is '<code>cd_hash</code>' e.g.
     * the field is a Hash code field.
     *
     * @return              True, if the field is a Hash code field.
     * @see                 #hashFieldName
     */
    public final boolean            isHash() {
        return name.toLowerCase().equals("cd_hash");
    }
    
    /**
     * Checks if the name of the field is '<code>cd_flags</code>' e.g.
     * the field is a flags field.
     *
     * @return              True, if the field is a flags field.
     * @see                 #flagsFieldName
     */
    public final boolean            isFlags() {
        return name.toLowerCase().equals("cd_flags");
    }
    
    /**
     * Checks if the name of the field is '<code>cd_timestamp</code>' e.g.
     * the field is a date field.
     *
     * @return              True, if the field is a date field.
     * @see                 #dateFieldName
     */
    public final boolean            isDate() {
        return name.toLowerCase().equals("cd_timestamp");
    }
    
    /**
     * Checks if the name of the field is '<code>cd_pre_calculated</code>' e.g.
     * the field is an information about the pre-calculation.
     *
     * @return              True, if the field is a pre-calculation field.
     * @see                 #preCalculatedFieldName
     */
    public final boolean            isPrecalculated() {
        return name.toLowerCase().equals("cd_pre_calculated");
    }
    
    //
    // setting the value
    //
    /**
     * Setter of the other name of field.
     *
     * @param name          The other name to set.
     * @see                 #autoIncrement
     * @see                 #notConnected
     * @see                 #molNameField
     */
    public final void               setOtherName(String name) {
        // null is accepted here, but the later is... checks on the other name then throw
        // NullPointerException.
        otherName = name;
    }
    
    /**
     * Setter of the value of field.
     *
     * @param value         The new value object.
     */
    public final void               setValue(Object value) {
        this.value = value;
    }
    
    /**
     * Setter of the value of field. This method changes the given string value
     * to a Java Object according to the SQL type of the column.
     *
     * @param   v           The new value to convert and save.
     * @param   sqlType     The SQL type of the column.
     * @throws SQLException if it can not convert the given string to a
     *                      proper (e.g. according to the SQL type) Java
     *                      Object.
     * @see     beldetia.jchem.db.sql.TypeConverter
     */
    public final void               setValue(String v, int sqlType)
            throws SQLException {
        // The assignment happens only after conversion succeeds. If TypeConverter throws, the
        // previous value stays in place.
        value = TypeConverter.convert(v, sqlType);
    }
    
    //
    // printing out
    //
    /**
     * Returns the name of the field. Has the same effect as
     * <code>getName()</code>.
     *
     * @return              The name.
     * @see                 #getName
     */
    public String toString() {
        return getName();
    }
    
    /**
     * The flag defaults to false. FileToSQLHandler skips fields for which it is true when it
     * builds the list of field names it accepts from the file.
     */
    public synchronized boolean isChemTermBased() {
        return chemTermBased;
    }
    
    public synchronized void setChemTermBased(boolean chemTermBased) {
        this.chemTermBased = chemTermBased;
    }
}
