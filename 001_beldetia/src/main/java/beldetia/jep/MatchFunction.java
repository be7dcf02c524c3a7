package beldetia.jep;

import beldetia.struc.Molecule;
import beldetia.util.SearchAttributes;

/**
 * Base of the structure matching functions of Chemical Terms. The function type selects the
 * result: 0 and 3 give a <code>Boolean</code> (match or not), 1 the match count, 2 the number of
 * disjoint copies of the query in the target (both as <code>Double</code>).
 */
public abstract class MatchFunction extends ChemFunction {

    /**
     * Gives the screening fingerprint of a molecule.
     */
    public interface FingerprintGenerator {
        int[] getFingerprint(Molecule mol);
    }

    /** Result of a match. */
    public static final Boolean TRUE = Boolean.TRUE;
    /** Result of no match. */
    public static final Boolean FALSE = Boolean.FALSE;
    /** Result when screening lets a target through but cannot decide without the structures. */
    public static final Object UNDECIDED = new Object() {
        @Override
        public String toString() {
            return "UNDECIDED";
        }
    };

    /** The function type. */
    protected final int type;
    /** The search attributes, or null to keep the searcher's options. */
    protected final SearchAttributes attributes;
    /** Generates the query fingerprint for screening, or null. */
    protected FingerprintGenerator fingerprintGenerator;
    /** The licence environment passed on to the searcher. */
    protected String licenseEnvironment = "";
    /** The directory that relative query file names refer to, or null. */
    protected String dir = null;
    /** Whether results are cached on the target molecule. */
    protected boolean cached = false;

    /**
     * @param fingerprintGenerator generates query fingerprints for screening, or null
     * @param type                 the function type
     * @param attributes           the search attributes, or null
     */
    protected MatchFunction(FingerprintGenerator fingerprintGenerator, int type,
                            SearchAttributes attributes) {
        super(-1);
        this.fingerprintGenerator = fingerprintGenerator;
        this.type = type;
        this.attributes = attributes;
    }

    /**
     * Sets the standardizer applied to query molecules.
     */
    public abstract void setStandardizer(Standardizer standardizer);

    public void setLicenseEnvironment(String env) {
        this.licenseEnvironment = env;
    }

    /**
     * Sets the directory that relative query file names refer to.
     */
    public void setDir(String dir) {
        this.dir = dir;
    }

    /**
     * Tells whether results are cached on the target molecule.
     */
    protected boolean isCached() {
        return cached;
    }
}
