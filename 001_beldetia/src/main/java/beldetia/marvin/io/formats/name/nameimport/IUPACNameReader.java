package beldetia.marvin.io.formats.name.nameimport;

/**
 * Access to the old name parser.
 */
public class IUPACNameReader {

    /** The converter of systematic names that the name-to-structure front end registers. */
    public static final SystematicNameConverter systematicNameConverter = new SystematicNameConverter();

    private IUPACNameReader() {
    }
}
