/*
 * Turns command-line arguments into structure-search settings and holds the shared help texts for
 * those switches. setParameters walks the raw arguments first: any argument starting with -t or
 * --t: goes to handleSearchTypeOption, and other double-dash switches are offered to the
 * MolSearchOptions that the subclass returns from getSearchOptions. Whatever is not taken is
 * handed to a CLQ parser, which reads the -S/--standardize and -g/--ignore-error switches.
 * Subclasses supply the options object and afterwards read clq, the two standardizers,
 * ignoreError, searchType, dissimilarityThreshold and searchTypeSet, which hold meaningful values
 * only after setParameters has run.
 */
package beldetia.jchem;

import beldetia.reaction.Standardizer;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearchOptions;
import beldetia.util.CLQ;

import java.io.File;
import java.util.ArrayList;

/**
 * Stores options for chemical structure
 * searching and handles command line switches.
 */
public abstract class SearchBase
    implements SearchConstants {

    /**
     * Must stay declared above the help texts, because their static initializers use it; a forward
     * reference by simple name there would not compile. Using the platform separator makes the
     * help print correctly on any OS.
     */
    protected static final String lineSep = System.getProperty("line.separator");

    /**
     * Help for every switch that setParameters forwards to MolSearchOptions.setOption.
     * Descriptions start at column 30 so they line up under each switch name, and the dashed
     * marker shows the 79-column width the text is kept within. Unlike the two stereo help texts,
     * this one ends with a separator, so it can be followed directly by another block.
     */
    public static final String searchOptionsHelp =
    //------------------------------------------------------------------------79
    "--orderSensitive              Switches on order sensitive search" + lineSep +
    "--tautomerSearch:d/y/n        Tautomer search mode: d-default, y-on, n-off." + lineSep +
    "                              When set to d, tautomer search is off," + lineSep +
    "                              except in case of duplicate search in" + lineSep +
    "                              a tautomer duplicate database table." + lineSep +
    "--tdf:y/n                     Use generic tautomers of query and target." + lineSep +
    "                              Effective only in case of duplicate search." + lineSep +
    "                              Default is n." + lineSep +
    "--exactAtomMatching:y/n       Exact atom matching(y) or not(n). Default is n." + lineSep +
    "                              (Deprecated.)" + lineSep +
    "--exactQueryAtomMatching:y/n  Exact query atom matching(y) or not(n)." + lineSep +
    "                              Default is n." + lineSep +
    "--exactRadicalMatching:y/n    Exact radical matching(y) or not(n)." + lineSep +
    "                              Default is n. (--radical is preferred instead.)" + lineSep +
    "--exactIsotopeMatching:y/n    Exact isotope matching(y) or not(n)." + lineSep +
    "                              Default is n. (--isotope is preferred instead.)" + lineSep +
    "--exactChargeMatching:y/n     Exact charge matching(y) or not(n)." + lineSep +
    "                              Default is n. (--charge is preferred instead.)" + lineSep +
    "--charge:d/e/i                Charge matching mode: d-default," + lineSep +
    "                              e-exact, i-ignore" + lineSep +
    "                              --charge:i forces --implicitHMatching:i in case of" + lineSep +
    "                              duplicate search" + lineSep +
    "--isotope:d/e/i               Isotope matching mode: d-default," + lineSep +
    "                              e-exact, i-ignore" + lineSep +
    "--radical:d/e/i               Radical matching mode: d-default," + lineSep +
    "                              e-exact, i-ignore" + lineSep +
    "--valence:d/i                 Valence matching mode: d-default, i-ignore" + lineSep +
    "--vagueBond:n/1/2/3/4         Vague handling of bond types:" + lineSep +
    "                               n - off," + lineSep +
    "                               1 - handling of certain 5-membered ambiguous" + lineSep +
    "                                   aromatic rings like [C,N]1C=CC=C1 (default)" + lineSep +
    "                               2 - all single and double ring bonds" + lineSep +
    "                                   match aromatic" + lineSep +
    "                               3 - all single and double bonds" + lineSep +
    "                                   match aromatic " + lineSep +
    "                               4 - ignore all bond types." + lineSep +
    "--completeHG:y/n              Sets if only such structures can match on a " + lineSep +
    "                              homology group that form an entire group. (e.g. " + lineSep +
    "                              alkyl can't match on a cycloalkyl). default:y" + lineSep +
    "--chekSpHyb                   Switch on sp hybridization checking." + lineSep +
    "--mix:d/i                     Handling of com, mix and for brackets: d-default," + lineSep +
    "                                i-ignore" + lineSep +
    "--polymer:d/i                 Handling of polymer brackets: d-default," + lineSep +
    "                                i-ignore" + lineSep +
    "--endGroupMatching:y/n        Polymer end groups must match: y-yes," + lineSep +
    "                                n-no (default: yes)" + lineSep +
    "--transformMonomer:y/n        Polymer in their source based representation" + lineSep +
    "                              are transformed to structure based : y-yes," + lineSep +
    "                                n-no (default: yes)" + lineSep +
    "--phaseShift:y/n              Polymers match the phase shifted variant:" + lineSep +
    "                              y-yes, n-no (default: yes)" + lineSep +
    "--copolymerMatching:y/n       Polymers in copolymers can only be matched by" + lineSep +
    "                              copolymers: y-yes, n-no (default: no)" + lineSep +
    "--homologyNarrowTranslation:n/a/m  Query homology pseudo atoms are matching" + lineSep +
    "                              on the represented group or only on pseudo: " + lineSep +
    "                              n-none, a - all, m - marked atoms only  " + lineSep +
    "                              (default: none)" + lineSep +
    "--homologyBroadTranslation:n/a/m  If specific atoms can match target  " + lineSep +
    "                              homology atoms: " + lineSep +
    "                              n-none, a - all, m - marked atoms only  " + lineSep +
    "                              (default: none)" + lineSep +
    "--doubleBondStereo:N/M/A      Double bond stereo Matching mode:None/Marked/All" + lineSep +
    "                              Default is M." + lineSep +
    "--stereoSearchType:s/i/e/d/a    Sets the stereo search type." + lineSep +
    "                               Possible values:" + lineSep +
    "                               s - stereo specific searching (default)," + lineSep +
    "                               i - ignore stereo, " + lineSep +
    "                               e - exact stereo," + lineSep +
    "                               d - diastereomer search" + lineSep +
    "                               a - enantiomer search" + lineSep +
    "--stereoModel:l/g/c           Sets the used stereo model (for tetrahedral and " + lineSep +
    "                              double bond stereo). Possible values:" + lineSep +
    "                              l - local, g - global, c - comprehensive" + lineSep +
    "--ignoreTetrahedralStereo:y/n Option for ignoring tetrahedral stereo " + lineSep +
    "                              during searching: y-yes ignore, n-no" + lineSep +
    "                              (default: no)" + lineSep +
    "--ignoreDoubleBondStereo:y/n  Option for ignoring double bond stereo " + lineSep +
    "                              during searching: y-yes ignore, n-no" + lineSep +
    "                              (default: no)" + lineSep +
    "--ignoreAlleneStereo:y/n      Option for ignoring allene stereo " + lineSep +
    "                              during searching: y-yes ignore, n-no" + lineSep +
    "                              (default: yes)" + lineSep +
    "--ignoreAxialStereo:y/n       Option for ignoring axial stereo " + lineSep +
    "                              during searching: y-yes ignore, n-no" + lineSep +
    "                              (default: yes)" + lineSep +
    "--ignoreSynAntiStereo:y/n     Option for ignoring syn-anti stereo " + lineSep +
    "                              during searching: y-yes ignore, n-no" + lineSep +
    "                              (default: yes)" + lineSep +
    "--reactionUnpairedMap:All/unpairedOnly   Option for matching unpaired maps in " + lineSep +
    "                                         reaction search:" + lineSep +
    "                                   All(default): match to any atom map, " + lineSep +
    "                                   unPairedOnly: match to unpaired map only. " + lineSep +
    "--HCountMatching:G/E/A        Hydrogen count query property interpretation." + lineSep +
    "      Values:" + lineSep +
    "        G    (greater or equal, mdl behaviour) target atom must have H-s" + lineSep +
    "             greater or equal to query H-s, in excess of explicit H-s. " + lineSep +
    "             H0 means no extra H other than explicitly drawn." + lineSep +
    "        E    (equal, daylight behaviour) target atom must have H-s equal to " + lineSep +
    "             H count number." + lineSep +
    "        A    automatically determine whether G or E should be used, from the" + lineSep +
    "             query source. (smiles and smarts source: E, all other: G)." + lineSep +
    "--implicitHMatching:d/y/n/i   Describes the matching of implicit and " + lineSep +
    "                              explicit hydrogens." + lineSep +
    "      Values:" + lineSep +
    "        d   Default: its value is y in almost every cases." + lineSep +
    "            There is only one exception: its value is n in case of duplicate" + lineSep +
    "            search against a query table in a database." + lineSep +
    "        y   Implicit and explicit hydrogens can match. In case of duplicate" + lineSep +
    "\t     searchThe sum of implicit and explicit hydrogens of the query atom" + lineSep +
    "\t     and the sum on the matched target atom must equal." + lineSep +
    "        n   Explicit hydrogens matches only on another explicit hydrogen. The " + lineSep +
    "            number of implicit hydrogens (of the matching atoms) are not checked." + lineSep +
    "        i   Implicit and explicit hydrogens are ignored. Hydrogens are excluded" + lineSep +
    "            from the matching." + lineSep +
    "            For a more detailed explanation see:" + lineSep +
    "\t     http://docs.example/jchem/doc/dev/java/api/beldetia/sss/search/SearchOptions.html#setImplicitHMatching(int)" + lineSep +
    "--ssrType:s/c   Describes the set of smallest rings to use for atom " + lineSep +
    "                              property calculations." + lineSep +
    "      Values:" + lineSep +
    "        s   Smallest set of smallest rings(SSSR), may vary depending on atom orders." + lineSep +
    "        c   Complete set of smallest rings(CSSR)." + lineSep +
    "--keepQueryOrder              Does not rearrange the atoms of the query which " + lineSep +
    "                              is done to achieve best search performance." + lineSep +
    "--markush:n/y                 Disable/enable special handling of" + lineSep +
    "                              Markush targets. Default is n." + lineSep +
    "                              Enabling requires special license. " + lineSep +
    "--hitIndexType:m/i            For Markush targets returns hits for the " + lineSep +
    "                              original Markush diagram (m - default) or for the" + lineSep +
    "                              inner compiled representation (i)(See --allHits)." + lineSep +
    "--hitOrdering:n/g             Hit ordering type for undefined R-atom" + lineSep +
    "                              atom-group matches." + lineSep +
    "                               Possible values:" + lineSep +
    "                               n - none (default)," + lineSep +
    "                               g - order hits by R-atom matches processed" + lineSep +
    "                                   in the order of R-group numbers:" + lineSep +
    "                                   1. heavy group, 2. H atom, 3. empty group" + lineSep +
    "--optimizeQueries:y/n         Tries to speed up search when query molecule " + lineSep +
    "                              contains special query features (atom lists, " + lineSep +
    "                              bond lists) Default is y." + lineSep +
    "--distinctFirstAtomMatching:n/y   Disable/enable special findAll algorithm." + lineSep +
    "                              If set, the hits must have different first atoms." + lineSep +
    "                              Default is n." + lineSep +
    "--attachedDataMatch           Describes whether attached data" + lineSep +
    "                              is compared." + lineSep +
    "      Values:" + lineSep +
    "        i   Default: ignores attached data when checks matching." + lineSep +
    "        g   general: if attached data is present in query, it must be" + lineSep +
    "            present in target as well." + lineSep +
    "        e   exact: existing attached data must match" + lineSep +
    "            both in query and target." + lineSep +
    "--attachedDataMatchPrefixes   Comma separated list of name prefixes" + lineSep +
    "                              (of attached data labels), that will be" + lineSep +
    "                              compared. When not set or set to empty" + lineSep +
    "                              string all attached data is checked. " + lineSep +
    "                              Effective only when attachedDataMatch" + lineSep +
    "                              is not set to 'i'." + lineSep +
    "--timeoutLimitMilliseconds    The search timeouts reaching this number" + lineSep +
    "\t\t\t       of milliseconds. Setting to -1 means no " + lineSep +
    "\t\t\t       timeout (Default 120000)" + lineSep +
    "--exhaustiveModeLimit         Upon reaching this number of steps, the " + lineSep +
    "\t\t\t       search switches to exhaustive mode from " + lineSep +
    "\t\t\t       fast mode. Setting to -1 means never." + lineSep +
    "\t\t\t       (Default -1)" + lineSep;

    /**
     * Stereo-flag help for tools that have no database mode; it has no trailing separator, so the
     * caller adds one if more text follows.
     */
    public static final String absoluteStereoHelp =
    //------------------------------------------------------------------------79
    "--queryAbsoluteStereo:y/n     All chiral atoms are absolute(y, default) or" + lineSep +
    "                              consider chiral flag(n) in case of MDL mol files" + lineSep +
    "                              w/o enhanced stereo labels." + lineSep +
    "--targetAbsoluteStereo:y/n    All chiral atoms are absolute(y, default) or" + lineSep +
    "                              consider chiral flag(n) in case of MDL mol files" + lineSep +
    "                              w/o enhanced stereo labels.";

    /**
     * Database-aware variant of absoluteStereoHelp. It adds the note that the per-molecule flags
     * have no effect in database mode and documents the extra --DBAbsoluteStereo switch.
     */
    public static final String absoluteStereoDBIncludedHelp =
    //------------------------------------------------------------------------79
    "--queryAbsoluteStereo:y/n     All chiral atoms are absolute(y, default) or" + lineSep +
    "                              consider chiral flag(n) in case of MDL mol files" + lineSep +
    "                              w/o enhanced stereo labels. Has no effect in" + lineSep +
    "                              database mode." + lineSep +
    "--targetAbsoluteStereo:y/n    All chiral atoms are absolute(y, default) or" + lineSep +
    "                              consider chiral flag(n) in case of MDL mol files" + lineSep +
    "                              w/o enhanced stereo labels. Has no effect in" + lineSep +
    "                              database mode." + lineSep +
    "--DBAbsoluteStereo:T/C/A      In database mode, sets the above two" + lineSep +
    "                              AbsoluteStereo flags." + lineSep +
    "                                T:(default) as set for table in database." + lineSep +
    "                                C: always check chiral flag(false)" + lineSep +
    "                                A: always absolute stereo(true)";

    /**
     * Both standardizers stay null unless -S/--standardize is given; they are built from the same
     * configuration but as separate instances, so the query and target settings applied later do
     * not affect each other.
     */
    protected Standardizer queryStandardizer = null;
    protected Standardizer targetStandardizer = null;

    /**
     * True only when -g or --ignore-error is present among the arguments left over for the command
     * line parser.
     */
    protected boolean ignoreError = false;

    /**
     * Parser over the arguments that were not consumed as search options; it is null until
     * setParameters runs and is kept so subclasses can look up their own switches.
     */
    protected CLQ clq = null;

    protected ArrayList searchIntOptions = new ArrayList();
    /**
     * Starts as SUBSTRUCTURE and is changed only by a -t argument; it can end up as COUNTHITS, a
     * value that is never passed to MolSearchOptions.
     */
    protected int searchType = SUBSTRUCTURE;
    /**
     * Local search-type code used only in this class hierarchy; when it is selected, the options
     * object itself is told SUBSTRUCTURE.
     */
    protected static final int COUNTHITS = 100;
    /**
     * Default threshold for similarity search, replaced when a -t:i argument carries a numeric
     * suffix.
     */
    protected float dissimilarityThreshold = 0.3f;
    /**
     * Set by setParameters for every argument routed to handleSearchTypeOption, even if that
     * argument carried no usable value.
     */
    protected boolean searchTypeSet = false;

    /**
     * setParameters and handleSearchTypeOption both fetch this object and write into it, so the
     * settings end up in one place only if it returns the same instance on each call.
     */
    protected abstract MolSearchOptions getSearchOptions();

    /**
     * Parse the supplied command parameters and set options
     * accordingly.
     */
    public void setParameters(String [] args) throws Exception {
        // Search switches are applied to this object directly, before any other argument parsing
        // happens.
        MolSearchOptions mso = getSearchOptions();

        // Collects arguments that are not search options, in their original order, for the CLQ
        // parser.
        ArrayList argsList = new ArrayList();

        // Each argument is inspected once; a value written as a separate argument after a switch
        // is not consumed here and passes on to the CLQ parser.
        for (int i=0; i<args.length; ++i) {
            final String s = args[i];
            // Both the short form, e.g. -t:s or -t=s with the t at index 1, and the long form
            // --t:s with the t at index 2 are accepted; indexOf('t') passes that position on.
            // Longer switches such as --tautomerSearch:y do not start with --t:, so they fall
            // through to the next branch.
            if (s.startsWith("-t") || s.startsWith("--t:")) {
                handleSearchTypeOption(s, args, i, s.indexOf('t'));
                searchTypeSet = true;
            } else if (s.startsWith("--")) {
                // For example, --charge:e gives name charge and value e, and --keepQueryOrder
                // gives name keepQueryOrder and an empty value.
                String[] nv = splitNV(s);
                try {
                    // Only IllegalArgumentException is treated as "not a search option"; any other
                    // exception from setOption leaves setParameters.
                    mso.setOption(nv[0], nv[1]);
                    // Blanks the entry in the caller's array, so after the call the caller sees
                    // only the arguments that were not taken as search options.
                    args[i] = "";
                } catch (IllegalArgumentException ex) {
                    // not a search option, left for the command line parser
                    argsList.add(s);
                }
            } else {
                // Single-dash switches other than -t and bare values, such as the configuration
                // after -S, are always left for CLQ.
                argsList.add(s);
            }
        }
        // Rebinds only the local parameter; the caller's array keeps its length, with consumed
        // entries already set to empty strings.
        args = new String[argsList.size()];
        argsList.toArray(args);
        // Any argument that reached argsList, including a search switch that setOption rejected,
        // is visible to this parser.
        clq = new CLQ(args, null);
        // Accepts either the short or the long standardizer switch; a null result means neither
        // was given, so both standardizers stay null.
        CLQ.Parameter p = clq.lookup("-S", "--standardize", "", 2, false, false);
        if (p != null) {
            String stconfig = p.getString();
            // The switch was found but no configuration value came with it, which is reported as a
            // usage error instead of being ignored.
            if (stconfig == null)
                throw new IllegalArgumentException(
                    "error: no standardizer configuration" +
                    " supplied after -S or --standardize");
            // The value is tried first as a path: if such a file exists, the configuration is read
            // from it; otherwise the string itself is passed to Standardizer as the configuration.
            File file = new File(stconfig);
            if (file.exists()) {
                queryStandardizer = new Standardizer(file);
                targetStandardizer = new Standardizer(file);
            } else {
                queryStandardizer = new Standardizer(stconfig);
                targetStandardizer = new Standardizer(stconfig);
            }
            // Each instance runs only its own task group from the shared configuration: query for
            // queries and target for targets.
            queryStandardizer.setActiveGroup("query");
            // On the query side, the task named removeexplicith is turned off even if the query
            // group lists it; the target side keeps all tasks of its group.
            queryStandardizer.setInactiveTasks("removeexplicith");
            targetStandardizer.setActiveGroup("target");
        }
        // Works like a flag: only whether the switch is present matters, and any value after it is
        // ignored here.
        ignoreError = clq.lookup("-g", "--ignore-error", "", 1, false, false) != null;
    }

    /**
     * Parses the value of a -t argument. For an argument s, tIndex is the position of its t, and
     * args[i] is the entry it came from. The search type is written to both the options object and
     * the searchType field.
     */
    protected void handleSearchTypeOption(String s, String [] args, int i, int tIndex) {
        MolSearchOptions mso = getSearchOptions();
        // Needs at least two characters after the t (a separator and a value); a bare -t or -t:
        // leaves every setting unchanged.
        if (tIndex < s.length()-2) {
            char c = s.charAt(tIndex+1);
            // Only : or = may follow the t; any other character, as in -tx, is ignored, but the
            // argument is still blanked.
            if (c == ':' || c == '=') {
                String value = s.substring(tIndex+2);
                // An exact match is required: -t:c selects counting, but -t:cx would go to the
                // generic branch.
                if ("c".equals(value)) {
                    mso.setSearchType(SUBSTRUCTURE);
                    searchType = SearchBase.COUNTHITS;
                } else if (value.startsWith("i")) {
                    // Any value beginning with i selects similarity. The optional threshold starts
                    // four characters after the t: for -t:i:0.5, tIndex is 1 and the substring
                    // from index 5 is 0.5. A suffix that is not a number makes the Float
                    // constructor throw NumberFormatException.
                    searchType = SIMILARITY;
                    if (s.length() > tIndex+4) {
                        String num = s.substring(tIndex+4);
                        dissimilarityThreshold = (new Float(num)).floatValue();
                    }
                    mso.setSearchType(SIMILARITY);
                } else {
                    // Other values are left to the options object to interpret; the type it
                    // settled on is then read back, so searchType always matches what the options
                    // object actually uses.
                    mso.setOption("t", value);
                    searchType = mso.getSearchType();
                }
            }
        }
        // Blanks the caller's entry in every case, including when nothing was parsed.
        args[i] = "";
    }

    /**
     * Splits a double-dash argument into a name and a value at the first colon, dropping the two
     * leading characters; a value that itself contains colons is kept whole, so --x:y:z gives x
     * and y:z.
     */
    private String[] splitNV(String s) {
        int ci = s.indexOf(':');
        String[] rsa = new String[2];
        // With no colon, the whole switch is the name and the value is empty, which setOption
        // receives for flag-style switches such as --orderSensitive.
        if (ci == -1) {
            rsa[0] = s.substring(2);
            rsa[1] = "";
        } else {
            // For --charge:e, the colon is at index 8, which gives the name charge (indices 2 to
            // 7) and the value e; a trailing colon, as in --charge:, gives an empty value.
            rsa[0] = s.substring(2, ci);
            rsa[1] = (ci==s.length()) ? "" : s.substring(ci+1);
        }
        return rsa;
    }
}
