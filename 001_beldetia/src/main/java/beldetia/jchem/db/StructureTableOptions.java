package beldetia.jchem.db;

import beldetia.sss.screen.StrucFPConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Options for structure table creation.
 */
public class StructureTableOptions implements TableTypeConstants {

    /** Name of the structure table. */
    public String name = null;

    /**
     * Number of integers used for storing the fingerprint of the database
     * molecules.
     */
    public int fp_numberOfInts = FP_DEFAULT_LENGTH_IN_INTS[0];

    /** Number of ones that should be set for a fragment. */
    public int fp_numberOfOnes = FP_DEFAULT_BITS_PER_PATTERN[0];

    /**
     * Value that is used as integer in the name of the column stored hashing
     * values.
     */
    public int fp_numberOfEdges = FP_DEFAULT_PATTERN_LENGTH[0];

    /**
     * Path of the standardizer configuration file used for the structures.
     * Set null to avoid standardization.
     */
    public String standardizerConfig = null;

    /**
     * Whether the stereoisomerism of the query molecule should be taken
     * into account while searching
     * (for molecules that contain atoms with known stereo configuration).
     */
    public boolean absoluteStereo = true;

    /**
     * Configuration of the structural keys.
     */
    public StrucFPConfig structuralKeyConfig = null;

    /**
     * Map of the ChemTerm expressions that will be calculated during the
     * screening check upon each search based on their name: [ &lt; chemterm
     * name, ChemTermColumnsConfig&gt; ]
     */
    public Map chemTermColsConfig = new HashMap();

    /** Type of the structures table. */
    public int tableType           = 0;

    /** Tautomer duplicate checking is on or off. */
    public boolean tautomerDuplicateChecking = false;

    /** All protection switches are off, no groups will be taken into account
     * in the tautomer structure preparation.
     */
    public boolean tautomerSwitchOffAllProtections = false;

    /**
     * SQL expression for the additional columns (apart from the standard
     * ones) of the structure table. Example: "Column1 INT NOT NULL,
     * Column2 CHAR(20) PRIMARY KEY"
     */
    public String extraColumnDefinitions = null;

    /**
     * Type of the column used for storing the structures.
     */
    public int structureColumnType = 0;

    /** Whether a cartridge index table should be created after each create
     * on a new index of a table.
     */
    public boolean cartridgeIndexTable = false;

    /**
     * MySQL table type.
     */
    public int mysqlTableType = 0;

    public boolean duplicateFiltering = false;
}
