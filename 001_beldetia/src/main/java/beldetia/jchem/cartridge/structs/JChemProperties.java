package beldetia.jchem.cartridge.structs;

import beldetia.jchem.cartridge.oresident.util.CxOptions;

/**
 * The structure handling settings that apply to a structure column: the
 * cartridge defaults or the settings of an index.
 */
public interface JChemProperties {

    /** Stereo is taken as relative unless the chiral flag or an option says otherwise. */
    Boolean ABSOLUTE_STEREO_DEFAULT = Boolean.FALSE;

    /** Generic tautomers keep the chirality of the structure unless set otherwise. */
    Boolean PROTECT_TAUTOMER_CHIRALITY_DEFAULT = Boolean.TRUE;

    /** The tautomer protections stay on for tautomer duplicate filtering unless set otherwise. */
    Boolean SWITCH_OFF_ALL_TAUTOMER_PROTECTIONS_DEFAULT = Boolean.FALSE;

    String getStandardizerConfig() throws Exception;

    /**
     * Returns {number of bits, number of ones, number of edges} of the fingerprint, or null.
     */
    int[] getFingerPrintProps() throws Exception;

    boolean isAbsoluteStereo(CxOptions cxOptions) throws Exception;

    boolean isTautomerDuplicateFiltering() throws Exception;

    boolean isProtectTautomerChirality() throws Exception;

    boolean isSwitchOffAllProtectionsTdf() throws Exception;
}
