package beldetia.jchem.db;

import beldetia.jchem.db.cdmarkush.CDMarkushToDB;
import beldetia.reaction.Standardizer;
import beldetia.reaction.StandardizerException;
import beldetia.sss.screen.CombinedFingerprint;
import beldetia.sss.search.SearchUtil;
import beldetia.struc.Molecule;
import beldetia.util.BinaryDataUtil;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Utility methods to help the generation and processing of fingerprints.
 *
 */
public final class FingerprintHandler {

    //*************************************************
    // Functions for getting information for fingerprints
    //*************************************************

    /**
     * Returns the number of the bits in the fingerprint generated for the
     * given table. Searching is made in the appropriate DB field (structure
     * table or index table).
     */
    public static int getNumberOfBits(ConnectionHandler conh, String tableName,
            boolean indexTable) throws SQLException {
        DatabaseProperties prop = new DatabaseProperties(conh, indexTable);
        try {
            // An IllegalArgumentException from the property lookup is rethrown as an SQLException.
            // The original exception is kept as the cause.
            return prop.getTableIntProperty(tableName,
                    "fingerprint.numberOfBits");
        } catch (IllegalArgumentException e) {
            throw new SQLException("The table \"" + tableName + "\" "
                    + "doesn't exist or size of fingerprint is not "
                    + "properly set in property table \""
                    + conh.getPropertyTable() + "\".", e);
        }
    }

    /**
     * Returns the number of the fingerprint columns for storing the structural
     * keys in the fingerprint generated for the given table. Searching is made
     * in the appropriate DB field (structure table or index table).
     */
    public static int getNumberOfStructuralFPColumns(ConnectionHandler conh,
            String tableName, boolean indexTable) throws SQLException {
        DatabaseProperties prop = new DatabaseProperties(conh, indexTable);
        try {
            return prop.getTableIntProperty(tableName,
                   "fingerprint.numberOfStrucFPCols");
        } catch (NumberFormatException e) {
            throw new SQLException(
                    "The number of structural fingerprint columns is not "
                     + "properly set for table \""
                     + tableName + "\" " + "in property table \""
                     + conh.getPropertyTable() + "\".", e);
        } catch (IllegalArgumentException e) {
            // Any other IllegalArgumentException means there are no structural-key columns, so 0
            // is returned and no error is raised.
            return 0;
        }
    }

    /**
     * Returns the number of the fingerprint columns for storing the structural
     * keys and the hashed values in the fingerprint generated for the given
     * table. Searching is made in the appropriate DB field (structure table or
     * index table).
     */
    public static int getNumberOfCombinedFPColumns(ConnectionHandler conh,
            String tableName, boolean indexTable) throws SQLException {
        int numberOfBits = getNumberOfBits(conh, tableName, indexTable);
        // Integer.MIN_VALUE is taken to mean the table has no fingerprint information.
        if (numberOfBits == Integer.MIN_VALUE) {
            throw new SQLException(
                    "No fingerprint information for " + tableName + "\n"
                     + " Run \"jcman -t\" or check the JChemProperties table"
                     + " for structure tables");
        }
        return BinaryDataUtil.translateBitCountToIntCount(numberOfBits);
    }

    /**
     * Creates the combined fingerprint generator for the given table. Searching
     * is made in the appropriate DB field (structure table or index table).
     * The standardizer of the table is passed to the generator.
     */
    public static CombinedFingerprint getCombinedFingerprint(
            ConnectionHandler conh, String tableName, boolean indexTable)
            throws IOException, SQLException, StandardizerException {
        // Each helper builds its own DatabaseProperties, so this one call runs several separate
        // property lookups.
        return getCombinedFingerprint(conh, tableName, indexTable,
                getNumberOfStructuralFPColumns(conh, tableName, indexTable),
                getNumberOfCombinedFPColumns(conh, tableName, indexTable),
                TableInfo.getStandardizer(conh, tableName, indexTable), false);
    }

    /**
     * Creates the combined fingerprint generator for the given table. Searching
     * is made in the appropriate DB field (structure table or index table).
     * The given standardizer is passed to the generator.
     */
    public static CombinedFingerprint getCombinedFingerprint(
            ConnectionHandler conh, String tableName, boolean indexTable,
            int numStrucFPCols, int numCFPCols, Standardizer standardizer,
            boolean reactionFP) throws IOException, SQLException {
        // The three lookups below use the same indexTable flag as the column counts the caller
        // passes in.
        String structuralKeys = getStructuralKeys(conh, tableName, indexTable);
        int numberOfOnes = getNumberOfOnes(conh, tableName, indexTable);
        int numberOfEdges = getNumberOfEdges(conh, tableName, indexTable);
        return new CombinedFingerprint(numStrucFPCols, structuralKeys,
                standardizer, numCFPCols, numberOfEdges, numberOfOnes,
                reactionFP);
    }

    /**
     * Returns the fingerprints of the given molecule. If a Markush converter
     * is given, the fingerprints are calculated by it; otherwise only the must
     * fragment of the molecule is screened if the table type requires it.
     */
    public static int[][] getFingerprints(Molecule mol,
            CombinedFingerprint cfp, int tableType, boolean withRings,
            boolean withBranchCalculation, CDMarkushToDB markushToDB) {
        int[][] fingerprints;
        // A Markush converter takes priority. mol, tableType, withRings and withBranchCalculation
        // are then not used at all.
        if (markushToDB != null) {
            fingerprints = markushToDB.calcFingerprints(cfp);
        } else {
            // Some table types screen only the must fragment of the molecule. All others screen
            // the whole molecule.
            Molecule molToScreen = TableInfo.hasOnlyMustFragmentForScreen(tableType)
                 ? SearchUtil.getMustFragment(mol) : mol;
            fingerprints = cfp.getCombinedFingerprints(
                    molToScreen, null, tableType == 4, false, withRings,
                    withBranchCalculation);
        }
        return fingerprints;
    }

    /**
     * Returns the structural keys that go to the fingerprint generated for the
     * given table. Searching is made in the appropriate DB field (structure
     * table or index table).
     */
    public static String getStructuralKeys(ConnectionHandler conh,
            String tableName, boolean indexTable) throws SQLException {
        DatabaseProperties prop = new DatabaseProperties(conh, indexTable);
        return prop.getTableProperty(tableName,
                                     "fingerprint.structuralKeys");
    }

    /**
     * Returns the number of the bytes in the fingerprint generated for the
     * given table. Searching is made in the appropriate DB field (structure
     * table or index table).
     */
    public static int getNumberOfBytes(ConnectionHandler conh,
            String tableName, boolean indexTable) throws SQLException {
        return BinaryDataUtil.translateBitCountToByteCount(
                getNumberOfBits(conh, tableName, indexTable));
    }

    /**
     * Returns the number of the integer values in the fingerprint generated
     * for the given table. Searching is made in the appropriate DB field
     * (structure table or index table).
     */
    public static int getNumberOfInts(ConnectionHandler conh, String tableName,
            boolean indexTable) throws SQLException {
        return BinaryDataUtil.translateBitCountToIntCount(
                getNumberOfBits(conh, tableName, indexTable));
    }

    /**
     * Returns the number of the 1 bits in the fingerprint generated for the
     * given table. Searching is made in the appropriate DB field (structure
     * table or index table).
     */
    public static int getNumberOfOnes(ConnectionHandler conh, String tableName,
            boolean indexTable) throws SQLException {
        DatabaseProperties prop = new DatabaseProperties(conh, indexTable);
        try {
            return prop.getTableIntProperty(tableName,
                    "fingerprint.numberOfOnes");
        } catch (IllegalArgumentException e) {
            throw new SQLException("The table \"" + tableName + "\" "
                    + "doesn't exist or number of ones in fingerprint is not "
                    + "properly set in property table \""
                    + conh.getPropertyTable() + "\".", e);
        }
    }

    /**
     * Returns the number of the edges in the fingerprint generated for the
     * given table. Searching is made in the appropriate DB field (structure
     * table or index table).
     */
    public static int getNumberOfEdges(ConnectionHandler conh, String tableName,
            boolean indexTable) throws SQLException {
        DatabaseProperties prop = new DatabaseProperties(conh, indexTable);
        try {
            return prop.getTableIntProperty(tableName,
                    "fingerprint.numberOfEdges");
        } catch (IllegalArgumentException e) {
            throw new SQLException("The table \"" + tableName + "\" "
                    + "doesn't exist or number of edges in fingerprint is not "
                    + "properly set in property table \""
                    + conh.getPropertyTable() + "\".", e);
        }
    }

    //*************************************************
    // Other functions
    //*************************************************

    /**
     * Saves in the database properties table the size, number of ones, number
     * of edges, the number of fingerprint columns for storing structural keys
     * in the fingerprint, and the structural keys of the fingerprint for the
     * given table.
     */
    public static void save(ConnectionHandler conh, String tableName,
            int numberOfBits, int numberOfOnes, int numberOfEdges,
            int structuralKeyColumnCount, String structuralKeys)
            throws SQLException {
        // Properties are always written with indexTable false, even though the getters above can
        // also read index-table properties. Five separate writes are made, so an SQLException
        // partway through leaves the earlier values already stored.
        DatabaseProperties prop = new DatabaseProperties(conh, false);
        prop.setTableProperty(tableName, "fingerprint.numberOfBits",
                              Integer.toString(numberOfBits));
        prop.setTableProperty(tableName, "fingerprint.numberOfOnes",
                              Integer.toString(numberOfOnes));
        prop.setTableProperty(tableName, "fingerprint.numberOfEdges",
                              Integer.toString(numberOfEdges));
        prop.setTableProperty(tableName, "fingerprint.numberOfStrucFPCols",
                              Integer.toString(structuralKeyColumnCount));
        prop.setTableProperty(tableName, "fingerprint.structuralKeys",
                              structuralKeys);
    }

    /**
     * the fingerprint of the target contains the fingerprint of the query
     */
    public static boolean targetContainsQuery(int[] FPQuery, int[] FPTarget) {
        // The target contains the query only if every bit set in the query is also set in the
        // target. For example, query 0101 with target 0111 gives 0101 & 0111 = 0101, so it is
        // contained. Target 0110 gives 0100, so it is not. The query's length sets the loop, so a
        // shorter target throws ArrayIndexOutOfBoundsException and the extra entries of a longer
        // target are ignored. An empty query always returns true.
        int size = FPQuery.length;

        for (int x = 0; x < size; x++) {
            int query = FPQuery[x];
            int target = FPTarget[x];
            if ((query & target) != query) {
                return false;
            }
        }
        return true;
    }

    /**
     * the fingerprint of the target contains the fingerprint of the query
     */
    public static boolean targetContainsQuery(byte[] FPQuery, byte[] FPTarget) {
        int size = FPQuery.length;

        for (int x = 0; x < size; x++) {
            // Widening a byte extends its sign, so (byte) 0x80 becomes 0xFFFFFF80. Both operands
            // are extended the same way, so the AND test still gives the same answer as it would
            // on the 8 bits alone.
            int query = (int) FPQuery[x];
            int target = (int) FPTarget[x];
            if ((query & target) != query) {
                return false;
            }
        }
        return true;
    }

}
