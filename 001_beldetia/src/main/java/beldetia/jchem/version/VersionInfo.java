package beldetia.jchem.version;

/**
 * Version of the database and search part of the library. {@link #JCHEM_TABLE_VERSION} is the
 * data version that structure tables written by this code carry.
 */
public class VersionInfo {

    public static final String JCHEM_MAIN_VERSION = "5.10";

    public static final String JCHEM_VERSION = JCHEM_MAIN_VERSION + ".0";

    public static final int JCHEM_REVISION_NUMBER = 0;

    public static final int JCHEM_TABLE_VERSION = 51000;

    private VersionInfo() {
    }
}
