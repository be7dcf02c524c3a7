/*
 * Evaluates one structure search for a single query and target, without an index, by sending both
 * to the remote MolSearchServer and turning the outcome into a string. The factory sets the search
 * type, the match-count flag and the options before either execute method runs. Both execute
 * methods build their MolSearchParams through the same helper, which adds standardization and
 * tautomer settings from the properties object. The byte-array variant takes stereo and structure
 * type from the options; the index-target variant takes them from the target and may add a Markush
 * screen. The result is "1" or "0", or the match count as decimal text.
 */
package beldetia.jchem.cartridge.oresident.nonidxscan;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.oresident.util.CxOptions;
import beldetia.jchem.cartridge.rmi.Admin;
import beldetia.jchem.cartridge.rmi.MolSearch;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.structs.JChemProperties;
import beldetia.jchem.cartridge.tunnel.search.MolSearchParams;
import beldetia.jchem.cartridge.tunnel.search.ScreenParams;
import beldetia.jchem.cartridge.tunnel.search.SearchStandardizationParams;
import beldetia.jchem.cartridge.tunnel.search.TautomerSearchParams;

public class NisStructureSearch extends NisOperationBase {

    /**
     * Stays -1 until the factory calls setSearchType, and reset returns it to -1; it is passed
     * unchanged into MolSearchParams.
     */
    private int searchType = -1;
    /**
     * When true, execute returns the match count as text instead of "1" or "0".
     */
    private boolean reportMatchCount;

    /**
     * Cached server default for Markush screening; null means not fetched yet, so AdminServer is
     * asked once per instance, and reset does not clear it.
     */
    private Boolean markushScreeningEnabledByDefault;

    public NisStructureSearch() {
    }


    public Object execute(
            JChemProperties jp, byte[] molObject, byte[] blockRepr) throws Exception {
        byte[] target = molObject;
        byte[] query = blockRepr;
        Object ret = null;
        // A missing target or query counts as no match, so the result is "0" even in match-count
        // mode.
        if((target == null) || (query == null)) ret = "0";
        else {
            int structureType = NisDissimilarity.getStructureType(
                    cxOptions, true);
            
            // The target here is a raw column value, so the server is told to standardize it as
            // well as the query.
            boolean targetStdrNeeded = true;
            MolSearchParams molSearchInfo
                    = createMolSearchInfo(
                            structureType, query, target, targetStdrNeeded,
                            jp, jp.isAbsoluteStereo(cxOptions), null);
            // StructureSearch search
            MolSearch molSearch
                    = (MolSearch) RmiDirectory.instance().
                    getServer("MolSearchServer");
            if(reportMatchCount) {
                ret = String.valueOf(molSearch.matchCount(
                        molSearchInfo));
            } else {
                boolean matching = molSearch.search(molSearchInfo);
                ret = matching ? "1" : "0";
            }
        }
        return ret;
    }


    public Object execute(IdxBasedTarget target, byte[] query) throws Exception {
        Object ret = null;
        if ((target.getTarget() == null) || (query == null)) {
            ret = "0";
        } else {
            int structureType = target.getStructureType();
            // A target read from the index skips target standardization and takes absolute stereo
            // from the index descriptor.
            boolean targetStdrNeeded = false;
            boolean absoluteStereo = target.getJccIdxDesc().isAbsoluteStereo(cxOptions);
            if (!target.isTargetFromIndex()) {
                // target not taken from the index: standardize it and read
                // absolute stereo from the cd_flags column
                targetStdrNeeded = true;
                byte[] cdFlags = target.getColByRowid("cd_flags");
                // Absolute stereo is on only when the decoded flags contain 'c', so "ac" gives
                // true; a null column gives false.
                absoluteStereo = (cdFlags == null) ? false
                        : JFunctions.decodeDbString(cdFlags).indexOf('c') != -1;
            }

            ScreenParams screenParams = null;
            // A Markush screen is tried only for structure type 3, and only when the option or the
            // server default enables it.
            if(structureType == 3
                    && doMarkushScreen(cxOptions)) {
                // This writes into the shared options object, so descriptorName stays MSCR for
                // later calls and is sent to the server by toString in createMolSearchInfo.
                cxOptions.setOptionValue("descriptorName", "MSCR");

                try {
                    // When the screen is absent, screenParams stays null and the search runs
                    // without a screen.
                    screenParams = target.getSceenParams(cxOptions);
                } catch(IllegalArgumentException iae) {
                    // ok, MSCR screen is not present, ignore it
                    if(iae.getMessage().indexOf("MSCR") == -1) throw iae;
                }
            }
            MolSearchParams molSearchInfo
                    = createMolSearchInfo(structureType, query, target.getTarget(),
                    targetStdrNeeded, target.getJccIdxDesc(), absoluteStereo,
                    screenParams);
            MolSearch molSearch
                    = (MolSearch) RmiDirectory.instance().
                    getServer("MolSearchServer");
            if (reportMatchCount) {
                ret = String.valueOf(molSearch.matchCount(molSearchInfo));
            } else {
                boolean matching = molSearch.search(molSearchInfo);
                ret = matching ? "1" : "0";
            }
        }
        return ret;
    }

    private boolean doMarkushScreen(CxOptions cxOptions) throws Exception {
        // An explicit markushScreening value of y or n wins, and any other value throws. The
        // default argument is evaluated first, so the AdminServer is queried on first use even
        // when the option is set.
        return cxOptions.getBoolValue("markushScreening", isMarkushScreeningEnabled());
    }

    private boolean isMarkushScreeningEnabled() throws Exception {
        if(markushScreeningEnabledByDefault == null) {
            Admin admin = (Admin) RmiDirectory.instance().getServer("AdminServer");
            markushScreeningEnabledByDefault
                    = new Boolean(admin.getProperty("markush.screening.enabled"));
        }

        return markushScreeningEnabledByDefault;
    }

    private MolSearchParams createMolSearchInfo(
            int structureType, byte[] query, byte[] target, boolean targetStdrNeeded,
            JChemProperties jp, boolean absoluteStereo, ScreenParams screenParams)
            throws Exception {
        // The options are turned back into text, including a sep= prefix, for the server to parse
        // again; query standardization is always requested.
        String searchOptions = cxOptions == null ? null : cxOptions.toString();
        boolean queryStandardizationNeeded = true;
        return createMolSearchInfo(
                searchType, searchOptions, queryStandardizationNeeded, absoluteStereo,
                structureType, query, target, targetStdrNeeded, jp, screenParams);
    }


    /**
     * Standardization uses the standardizer config from the properties and the two given flags;
     * all tautomer settings come from the properties object.
     */
    public static final MolSearchParams createMolSearchInfo(
            int searchType, String searchOptions,
            boolean queryStandardizationNeeded, boolean absoluteStereo,
            int structureType, byte[] query, byte[] target, boolean targetStdrNeeded,
            JChemProperties jp, ScreenParams screenParams)
            throws Exception {
        return new MolSearchParams(
                structureType, query, target, searchType, searchOptions,
                absoluteStereo,
                new SearchStandardizationParams(
                        jp.getStandardizerConfig(),
                        queryStandardizationNeeded,
                        targetStdrNeeded),
                new TautomerSearchParams(
                        jp.isTautomerDuplicateFiltering(),
                        jp.isTautomerDuplicateFiltering(),
                        jp.isProtectTautomerChirality(),
                        jp.isSwitchOffAllProtectionsTdf()),
                screenParams);
    }

    public void setSearchType(int searchType) {
        this.searchType = searchType;
    }

    public void setReportMatchCount(boolean reportMatchCount) {
        this.reportMatchCount = reportMatchCount;
    }

    /**
     * This override does not call super.reset(), so it clears the search type and match-count mode
     * but leaves the options and the cached Markush default.
     */
    public void reset() {
        searchType = -1;
        reportMatchCount = false;
    }


}
