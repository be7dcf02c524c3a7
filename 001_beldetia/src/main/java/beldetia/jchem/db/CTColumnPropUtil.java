package beldetia.jchem.db;

/**
 * Names of the properties describing the Chemical Terms columns of a table.
 */
public class CTColumnPropUtil {

    private CTColumnPropUtil() {
    }

    /**
     * The prefix of the property names that map the Chemical Terms columns of
     * the table to their expressions: the column name follows the prefix, as
     * {@link DatabaseProperties#setChemTermForColumn} stores them.
     *
     * @param indexTable whether the table is a cartridge index table
     */
    public static String getChemTermColumnPropNamePfx(String tableName, boolean indexTable) {
        return (indexTable ? "idxtable." : "table.") + tableName + ".chemterm.";
    }
}
