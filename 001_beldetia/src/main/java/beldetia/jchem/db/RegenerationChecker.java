package beldetia.jchem.db;

import beldetia.jchem.file.ProgressWriter;
import beldetia.jchem.version.VersionInfo;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Compares the data versions stored for structure tables with the version
 * of this build ({@link VersionInfo#JCHEM_TABLE_VERSION}). A table keeps three
 * versions: "version" for the calculated structure columns, "ctVersion" for
 * its Chemical Terms columns and "mdVersion" for its descriptor tables.
 * <p>
 * Regeneration types: 0 the whole table, 1 the Chemical Terms columns only,
 * 2 the whole table but the Chemical Terms columns, 3 the descriptor tables.
 */
public class RegenerationChecker {

    private RegenerationChecker() {
    }

    /**
     * Returns the structure data version a table has after a full
     * regeneration.
     */
    public static int deduceTableVersion(String tableName, DatabaseProperties dbProps) {
        return deduceTableVersion(tableName, dbProps, 0);
    }

    /**
     * Returns the version that the property of a regeneration type holds
     * after the regeneration: "version" for types 0 and 2, "ctVersion" for 1,
     * "mdVersion" for 3. Data written by this build have its table version.
     *
     * @param tableName the table
     * @param dbProps the property table
     * @param regenerationType the regeneration type
     */
    public static int deduceTableVersion(String tableName, DatabaseProperties dbProps,
            int regenerationType) {
        if (regenerationType < 0 || regenerationType > 3) {
            throw new IllegalArgumentException("Unknown regeneration type: " + regenerationType);
        }
        return VersionInfo.JCHEM_TABLE_VERSION;
    }

    /**
     * Compares the structure data version of a table with this build.
     *
     * @return 0 if they are the same, 1 if the table holds older (or
     * unversioned) data and needs regeneration, 2 if it holds data of a newer
     * build
     */
    public static int isRegenerationNeeded(String tableName, DatabaseProperties dbProps)
            throws SQLException {
        return compare(dbProps.getTableProperty(tableName, "version"));
    }

    private static int compare(String version) {
        int v;
        try {
            v = (version == null) ? -1 : Integer.parseInt(version.trim());
        } catch (NumberFormatException e) {
            v = -1;
        }
        if (v == VersionInfo.JCHEM_TABLE_VERSION) {
            return 0;
        }
        return v < VersionInfo.JCHEM_TABLE_VERSION ? 1 : 2;
    }

    /**
     * Lists the structure tables that need a regeneration of a type.
     *
     * @param conh connection handler
     * @param regenerationType the regeneration type
     * @param pw progress writer (cancel check), may be null
     * @return the table names, a list that may be changed
     */
    public static List<String> getTablesToRegenerate(ConnectionHandler conh,
            int regenerationType, ProgressWriter pw) throws SQLException {
        DatabaseProperties dbProps = new DatabaseProperties(conh);
        List<String> tables = new ArrayList<String>();
        for (String table : dbProps.getStructureTableNames()) {
            if (pw != null && pw.isCanceled()) {
                break;
            }
            if (!TableInfo.isTableExists(conh, table)) {
                continue;
            }
            boolean oldData = compare(dbProps.getTableProperty(table, "version")) == 1;
            boolean hasCT = dbProps.getChemTermColumns(table).length > 0;
            boolean oldCT = hasCT && compare(dbProps.getTableProperty(table, "ctVersion")) == 1;
            boolean needed;
            switch (regenerationType) {
                case 0:
                    needed = oldData && oldCT;
                    break;
                case 1:
                    needed = oldCT && !oldData;
                    break;
                case 2:
                    needed = oldData && !oldCT;
                    break;
                case 3:
                    needed = dbProps.getMolecularDescriptors(table).length > 0
                            && compare(dbProps.getTableProperty(table, "mdVersion")) == 1;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown regeneration type: "
                            + regenerationType);
            }
            if (needed) {
                tables.add(table);
            }
        }
        return tables;
    }
}
