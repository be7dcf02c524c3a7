package beldetia.jchem.cartridge.oresident;

/**
 * Interface fields are implicitly public static final. The arrays are shared instances.
 * UNINITIALIZED_STRING is a distinct object from an equal literal, so == tells them apart.
 * EMPTY_STRUCTURE_AS_BYTES uses the platform default charset.
 */
public interface JccConfigConstants {

    /** uninitialized byte array */
    byte[] UNINITIALIZED_BYTEARRAY = new byte[0];

    /** uninitialized varchar */
    String UNINITIALIZED_STRING = new String("UNINITIALIZED_STRING");

    /** string representation of the empty structure */
    String EMPTY_STRUCTURE_AS_STRING =
                 "\n" +
                 "  Empty structure\n" +
                 "\n" +
                 "  0  0  0  0  0  0            999 V2000\n" +
         "M  END";

    /** byte array representation of the empty structure */
    byte[] EMPTY_STRUCTURE_AS_BYTES =
                 EMPTY_STRUCTURE_AS_STRING.getBytes();

    /** length of the varchar column for property name */
    int VARCHAR_PROPNAME_LENGTH = 4000;

    /** length of the varchar column for property value */
    int VARCHAR_PROPVAL_LENGTH = 4000;

    /**
     * Same 4000 length as the property columns.
     */
    int CD_FORMULA_LENGTH = 4000;
    int SORTABLE_FORMULA_LENGTH = 4000;

    /** option name of the screen configuration */
    String MDSCREENCONFIG_OPTNAME = "screenConfig";

    /** short name of the Markush molecule descriptor used to identify it
     * uniquely in the set of descriptors */
    String MARKUSH_DESCRIPTOR_SHORT_NAME = "MSCR";

    /**
     * The name of the system configuration variable that stores a
     * separated list of structure cache IDs.
     */
    String STRUCTURE_CACHEID_KEY = "structure.cache.id";

    /** Separator for list of structure cache IDs. */
    String STRUCTURE_CACHEID_LISTSEP = ";";

    /** JChem configuration key registered in JCC only to indicate if
     * this installed JCC supports Markush screening 
     */
    String MARKUSH_SCREENING_JCCCONFIG_KEY = "markush.screening.enabled";

    /**
     * Paired with MARKUSH_SCREENING_JCCCONFIG_KEY.
     */
    String MARKUSH_FP_SCREENING_JCCCONFIG_KEY = 
        "markush.fp.screening.enabled";

    /** This key holds the database encoding (UTF-8, ISO-Latin1, etc).
     */
    String DB_ENCODING_KEY = "db.encoding.key";

    /** Key for JC configuration determining if indexing is asynchronous or not */
    String INDEXING_IS_ASYNCH_KEY = "beldetia.jchem.cartridge.indexingIsAynch";

    /**
     * Default for INDEXING_IS_ASYNCH_KEY.
     */
    boolean INDEXING_IS_ASYNCH_BY_DEFAULT = false;
}
