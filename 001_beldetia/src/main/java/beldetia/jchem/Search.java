/*
 * Runs a command-line structure search: it parses arguments into fields, loads one or more query
 * structures, then reads target molecules from files, literal strings or standard input and writes
 * those that match (or, with -n, those that do not), or hands the whole job to a database table
 * search when a DB: target is given. runSearch calls setParameters, init and run in that order.
 * run calls convert repeatedly; convert opens the inputs one after another and calls convert0 for
 * each molecule, and convert0 asks containsQuery before writing. Counters, the current stream and
 * importer, the exporter and the output writer are shared fields, so each step relies on the one
 * before it.
 */
package beldetia.jchem;

import beldetia.common.util.ColorParser;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.SettingsHandler;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.status.IncidentsObserver;
import beldetia.jchem.db.status.observers.JCSObserver;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.marvin.util.MolImportUtil;
import beldetia.nfunk.jep.ParseException;
import beldetia.reaction.Standardizer;
import beldetia.sss.screen.Similarity;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchOptions;
import beldetia.sss.search.SearchUtil;
import beldetia.sss.search.StandardizedMolSearch;
import beldetia.sss.search.options.HaltOnErrorOption;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.ConfigTools;
import beldetia.util.ConnectionHandler;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayTool;
import beldetia.util.MolHandler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

/**
 * Main class for substructure search programs and searching in databases.
 * This class finds the files or the compounds stored in a database
 * having a constituent structure or partial structure with a given definition.
 */
public class Search extends SearchBase {

    private final RgMolecule molbuf = new RgMolecule();
    /**
     * Stream and importer for the input being read; convert replaces both when it moves to the
     * next entry of inFiles, closing the previous importer first.
     */
    private MolInputStream mis = null;
    private MolImporter molimp = null;
    /**
     * Writes molecules in the chosen output format to ostream. It is created in init, so it exists
     * only after setParameters has fixed ostream and the format, and run flushes and closes it in
     * its finally block.
     */
    private MolExporter exporter = null;
    /**
     * Set by -f :T<field>; when non-null, write prints only this property (or the molecule name
     * for "name") instead of exporting the structure.
     */
    private String outTagName = null;
    /**
     * Field names taken from an :M format option; the database path copies their values onto each
     * hit as properties before it is exported.
     */
    private String[] outTagNames = null;
    /**
     * Output target: setParameters opens it for -o and falls back to System.out, and both printwr
     * and exporter wrap this same stream, so text lines and exported molecules go to one output.
     */
    private OutputStream ostream = null;
    private PrintWriter printwr = null;
    private final RandomAccessFile oraf = null;
    /**
     * Set by -2 or -3 to clean every written molecule; otherwise cleaning happens only when
     * convert0 or the database path decides the molecule needs coordinates.
     */
    private boolean forceCleaning = false;
    /**
     * Dimension used for cleaning; -0 sets it to zero, which turns off the automatic cleaning
     * chosen in convert0 and the database path, while -2 and -3 set it back to 2 or 3.
     */
    private int cleanDim = 2;
    /**
     * Options passed to clean; replaced by the text after the colon or equals sign of -2: or -3:,
     * so -2:O2 stores O2.
     */
    private String cleanOpts = "01";
    private final boolean textmode = false;
    /**
     * Parallel to inFiles: the entry at the same index holds the format and options given for that
     * input, or an empty string when none were given, in which case convert detects or guesses the
     * format.
     */
    private final ArrayList<String> inOptions = new ArrayList<String>();
    /**
     * Inputs in command-line order: InputStream objects for standard input and -s strings, String
     * entries for file names and DB: targets; convert dispatches on the runtime type of each
     * entry.
     */
    private final ArrayList inFiles = new ArrayList();
    /**
     * Index into inFiles of the input being read; it starts at -1 so the first advance in convert
     * opens entry 0.
     */
    private int inFileIndex;
    /**
     * Per-input counters: inMolIndex is raised before each read and outMolIndex after each written
     * hit; both are reset when an input runs out, so each found/processed report covers one input.
     */
    private int inMolIndex;
    private int outMolIndex;
    /**
     * Number of v letters seen: above 0 prints per-input summaries and the database hit count,
     * above 1 adds file names and searcher details on standard error, above 2 also turns on
     * search-option verbosity.
     */
    private int verbose = 0;
    /**
     * True while the last read of the current input returned a molecule, which tells convert to
     * keep reading that input before opening the next one.
     */
    private boolean hasMoreMols;
    /**
     * outfmt is the bare format name (the text before the first colon, possibly empty) used for
     * format tests; outfmtWithOpts is the full string handed to the exporter.
     */
    private String outfmt = "smiles";
    private String outfmtWithOpts = "smiles";
    /**
     * Raw -q values in order; init turns each into zero or more molecules in queryStructures, so
     * the two lists need not have the same length.
     */
    private final ArrayList<String> querySources = new ArrayList<String>();
    private final ArrayList<Molecule> queryStructures = new ArrayList<Molecule>();
    /**
     * Queries as read, used by printColoredHit for hit display; for similarity search they are
     * clones taken before standardization, otherwise the same objects as in queryStructures.
     */
    private final ArrayList<Molecule> nonStardardizedQueryStructures = new ArrayList<Molecule>();
    /**
     * Matcher for file and string targets; it holds one query and one target at a time, which
     * containsQuery sets before each match.
     */
    private final StandardizedMolSearch msearch = new StandardizedMolSearch();
    private boolean listNonHits = false;
    /**
     * andMultipleQueries records --and or --or as typed. The InMolSearch variant is what
     * containsQuery applies, and it is inverted under -n because convert0 then negates the result:
     * --and -n becomes OR then negated, listing molecules that match no query, and --or -n becomes
     * AND then negated, listing molecules that fail at least one query.
     */
    private boolean andMultipleQueries = true;
    private boolean andMultipleQueriesInMolSearch = true;
    /**
     * Chooses how much printError writes: 0 adds stack traces, and any level below 2 adds the line
     * and molecule position.
     */
    private final int errorPrintingLevel;
    /**
     * When false, exit throws a RuntimeException for non-zero codes instead of ending the process,
     * so the search can run inside a larger program.
     */
    private final boolean isExitAllowed;

    /**
     * Constructs a new Search instance.
     */
    public Search() {
        // Command-line defaults: full error detail and a real process exit.
        this(0, true);
    }

    /**
     * Used by runSearch, which picks the error level and exit behaviour for the command-line and
     * embedded entry points.
     */
    private Search(int errorPrintingLevel, boolean isExitAllowed) {
        this.errorPrintingLevel = errorPrintingLevel;
        this.isExitAllowed = isExitAllowed;
    }

    /**
     * Printed for -h and when main receives no arguments; assembled from the inherited line
     * separator and shared help text fields.
     */
    static private final String strhelp =
            "JChem Search Utility " + beldetia.jchem.version.VersionInfo.JCHEM_VERSION +
            ", (C) 2000-2012 Example Vendor" + lineSep +
            "Usage: jcsearch [options] [files...]" + lineSep +
            "   or  jcsearch [options] DB:[table name]" + lineSep +
            "With no file, or when file is -, read standard input." + lineSep +
            "When DB is specified, search is done in the database, using connection" + lineSep +
            "  information saved by other jchem programs (e.g. jcman)" + lineSep +
            "Output format: mol, rgf, sdf, csmol, csrgf, cssdf, cml, smiles, smarts, sybyl," + lineSep +
            "  pdb, pov or xyz (see -H)" + lineSep +
            "Options:" + lineSep +
            "-h         this help message" + lineSep +
            "-H         help on output file formats" + lineSep +
            "-q query   SMARTS string or name of file that contains the query structure(s)" + lineSep +
            "             (More than one can be specified.) In case of -t:p or --tautomer " + lineSep +
            "             expects SMILES instead of SMARTS." + lineSep +
            "-t:type    search type." + lineSep +
            "      -t:s                                substructure search (default)" + lineSep +
            "      -t:f                                full search" + lineSep +
            "      -t:ff                               full fragment search" + lineSep +
            "      -t:d                                duplicate search" + lineSep +
            "      -t:i:[dissimilarity_threshold]      similarity search" + lineSep +
            "                                          in case of mrv or sdf output the " + lineSep +
            "                                          dissimilarity value is stored as" + lineSep +
            "                                          molecule property." + lineSep +
            "      -t:u                                superstructure search " + lineSep +
            "\t\t\t\t\t   (default for query tables)" + lineSep +
            "      -t:c                                count all hits" + lineSep +
            "--hitColoring\t\t      if the output format is " + lineSep +
            "           \t\t      MRV, colors the hits depending on search type. " + lineSep +
            "--hitColor\t\t      in case of hitColoring specify color of hit atoms and bonds" + lineSep +
            "\t                              example: \"#00FF00\" means full green" + lineSep +
            "\t\t\t\t      examples: \"red\", \"green\", \"blue\"" + lineSep +
            "--hitHomologyColor             in case of hitColoring specify color of user defined homology" + lineSep +
            "                               hit atoms and bonds" + lineSep +
            "\t                              example: \"#00FF00\" means full green" + lineSep +
            "\t\t\t\t      examples: \"red\", \"green\", \"blue\"" + lineSep +
            "--nonHitColor\t\t      in case of hitColoring specify color of hit atoms and bonds" + lineSep +
            "\t\t\t\t      example: \"#00FF00\" means full green" + lineSep +
            "\t\t\t\t      examples: \"red\", \"green\", \"blue\"" + lineSep +
            "--nonHitColor3D\t\t      in case of hitColoring in 3D molecules specify color of hit" + lineSep +
            "\t\t\t\t      atoms and bonds" + lineSep +
            "\t\t\t\t      example: \"#00FF00\" means full green" + lineSep +
            "\t\t\t\t      examples: \"red\", \"green\", \"blue\"" + lineSep +
            "--removeUnusedDef\t      in case of markush search remove unused R-group definitions" + lineSep +
            "                               Default value is y." + lineSep +
            "--markushScreening:y/n" + lineSep +
            "                               specify if screening should be used in case of markush search" + lineSep +
            "\t\t\t\t      default value is y. " + lineSep +
            "--haltOnError:y/n\t      specify how search should handle recoverable errors, stop" + lineSep +
            "\t\t\t\t      or log and continue if possible, default value is y for" + lineSep +
            "\t\t\t\t      normal structure searches and n for markush targets" + lineSep +
            "--markushDisplayMode:o/r/rhg    In case of markush searching and hit coloring" + lineSep +
            "\t\t\t\t specifies the type of the resulting molecule." + lineSep +
            "      Values:" + lineSep +
            "        o   Default: The results is shown on the given target structure." + lineSep +
            "        r   Markush reduction to hit : The markush structure is reduced" + lineSep +
            "            according to the hit." + lineSep +
            "        rhg Markush reduction to hit and the homology groups" + lineSep +
            "            are expanded according to the matching part of the query." + lineSep +
            "            which can also be a single H atom or the empty set" + lineSep +
            "--align                      align or template based clean hits if DB option " + lineSep +
            "           \t\t      has been set, and output format is MRV." + lineSep +
            "      --align:r              rotate. If query molecule has 0 dimension, it" + lineSep +
            "           \t\t      will be cleaned in 2d for alignment." + lineSep +
            "      --align:p              partial clean (template based clean). If query " + lineSep +
            "            \t\t      molecule has 0 dimension, same as rotate." + lineSep +
            absoluteStereoDBIncludedHelp + lineSep +
            searchOptionsHelp + lineSep +
            "--undefinedRAtom:g/gh/ghe/a/u          Describes the matching of an undefined " + lineSep +
            "                                       R-atom in query. Effective only when" + lineSep +
            "                                       --exactQueryAtomMatching is not set." + lineSep +
            "      Values:" + lineSep +
            "        g   Default: Undefined R-atom matches a group of" + lineSep +
            "            one or more connected atoms in target," + lineSep +
            "            including at least one heavy atom." + lineSep +
            "        gh  Undefined R-atom matches a group of " + lineSep +
            "            one or more connected atoms in target," + lineSep +
            "            which can also be a single H atom." + lineSep +
            "        ghe Undefined R-atom matches a group of " + lineSep +
            "            one or more connected atoms in target," + lineSep +
            "            which can also be a single H atom or the empty set" + lineSep +
            "            (empty set match is allowed for isolated or" + lineSep +
            "            one-attachment R-atoms only)." + lineSep +
            "        a   Undefined R-atom matches any single atom in target." + lineSep +
            "        u   Undefined R-atom matches only an undefined R-atom in target." + lineSep +
            "--bridgingRAllowed:n/y        Forbid/allow different R-atoms matching" + lineSep +
            "                              the same group. Default is n." + lineSep +
            "--RLigandEqualityCheck:y/n    Switch on/off the requirement that R-atoms" + lineSep +
            "                              with the same R-group ID should match ligands" + lineSep +
            "                              with the same structure. Default is y." + lineSep +
            "--maxResults:<n>              Limits the number of molecules returned." + lineSep +
            "-f format  output format (default: smiles). Run jcsearch -H for details." + lineSep +
            "      -f :T<SDF field>   write the value of the SDF field in matching targets" + lineSep +
            "      -f :Tname          write the molecule names of matching targets" + lineSep +
            "      -f :M<SDF field1:...:SDF fieldn>   write the specified field values to " + lineSep +
            "                                         the molecule as SDF feilds" + lineSep +
            "-o file    write output to file" + lineSep +
            "-s SMILES  read input from SMILES string" + lineSep +
            "-v         verbose" + lineSep +
            "-vv        very verbose, stack trace on error" + lineSep +
            "-0         skip coordinate calculation for SMILES input" + lineSep +
            "-d         use Daylight-type aromatization (Huckel-rule) instead of " + lineSep +
            "           the standard one. (This flag overrides flags -S and --standardize!)" + lineSep +
            "-2[:[On][e]]  2D coordinate calculation (useful if the input is SMILES)" + lineSep +
            "      -2      coordinate calculation with default options (O1)" + lineSep +
            "      -2:O0   no optimization    -2:O1  optimize if needed" + lineSep +
            "      -2:O2   optimize           -2:e   make double either (cis/trans) bonds" + lineSep +
            "-n         List non-hits. For using with multiple targets, see options --and" + lineSep +
            "           and --or." + lineSep +
            "--and      If two or more queries are present, all are required to match." + lineSep +
            "           (Default) For DB targets, only the first query is considered." + lineSep +
            "           If used together with option -n , a hit is returned if none of the" + lineSep +
            "           query molecules match." + lineSep +
            "--or       If more than one queries are present, at least one is required to" + lineSep +
            "           match. For DB targets, only the first query is considered." + lineSep +
            "           If used together with option -n , a hit is returned if at least" + lineSep +
            "           one query molecules does not match." + lineSep +
            "--allHits  Instead of checking the existence of matching, all matchings of" + lineSep +
            "           the query molecule(s) are reported." + lineSep +
            "           Symbols used in hit arrays in place of specific query atoms:" + lineSep +
            "            R    - R-group" + lineSep +
            "            M    - multicenter" + lineSep +
            "            U    - unmapable (e.g. polymer star atom)" + lineSep +
            "            LP   - lone pair" + lineSep +
            "            E    - R-atom matching the empty set" + lineSep +
            "            EXCL - excluded query atom" + lineSep +
            "-e \"expression\" | < file>               A Chemical Terms filtering expression" + lineSep +
            "  or --expression \"expression\"|< file>  for filtering hits. For syntax, see" + lineSep +
            "       http://www.vendor.example/jchem/doc/user/ChemicalTerms.html" + lineSep +
            "-F \"SQL statement\"                     SQL query for filtering. The result should" + lineSep +
            "  or --filterQuery \"SQL statement\"     contain the cd_id values. For syntax, see" + lineSep +
            "       http://www.vendor.example/jchem/doc/dev/cartridge/cartapi.html#jc_compare_filterQuery" + lineSep +
            "--ignoreCTExceptions:n/y\tIf set to y, only syntactical exceptions " + lineSep +
            "\t\t\t\twill be thrown during search. Those molecules" + lineSep +
            " \t\t\t\tthat return exception during evaluation" + lineSep +
            "\t\t\t\twill be left out from hit list. Default is n." + lineSep +
            "-c config file          Configuration xml file for Chemical Terms (optional)" + lineSep +
            "  or --config config file" + lineSep +
            "-S, --standardize < file/string>      standardize query and target" + lineSep +
            "                                     according to configuration file/string" + lineSep +
            "-g, --ignore-error                   continue with next molecule on error" + lineSep +
            "Examples:" + lineSep +
            "1) Searching chlorobenzol in a SMILES file and sending the results to" + lineSep +
            "   the standard output in SMILES format:" + lineSep +
            "      jcsearch -q \"c1ccccc1Cl\" -f smiles input.smi" + lineSep +
            "2) Searching chlorobenzol in an SDfile file and writing the result" + lineSep +
            "   (structures and all other data) into another SDfile:" + lineSep +
            "      jcsearch -q \"c1ccccc1Cl\" -f sdf -o hits.sdf input.sdf" + lineSep +
            "3) Like 2), but reading the query from a molfile and displaying" + lineSep +
            "   the results using mview:" + lineSep +
            "      jcsearch -q clbenz.mol -f sdf input.sdf | mview -f ID -";

    /**
     * Printed for -H.
     */
    static private String fmthelp = "Some output file formats. (See more in the help of molconvert):" + lineSep +
            "mol  MDL Molfile or RGfile (.mol)  csmol   Compressed Molfile (.csmol)" + lineSep +
            "rgf  MDL RGfile (.mol)             csrgf   Compressed RGfile (.csmol)" + lineSep +
            "sdf  MDL SDfile (.sdf)             cssdf   Compressed SDfile (.cssdf)" + lineSep +
            "cml  CML                           smiles  SMILES (.smiles)" + lineSep +
            "Export options for various formats:" + lineSep +
            "MDL:bXXX  scale molecule in such a way that the C-C bond lengths will be" + lineSep +
            "     XXX instead of the default 0.825 (MDL=mol,rgf,sdf,csmol,csrgf,cssdf)" + lineSep +
            "cml:A     use <atomArray> instead of <atom> tags in CML" + lineSep +
            "smiles:0  do not write stereo information in SMILES";

    private Properties props;
    private ConnectionHandler conh;
    private String tableName;
    /**
     * From --DBAbsoluteStereo: T, C and A select 0, 1 and 2; it is passed only to the database
     * search options.
     */
    private int DBAbsoluteStereo = 0;
    private boolean allHits = false;
    private boolean hitColoring = false;
    private String filterQuery = null;
    //HitDisplayTool options
    private int markushDisplayMode = 0;
    private boolean removeUnusedDef = false;
    /**
     * Color values are kept as text after ColorParser has checked them during parsing, and are
     * parsed again when hits are drawn; an empty string leaves the display tool's own color in
     * place.
     */
    private String hitColorString = "";
    private String hitHomologyColorString = "";
    private String nonHitColorString = "";
    private String nonHitColor3DString = "";
    /**
     * From --align: R gives 1 and P gives 2; zero means no alignment.
     */
    private int align = 0;
    private boolean markushScreening = true;
    /**
     * Text after y: in --markushScreening:y:<types>; null when only y was given.
     */
    private String markushScreeningOptions;
    private HaltOnErrorOption haltOnError = HaltOnErrorOption.DEFAULT;
    private boolean daylightAromatization = false;
    private String expression = null;
    private String expressionConfigFile = null;
    /**
     * One fingerprint per query, filled by init for similarity search and indexed like
     * queryStructures.
     */
    private byte[][] queryFP;
    /**
     * Integer.MAX_VALUE stands for no limit; any smaller value also caps the database search
     * result count.
     */
    private int maxResults = Integer.MAX_VALUE;
    /**
     * Hits written across all inputs; compared against maxResults, and in count mode printed by
     * run as the total.
     */
    private int totalMolIndex = 0;
    /**
     * Lets containsQuery hand a single query to msearch once instead of for every target.
     */
    private boolean firstQuery = true;
    /**
     * Filter-expression objects, compiled on the first target that needs them and reused for every
     * later one.
     */
    private Evaluator evaluator;
    private MolContext context;
    private ChemJEP jep;
    /**
     * Set by searchInDatabase so that run skips its molecule-count summary after a database run.
     */
    private boolean hadDB = false;

    /**
     * Returns msearch's own options object, so option changes made through this accessor act
     * directly on the search used for file targets.
     */
    @Override
    protected MolSearchOptions getSearchOptions() {
        return msearch.getSearchOptions();
    }

    /**
     * Set parameters for program.
     *
     * @param args input arguments.
     */
    @Override
    public void setParameters(String[] args) throws Exception {
        super.setParameters(args);

        for (int i = 0; i < args.length; i++) {
            String s = args[i];
            char c;
            // Null or empty arguments are ignored.
            if (s == null || s.length() == 0) {
            } else if (s.equals("-")) {
                // A lone dash reads standard input; it carries no format, so convert leaves
                // detection to MolInputStream.
                inFiles.add(System.in);
                inOptions.add("");
            } else if (s.startsWith("--")) { //options with long names

                // Long options take their value after a colon or equals sign; for example
                // --maxResults=50 parses 50 from the text after the sign.
                if (s.startsWith("--maxResults")) {
                    int l = "--maxResults".length();
                    c = s.charAt(l);
                    if (c != ':' && c != '=') {
                        System.err.println("error: unknown flag:" + s);
                        System.err.println("Use -h for help.");
                        exit(1);
                    } else {
                        try {
                            maxResults = Integer.parseInt(s.substring(l + 1));
                        } catch (NumberFormatException e) {
                            maxResults = Integer.MAX_VALUE;
                            System.err.println("error: wrong maxResults flag:" + s);
                            System.err.println("Use -h for help.");
                            exit(1);
                        }
                    }
                } else if (s.startsWith("--DBAbsoluteStereo")) {
                    int l = "--DBAbsoluteStereo".length();
                    c = s.charAt(l);
                    if (c != ':' && c != '=') {
                        System.err.println("error: unknown DBAbsoluteStereo matching flag:" + s);
                        System.err.println("Use -h for help.");
                        exit(1);
                    } else if (s.substring(l + 1).equalsIgnoreCase("T")) {
                        DBAbsoluteStereo = 0;
                    } else if (s.substring(l + 1).equalsIgnoreCase("C")) {
                        DBAbsoluteStereo = 1;
                    } else if (s.substring(l + 1).equalsIgnoreCase("A")) {
                        DBAbsoluteStereo = 2;
                    } else {
                        System.err.println("error: unknown DBAbsoluteStereo flag:" + s);
                        System.err.println("Use -h for help.");
                        exit(1);
                    }
                } else if (s.startsWith("--align")) {
                    int l = "--align".length();
                    c = s.charAt(l);
                    if (c != ':' && c != '=') {
                        System.err.println("error: unknown Align matching flag:" + s);
                        System.err.println("Use -h for help.");
                        exit(1);
                    } else if (s.substring(l + 1).equalsIgnoreCase("R")) {
                        align = 1;
                    } else if (s.substring(l + 1).equalsIgnoreCase("P")) {
                        align = 2;
                    } else {
                        System.err.println("error: unknown Align flag:" + s);
                        System.err.println("Use -h for help.");
                        exit(1);
                    }
                } else if (s.equalsIgnoreCase("--and")) {
                    andMultipleQueries = true; //Default
                } else if (s.equalsIgnoreCase("--or")) {
                    andMultipleQueries = false;
                } else if (s.equalsIgnoreCase("--allHits")) {
                    allHits = true;
                } else if (s.startsWith("--hitColoring")) {
                    hitColoring = true;
                    int l = "--hitColoring".length();
                    if (s.length() > l) {
                        c = s.charAt(l);
                        if (c == ':' || c == '=') {
                            if (s.substring(l + 1).equalsIgnoreCase("y")) {
                                hitColoring = true;
                            } else if (s.substring(l + 1).equalsIgnoreCase("n")) {
                                hitColoring = false;
                            } else {
                                System.err.println("error: unknown hitColoring flag:" + s);
                                System.err.println("Use -h for help.");
                                exit(1);
                            }
                        }
                    }
                } else if (s.startsWith("--markushDisplayMode")) {
                    int l = "--markushDisplayMode".length();
                    c = s.charAt(l);
                    if (c != ':' && c != '=') {
                        System.err.println("error: unknown markushDisplayMode matching flag:" + s);
                        System.err.println("Use -h for help.");
                        exit(1);
                    } else if (s.substring(l + 1).equalsIgnoreCase("o")) {
                        markushDisplayMode = 0;
                    } else if (s.substring(l + 1).equalsIgnoreCase("r")) {
                        markushDisplayMode = 1;
                        hitColoring = true;
                    } else if (s.substring(l + 1).equalsIgnoreCase("rhg")) {
                        markushDisplayMode = 2;
                        hitColoring = true;
                    } else {
                        System.err.println("error: unknown markushDisplayMode flag:" + s);
                        System.err.println("Use -h for help.");
                        exit(1);
                    }
                } else if (s.equalsIgnoreCase("--removeUnusedDef")) {
                    removeUnusedDef = true;
                } else if (s.startsWith("--hitColor")) {
                    int l = "--hitColor".length();
                    c = s.charAt(l);
                    if (c == ':' || c == '=') {
                        String ss = s.substring(l + 1);
                        try {
                            ColorParser.parseColor(ss);
                            hitColorString = ss;
                        } catch (IllegalArgumentException ex) {
                            System.err.println("error: unknown hitColor value:" + s);
                            System.err.println("Use -h for help.");
                            exit(1);
                        }
                    }
                } else if (s.startsWith("--hitHomologyColor")) {
                    int l = "--hitHomologyColor".length();
                    c = s.charAt(l);
                    if (c == ':' || c == '=') {
                        String ss = s.substring(l + 1);
                        try {
                            ColorParser.parseColor(ss);
                            hitHomologyColorString = ss;
                        } catch (IllegalArgumentException ex) {
                            System.err.println("error: unknown hitColor value:" + s);
                            System.err.println("Use -h for help.");
                            exit(1);
                        }
                    }
                } else if (s.startsWith("--nonHitColor") && !s.startsWith("--nonHitColor3D")) {
                    int l = "--nonHitColor".length();
                    c = s.charAt(l);
                    if (c == ':' || c == '=') {
                        String ss = s.substring(l + 1);
                        try {
                            ColorParser.parseColor(ss);
                            nonHitColorString = ss;
                        } catch (IllegalArgumentException ex) {
                            System.err.println("error: unknown nonHitColor value:" + s);
                            System.err.println("Use -h for help.");
                            exit(1);
                        }
                    }
                } else if (s.startsWith("--nonHitColor3D")) {
                    int l = "--nonHitColor3D".length();
                    c = s.charAt(l);
                    if (c == ':' || c == '=') {
                        String ss = s.substring(l + 1);
                        try {
                            ColorParser.parseColor(ss);
                            nonHitColor3DString = ss;
                        } catch (IllegalArgumentException ex) {
                            System.err.println("error: unknown nonHitColor3D value:" + s);
                            System.err.println("Use -h for help.");
                            exit(1);
                        }
                    }
                } else if (s.startsWith("--markushScreening")) {
                    // Worked cases: --markushScreening alone or with :y keeps screening on with
                    // default types; --markushScreening:y:ABC stores ABC, the text after y:, as
                    // options; :n turns screening off; anything else after the sign is an error.
                    // The regionMatches test accepts y only when it ends the argument or is
                    // followed by a colon.
                    markushScreening = true;
                    int l = "--markushScreening".length();
                    if (s.length() > l) {
                        c = s.charAt(l);
                        if (c == ':' || c == '=') {
                            if (s.regionMatches(true, l + 1, "y", 0, 1) && (s.length() == l + 2 || s.charAt(l + 2) == ':')) {
                                markushScreening = true;
                                if (s.length() > l + 3) {
                                    markushScreeningOptions = s.substring(l + 3);
                                } else {
                                    markushScreeningOptions = null;
                                }
                            } else if (s.substring(l + 1).equalsIgnoreCase("n")) {
                                markushScreening = false;
                            } else {
                                System.err.println("error: unknown markushScreening flag:" + s);
                                System.err.println("Use -h for help.");
                                exit(1);
                            }
                        }
                    }
                } else if (s.equalsIgnoreCase("--haltOnError") || s.startsWith("--haltOnError")) {
                    // A bare --haltOnError, or one without a colon or equals sign, leaves the
                    // current option unchanged; only :y or :n change it.
                    int l = "--haltOnError".length();
                    c = s.length() > l ? s.charAt(l) : 0;
                    if (c == ':' || c == '=') {
                        if (s.substring(l + 1).equalsIgnoreCase("y")) {
                            haltOnError = HaltOnErrorOption.YES;
                        } else if (s.substring(l + 1).equalsIgnoreCase("n")) {
                            haltOnError = HaltOnErrorOption.NO;
                        } else {
                            System.err.println("error: unknown haltOnError flag:" + s);
                            System.err.println("Use -h for help.");
                            exit(1);
                        }
                    }
                } else if (s.equalsIgnoreCase("--expression")) {
                    // The argument after --expression is read as a file when it can be opened; if
                    // reading fails, the argument itself is used as the expression text.
                    if (i >= args.length - 1) {
                        System.err.println("error: No expression is specified!");
                        exit(1);
                    } else {
                        String filter = args[++i];
                        try {
                            expression = ConfigTools.getContent(new BufferedReader(new FileReader(filter)));
                        } catch (IOException ex) {
                            expression = filter;
                        }

                    }
                } else if (s.equalsIgnoreCase("--filterQuery")) {
                    // The SQL text is passed unchanged to the database search, which is the only
                    // place it is used.
                    if (i >= args.length - 1) {
                        System.err.println("error: No expression is specified!");
                        exit(1);
                    } else {
                        filterQuery = args[++i];
                    }
                } else if (s.equalsIgnoreCase("--config")) {
                    if (i >= args.length - 1) {
                        System.err.println("error: No config file is specified!");
                        exit(1);
                    } else {
                        expressionConfigFile = args[++i];
                    }
                } else if (s.equalsIgnoreCase("--standardize")) {
                    // The standardizer value is skipped so it is not mistaken for an input file.
                    i++; //second parameter of option --standardize
                } else {
                    // Unknown long options are reported but, unlike unknown short ones, do not
                    // stop the program.
                    System.err.println("error: unknown option:" + s);
                }


            } else if (s.charAt(0) == '-') { //options with short names

                // Short letters can be clustered, as in -vn; letters that take a value each
                // consume the next argument in turn, so -qo reads the query and then the output
                // file name.
                for (int j = 1; j < s.length(); j++) {
                    c = s.charAt(j);
                    switch (c) {
                        case '0':
                            cleanDim = 0;
                            break;
                        case '2':
                            // Plain -2 keeps the current cleanOpts; -2:O2 or -2=O2 copies the text
                            // after the sign and moves j to the end so those characters are not
                            // read as more flags.
                            cleanDim = 2;
                            forceCleaning = true;
                            if (j < s.length() - 2) {
                                c = s.charAt(j + 1);
                                if (c == ':' || c == '=') {
                                    cleanOpts = s.substring(j + 2);
                                    j = s.length() - 1; /* break outer */
                                }
                            }
                            break;
                        case '3':
                            cleanDim = 3;
                            forceCleaning = true;
                            if (j < s.length() - 2) {
                                c = s.charAt(j + 1);
                                if (c == ':' || c == '=') {
                                    cleanOpts = s.substring(j + 2);
                                    j = s.length() - 1; /* break outer */
                                }
                            }
                            break;
                        case 'h':
                            System.out.println(strhelp);
                            exit(0);
                        case 'H':
                            System.out.println(fmthelp);
                            exit(0);
                        case 'v':
                            verbose++;
                            break;
                        // -g needs no work in this loop; it is listed only so it is not reported
                        // as unknown.
                        case 'g':
                            break;

                        case 'o':
                            // Only one -o is allowed; the file is opened at once, so a path that
                            // cannot be created fails during parsing.
                            if (ostream != null) {
                                System.err.println("error: more than one output file specified");
                                exit(1);
                            } else if (i >= args.length - 1) {
                                System.err.println("error: Please specify a file name for option \"-o\" using the following syntax: -o filename");
                                exit(1);
                            } else {
                                try {
                                    ostream = new FileOutputStream(args[++i]);
                                } catch (IOException ex) {
                                    System.err.println(s.concat(": cannot"
                                            + "open for writing"));
                                    exit(1);
                                }
                            }
                            break;
                        case 's':
                            // -s wraps its value in an in-memory stream. Without a format it is
                            // read as cxsmiles; when options are given without a format name,
                            // cxsmiles is put in front of them.
                            i++;
                            String[] smiopts = MFileFormatUtil.splitFileAndOptions(args[i]);
                            byte[] data = smiopts[0].getBytes();
                            inFiles.add(new ByteArrayInputStream(data));
                            if (smiopts[1] == null) {
                                smiopts[1] = "cxsmiles:";
                            } else {
                                String[] fmtopts = MFileFormatUtil.splitFormatAndOptions(smiopts[1]);
                                if (fmtopts[0] == null || fmtopts[0].length() == 0) {
                                    smiopts[1] = "cxsmiles:" + fmtopts[1];
                                }
                            }
                            inOptions.add(smiopts[1]);
                            break;
                        case 'F':
                            if (i >= args.length - 1) {
                                System.err.println("error: No expression is specified!");
                                exit(1);
                            } else {
                                filterQuery = args[++i];
                            }
                            break;
                        case 'f':
                            // Worked cases: sdf:Mfoo:bar gives outfmt sdf, outTagNames foo and
                            // bar, and exports plain sdf; :Mfoo:bar gives an empty outfmt and
                            // exporter options smiles:Tfoo:bar; :Tname gives an empty outfmt and
                            // outTagName name. SMILES and SMARTS formats keep their options
                            // unchanged. Any exception, such as a missing argument, is reported as
                            // an unspecified format.
                            try {
                                i++;
                                outfmtWithOpts = args[i];
                                int colonIndex = outfmtWithOpts.indexOf(':');
                                outfmt = outfmtWithOpts.substring(0, colonIndex >= 0 ? colonIndex : outfmtWithOpts.length());
                                if (!outfmt.equals("smiles") && !outfmt.equals("smarts") && !outfmt.equals("cxsmiles") && !outfmt.equals("cxsmarts")) {
                                    if (outfmtWithOpts.startsWith(":T")) {
                                        outTagName = outfmtWithOpts.substring(2);
                                    } else if ((!outfmt.equals("") && colonIndex >= 0 && outfmtWithOpts.startsWith(":M", colonIndex)) || outfmtWithOpts.startsWith(":M")) {
                                        if (!outfmtWithOpts.startsWith(":T")) {
                                            outfmtWithOpts = outfmtWithOpts.substring(colonIndex);
                                            String outTag = outfmtWithOpts.substring(2);
                                            outTagNames = outTag.split(":");
                                            if (!outfmt.equals("")) {
                                                outfmtWithOpts = outfmt;
                                            } else {
                                                outfmtWithOpts = "smiles";
                                            }
                                            if (outfmt.equals("")) {
                                                outfmtWithOpts = "smiles:T";
                                                for (int n = 0; n < outTagNames.length; n++) {
                                                    if (n == outTagNames.length - 1) {
                                                        outfmtWithOpts += outTagNames[n];
                                                    } else {
                                                        outfmtWithOpts += outTagNames[n] + ":";
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Throwable e) {
                                System.err.println("error: output format not specified");
                                exit(1);
                            }
                            break;
                        case 'q':
                            // Several -q options may be given; each value is kept as text until
                            // init reads it.
                            if (i >= args.length - 1) {
                                System.err.println("error: query not specified");
                                exit(1);
                            }
                            querySources.add(args[++i]);
                            break;
                        case 't':
                            // The rest of the argument belongs to the search type, so the inner
                            // loop stops after handleSearchTypeOption; since i is passed by value,
                            // that call cannot consume further arguments here.
                            handleSearchTypeOption(s, args, i, j);
                            j = s.length() - 1; /* break outer */
                            break;
                        case 'd':
                            daylightAromatization = true;
                            break;
                        case 'c':
                            if (i >= args.length - 1) {
                                System.err.println("error: No config file is specified!");
                                exit(1);
                            } else {
                                expressionConfigFile = args[++i];
                            }
                            break;
                        case 'S':
                            // The standardizer value is skipped so it is not taken as an input
                            // file.
                            i++; //argument of option -S is single string specifying one standardization
                            break;
                        case 'e':
                            // Same file-or-text handling as --expression.
                            if (i >= args.length - 1) {
                                System.err.println("error: No expression is specified!");
                                exit(1);
                            } else {
                                String filter = args[++i];
                                try {
                                    expression = ConfigTools.getContent(new BufferedReader(new FileReader(filter)));
                                } catch (IOException ex) {
                                    expression = filter;
                                }
                            }
                            break;
                        case 'n':
                            listNonHits = true;
                            break;
                        default:
                            System.err.println("Unknown option: -" + c);
                            System.err.println("Use -h for help.");
                            exit(1);
                    }
                }
            } else if (s.startsWith("DB:")) {
                // DB: targets are kept as text; convert recognises the prefix and runs a database
                // search instead of reading molecules.
                inFiles.add(s);
                inOptions.add("");
            } else {
                // File arguments may carry format options, which are split off into inOptions. A
                // file that does not exist is not reported here; its name stays in the list and
                // convert later decides whether it is a file name or literal molecule text.
                String[] ss = MFileFormatUtil.splitFileAndOptions(s);
                inFiles.add(ss[0]);
                inOptions.add(ss[1] == null ? "" : ss[1]);
                InputStream is;
                // We check the input file, to find out if it can be opened
                try {
                    is = new FileInputStream(s);
                    is.close();
                } catch (FileNotFoundException fex) {
                } catch (IOException ex) {
                    System.err.println(s.concat(": cannot open"));
                    exit(1);
                }
            }
        }
        // Computed after the loop so that -n and --and or --or may appear in any order.
        this.andMultipleQueriesInMolSearch = this.listNonHits ? !andMultipleQueries : andMultipleQueries;
        // With no input arguments, standard input is read.
        if (inFiles.size() == 0) {
            inFiles.add(System.in);
            inOptions.add("");
        }
        if (ostream == null) {
            ostream = System.out;
        }
    }

    /**
     * Resets the per-run counters, builds the writer and exporter on ostream, loads every query
     * and configures msearch; it must run after setParameters. When outTagName is set the exporter
     * format is smiles, because write then prints field values instead of structures.
     */
    private void init() throws IOException {
        inFileIndex = -1;
        inMolIndex = -1;
        outMolIndex = 0;
        hasMoreMols = false;
        printwr = new PrintWriter(ostream, true);
        exporter = new MolExporter(ostream, this.outTagName == null ? outfmtWithOpts : "smiles");
        exporter.setThreadCount(1);

        // Load queries:
        int size = querySources.size();
        // At least one -q value is required.
        if (size == 0) {
            throw new IllegalArgumentException("jcsearch: no query specified.");
        } else {
            MolSearchOptions mso = getSearchOptions();
            // molInSource tracks the position inside the current source for the error message, so
            // a failure at the third molecule of a query file reports molecule 3.
            int molInSource = 1;
            for (int j = 0; j < size; j++) {
                String source = null;
                try {
                    source = querySources.get(j);
                    String[] ss = MFileFormatUtil.splitFileAndOptions(source);

                    String qstr = ss[0];
                    String fmt = ss[1];
                    InputStream qin = null;
                    boolean isSmartsQuery = true;
                    String path = null;
                    // An empty query or '' adds an empty molecule to queryStructures only.
                    if (qstr.equals("''") || qstr.length() == 0) {
                        queryStructures.add(new Molecule());
                        molInSource++;
                    } else {
                        // Query files must exist. A file ending in a SMILES extension is read as
                        // SMILES rather than SMARTS, so its atoms are not imported in query mode.
                        if (MFileFormatUtil.isURLOrFileName(qstr)) {
                            String fname = null;
                            File f = new File(qstr);
                            if (!f.exists()) {
                                System.err.println("error: query file " + qstr + " is"
                                        + " not available");
                                exit(1);
                            }
                            fname = f.getName();
                            if (fmt == null) {
                                fmt = MFileFormatUtil.getUnguessableFormat(fname);
                            }
                            if (fname.endsWith(".smiles") || fname.endsWith(".smi") || fname.endsWith(".cxsmiles") || fname.endsWith("cxsmi")) {
                                isSmartsQuery = false;
                            }
                            path = f.getPath();
                            qin = new BufferedInputStream(new FileInputStream(f));
                        } else {
                            // Literal query text is read as SMILES for duplicate and
                            // superstructure search, for an explicit smi or cxsmi format, and for
                            // tautomer search; otherwise it is taken as SMARTS.
                            if (mso.getSearchType() == DUPLICATE || mso.getSearchType() == SUPERSTRUCTURE
                                    || (fmt != null && (fmt.startsWith("smi") || fmt.startsWith("cxsmi"))) || mso.getTautomerSearch() == SearchOptions.TAUTOMER_SEARCH_ON) {
                                isSmartsQuery = false;
                            }
                            qin = new BufferedInputStream(new ByteArrayInputStream(qstr.getBytes()));
                        }
                        molInSource = 1;
                        MolImporter qmolimp = new MolImporter(new MolInputStream(qin, fmt, null, path));
                        // Similarity search compares fingerprints, so its queries are never
                        // imported in query mode.
                        if (isSmartsQuery && searchType != SIMILARITY) {
                            qmolimp.setQueryMode(true);
                        }
                        Molecule queryStructure = null;
                        // A source may hold several molecules; each becomes a separate query,
                        // standardized for similarity search and with R-group attachments
                        // converted when it is an RgMolecule.
                        while ((queryStructure = qmolimp.read()) != null) {
                            standardize(queryStructure, true);
                            if (queryStructure instanceof RgMolecule) {
                                MolImportUtil.convertRgroupAttachments(queryStructure);
                            }
                            queryStructures.add(queryStructure);
                            molInSource++;
                        }
                        qmolimp.close();
                    }
                } catch (IOException e) {
                    String errorMsg = "Error in " + source + " at molecule " + molInSource + ".";
                    System.err.println(errorMsg);
                    System.err.println(e.getMessage());
                    if (verbose > 0) {
                        e.printStackTrace(System.err);
                    }
                    exit(1);
                }
            } // for j
            // The fingerprint parameters here must equal those used for targets in containsQuery,
            // otherwise the Tanimoto comparison would pair fingerprints of different kinds.
            if (searchType == SIMILARITY) { // Fingerprints of the queries will be stored
                int count = queryStructures.size();
                queryFP = new byte[count][];
                for (int x = 0; x < count; x++) {
                    queryFP[x] = new MolHandler(queryStructures.get(x)).generateFingerprintInBytes(16, 2, 6);
                }
            }
        }
        try {
            // The standard aromatization applies unless -S gives a standardizer; -d overrides both.
            if (queryStandardizer == null || daylightAromatization) {
                queryStandardizer = new Standardizer(daylightAromatization ? "aromatize:general" : "aromatize:basic");
            }
            // The standardizer is handed to msearch here; standardize in this class changes
            // molecules only for similarity search, which does not go through msearch.
            msearch.setStandardizer(queryStandardizer, true, true);


            // A filter expression narrows msearch hits; its configuration file, when given, is set
            // first.
            if (expression != null) {
                if (expressionConfigFile != null) {
                    msearch.setFilterConfig(new File(expressionConfigFile));
                }
                msearch.setFilter(expression);
            }
        } catch (SearchException ex) {
            ex.printStackTrace();
            exit(1);
        }
    }

    /**
     * For similarity search the molecule is standardized in place with the query or target
     * standardizer, after a copy of a query has been kept for hit display. In other search types
     * nothing is changed and a query is recorded as it is.
     */
    private void standardize(Molecule m, boolean query) {
        if (searchType == SIMILARITY) {
            if (query) {
                nonStardardizedQueryStructures.add(m.cloneMoleculeWithDocument());
            }
            TableInfo.standardize(m, query ? queryStandardizer : targetStandardizer, false);
        } else {
            if (query) {
                nonStardardizedQueryStructures.add(m);
            }
        }
    }

    /**
     * Names the input at inFileIndex for verbose output: the text of String entries, the path of
     * File entries and a 1-based number for streams, or an empty string when no input is open.
     */
    private String currentFileName() { // for error messages
        if (inFileIndex < 0 || inFileIndex >= inFiles.size()) {
            return "";
        } else {
            Object o = inFiles.get(inFileIndex);
            if (o instanceof String) {
                return (String) o;
            } else if (o instanceof File) {
                return ((File) o).getPath();
            } else {
                return "file " + (inFileIndex + 1);
            }
        }
    }

    /**
     * Converts the current input molecule to the desired output format.<BR><BR>
     *
     * The flow chart is:<BR>
     * <PRE>
     * if last molecule not converted yet {
     *    convert it
     * }
     * while there is no molecule in the current input file and there
     *      are more input files {
     *    get the next input file and set up molimp for it
     *        get the first molecule in the new input stream and convert it
     * }
     * return whether there is a molecule in the current input file
     * </PRE>
     *
     * Usage: this is called repeatedly by run().
     *
     * @return true if there are more molecules to be converted, otherwise
     *      false.
     * @exception IOException if problems occur during any
     *      output operation.
     */
    public synchronized boolean convert() throws IOException, SearchException {
        Object in;

        // Continuing the current input: each call reads at most one molecule from it, and when
        // that read fails the input is closed and its counters are reset.
        if (hasMoreMols) {
            // current molecule was not converted, do it now
            inMolIndex++;
            hasMoreMols = convert0();
            if (!hasMoreMols) {
                // For a file with 3 molecules the reads at indexes 0 to 2 succeed and the failing
                // fourth read leaves inMolIndex at 3, so the summary reads found/processed =
                // hits/3.
                if (verbose > 0 && inFileIndex >= 0) {
                    if (verbose > 1) {
                        System.err.print("... " +
                                currentFileName() + ": ");
                    }
                    System.err.println("found/processed = " + outMolIndex +
                            "/" + inMolIndex);
                }
                inMolIndex = -1;
                outMolIndex = 0;
                mis.close();
            }
        }
        // Opening further inputs stops once maxResults hits have been written.
        while (!hasMoreMols && inFileIndex < inFiles.size() - 1 && totalMolIndex < maxResults) {
            // there are no more molecules in the current file,
            // but there are other files to be processed

            inFileIndex++;
            in = inFiles.get(inFileIndex);
            String format = inOptions.get(inFileIndex);
            // Streams from standard input or -s are used directly; a recorded format is passed on,
            // otherwise MolInputStream detects it.
            if (in instanceof InputStream) {
                if (in instanceof MolInputStream) {
                    mis = (MolInputStream) in;
                } else if (!format.equals("")) {
                    mis = new MolInputStream((InputStream) in, format);
                } else {
                    mis = new MolInputStream((InputStream) in);
                }
                if (verbose > 1) {
                    System.err.println("Reading file " + (inFileIndex + 1) + " (" + mis.getFormat() + " format) ... ");
                }
            } else if (in instanceof File) {
                File f = (File) in;
                if (format.equals("")) {
                    format = MFileFormatUtil.getUnguessableFormat(f.getName());
                }
                mis = new MolInputStream(new FileInputStream(f), format, null, f.getPath());
                if (verbose > 1) {
                    System.err.println("Reading file " + (inFileIndex + 1) + ": " + f.getPath() + " (" + mis.getFormat() + " format) ... ");
                }
            } else if (in instanceof String) {
                // A database target is searched in one go: connection settings come from the saved
                // properties, the property table is created if missing, searchInDatabase writes
                // all output itself, and returning false ends run's loop, so no later input is
                // read.
                if (((String) in).startsWith("DB:")) { // search in database
                    String sin = (String) in;
                    tableName = sin.substring(3, sin.length());
                    SettingsHandler settingsHandler = null;
                    try {
                        settingsHandler = new SettingsHandler();
                        props = settingsHandler.getSettings();
                    } catch (IOException exc) {
                        System.err.println("Cannot read properties file ");
                        exit(1);
                    }
                    conh = new ConnectionHandler();
                    if (!conh.loadValuesFromProperties(props)) {
                        System.err.println("More properties needed to make the connection.");
                        exit(1);
                    }
                    try {
                        conh.connect();
                        if (!DatabaseProperties.propertyTableExists(conh)) {
                            DatabaseProperties.createPropertyTable(conh);
                            System.err.println("Table " + conh.getPropertyTable() + " has been created." + lineSep + "It will store information on tables containing structures." + lineSep + "If necessary, please grant read/write access rights on this table to users." + lineSep);
                        }
                    } catch (Exception exc) {
                        System.err.println("Cannot connect:");
                        exc.printStackTrace();
                        exit(1);
                    }
                    if (conh != null) {
                        searchInDatabase();
                    }
                    try {
                        conh.close();
                    } catch (Exception e) {
                        System.err.println("Cannot close connection:");
                        e.printStackTrace();
                    }

                    return false;
                } else if (!MFileFormatUtil.isURLOrFileName((String) in)) {
                    String s = (String) in;
                    if (format.equals("")) {
                        format = "cxsmiles";
                    }
                    mis = new MolInputStream(new ByteArrayInputStream(s.getBytes()), format, null, s);
                } else {
                    String s = (String) in;
                    // File names get a format guessed from the name when none was given; an empty
                    // guess passes a null format so MolInputStream detects it.
                    if (format.equals("")) {
                        format = MFileFormatUtil.getUnguessableFormat(s);
                    }
                    if (format != null && format.equals("")) {
                        mis = new MolInputStream(new FileInputStream(s), null, null, s);
                    } else {
                        mis = new MolInputStream(new FileInputStream(s), format, null, s);
                    }
                    if (verbose > 1) {
                        System.err.println("Reading file " + (inFileIndex + 1) + " " + s + " (" + mis.getFormat() + " format) ... ");
                    }
                }
            } else {
                throw new IOException("internal error:bad object type in files vector: " + in.getClass().getName());
            }
            // Compressed input is unwrapped and its format detected again on the decompressed
            // stream.
            String infmt = mis.getFormat();
            if (infmt.equals("gzip")) {
                mis = new MolInputStream(new GZIPInputStream(mis));
                infmt = mis.getFormat();
            }
            // The previous importer is closed before one is created for this input.
            if (molimp != null) {
                molimp.close();
            }
            molimp = null;
            // An import failure is rethrown unless it is a MolFormatException and the input and
            // output formats are equal; then molimp stays null, convert0 returns false and this
            // input produces no output.
            try {
                molimp = new MolImporter(mis);
            } catch (IOException ex) {
                // If the input can not be imported at all,
                // we make chemical conversion impossible.
                if (!(ex instanceof MolFormatException) || !outfmt.equals(infmt)) {
                    throw ex;
                }
            }
            // Reads the first molecule of the newly opened input.
            inMolIndex++;
            hasMoreMols = convert0();
            if (!hasMoreMols) {
                if (verbose > 0) {
                    if (verbose > 1) {
                        System.err.print("... " + currentFileName() + ": ");
                    }
                    System.err.println("found/processed = " + outMolIndex
                            + "/" + inMolIndex);
                }
                inMolIndex = -1;
                outMolIndex = 0;
                mis.close();
            }
        }
        return hasMoreMols;
    }

    /*
     * Reads the next molecule of the current input and writes it
     * to ostream if it matches.
     *
     * @return true if a molecule is found in the current input file,
     *      otherwise false.
     */
    private synchronized boolean convert0() throws IOException, SearchException {
        Molecule m;

        if (molimp != null) {
            m = molbuf;
            // readMol is told whether errors may be skipped; a problem it returns as an
            // error-marker molecule is reported, and true is returned so the next molecule is
            // still read.
            if ((m = ConfigTools.readMol(molimp, ignoreError)) != null) {
                if (ConfigTools.isReadErrorMol(m)) {
                    printError(ConfigTools.getReadErrorMessage(m));
                    return true;
                }
                // The match result decides output; with -n it is inverted, so non-hits are
                // written.
                boolean writeIt = msearch == null || containsQuery(m);
                if (listNonHits) {
                    writeIt = !writeIt;
                }
                if (writeIt) {
                    outMolIndex++;
                    totalMolIndex++;
                    // Count mode only counts; run prints the total at the end.
                    if (searchType != COUNTHITS) {
                        String infmt = m.getInputFormat();
                        // The input format may carry options after a colon. For example,
                        // "smiles:xyz" is compared as "smiles".
                        int colon = infmt != null ? infmt.indexOf(':') : -1;

                        if (infmt != null && colon >= 0) {
                            infmt = infmt.substring(0, colon);
                        }
                        // Coordinates are computed when cleanDim is above zero, the input format
                        // passes MolHandler.isDaylightFormat and the output format does not; -2 or
                        // -3 force cleaning regardless, and -0 turns only this automatic case off.
                        boolean cleanNeeded = cleanDim > 0 && infmt != null &&
                                MolHandler.isDaylightFormat(infmt) &&
                                !MolHandler.isDaylightFormat(outfmt);
                        if (forceCleaning || cleanNeeded) {
                            m.clean(cleanDim, cleanOpts);
                        }

                        try {
                            // MRV output with coloring, removal of unused R-group definitions or
                            // alignment goes through printColoredHit; every other case is written
                            // directly.
                            if (outfmt.equals("mrv") && (hitColoring || this.removeUnusedDef || this.align != 0)) {
                                printColoredHit(m);
                            } else {
                                write(m);
                            }
                        } catch (Exception e) {
                            // A RuntimeException from printColoredHit also lands here. With
                            // ignoreError set the failure becomes a text line in the output and
                            // the scan continues; otherwise it ends the run as a SearchException.
                            if (!ignoreError) {
                                throw new SearchException(e.getMessage());
                            }

                            String o = "Export error when writing molecule " + outMolIndex + ": " + e.getMessage();
                            writeObject(o);
                        }
                        // Reaching maxResults ends this input, and convert's loop then opens no
                        // further inputs.
                        if (totalMolIndex >= maxResults) {
                            return false;
                        }
                    }
                }
                // True means a molecule was read, whether or not it was written.
                return true;
            }
        }
        return false;
    }

    /**
     * Builds display options from the color, alignment and Markush fields, then, for each query as
     * read, asks HitDisplayTool for the target drawn with its hit and writes the result: all hits
     * with --allHits, otherwise one.
     */
    private void printColoredHit(Molecule m) {
        if (!outfmt.equals("mrv") && (hitColoring || align != 0)) {
            System.err.println("Warning: --align and --hitColoring options works with MRV output only.");
        }
        HitColoringAndAlignmentOptions hco = new HitColoringAndAlignmentOptions();
        hco.coloring = hitColoring;
        if (!hitColorString.equals("")) {
            hco.hitColor = ColorParser.parseColor(hitColorString);
        }
        if (!hitHomologyColorString.equals("")) {
            hco.hitHomologyColor = ColorParser.parseColor(hitHomologyColorString);
        }
        if (!nonHitColorString.equals("")) {
            hco.nonHitColor = ColorParser.parseColor(nonHitColorString);
        }
        if (!nonHitColor3DString.equals("")) {
            hco.nonHitColor = ColorParser.parseColor(nonHitColor3DString);
        }
        hco.alignmentMode = this.align;
        hco.markushDisplayMode = this.markushDisplayMode;
        hco.setRemoveUnusedDefinitions(removeUnusedDef);

        MolSearchOptions mso = getSearchOptions();

        for (int i = 0; i < nonStardardizedQueryStructures.size(); i++) {
            Molecule query = nonStardardizedQueryStructures.get(i);
            HitDisplayTool hdt = new HitDisplayTool(hco, mso, queryStandardizer, query);

            try {
                Molecule[] hit = new Molecule[1];
                // getHits may return null, in which case nothing is written for this query.
                if (this.allHits) {
                    hit = hdt.getHits(m, (Molecule) null, 0);
                } else {
                    hit[0] = hdt.getHit(m);
                }
                if (hit != null) {
                    for (Molecule h : hit) {
                        write(h);
                    }
                }
            } catch (Exception e) {
                // Failures are rethrown unchecked; convert0 catches them through its export-error
                // handling.
                throw new RuntimeException(e.getMessage(), e);
            }
        }
    }

    /**
     * Writes either the structure through the exporter or, with an output tag, just that property
     * value as a text line; a null value (a missing property other than name) writes nothing.
     */
    private void write(Molecule m) throws IOException {
        if (this.outTagName == null) {
            exporter.write(m);
        } else {
            String tag = m.getProperty(this.outTagName);
            if (tag == null && "name".equalsIgnoreCase(outTagName)) {
                tag = m.getName();
            }
            writeObject(tag);
        }
    }

    /**
     * Runs the search against tableName on the open connection and writes the results itself;
     * convert returns right after it.
     */
    private void searchInDatabase() {
        if (verbose > 0) {
            System.out.println("Searching in database table " + tableName + "\n");
        }
        JCSObserver observer = null;
        JChemSearch searcher;
        // With -v an observer collects search status for the final report and for error output.
        if (verbose > 0) {
            observer = JChemSearch.createJCSObserver();
            searcher = new JChemSearch((IncidentsObserver) observer);
        } else {
            searcher = new JChemSearch();
        }
        searcher.setConnectionHandler(conh);
        searcher.setStructureTable(tableName);
        //if the search type is not given and a query table is used, the
        //search type is set to superstructure.
        try {
            MolSearchOptions mso = getSearchOptions();
            DatabaseProperties dbp = new DatabaseProperties(conh, false);
            // When no search type was given and the table has the type the warning calls a query
            // table, superstructure search is used instead.
            if (dbp.getTableType(TableInfo.getTableNameWithSchema(conh.getConnection(), tableName)) == 4 && !this.searchTypeSet) {
                mso.setSearchType(SUPERSTRUCTURE);
                System.out.println("Warning: Superstructure search is the default search type for the query tables.");
            }
        } catch (SQLException se) {
            System.err.println(se);
            exit(1);
        }
        // No result table is created; hits are read back from the searcher in memory.
        searcher.setResultTableMode(JChemSearch.NO_RESULT_TABLE);
        if (verbose > 1) {
            searcher.setInfoToStdError(true);
        }

        // The command-line search options are carried into the database options by copying them
        // through a SearchOptions into a JChemSearchOptions, after which the database-only
        // settings are added on top.
        MolSearchOptions mso = getSearchOptions();
        SearchOptions so = new SearchOptions(2);
        mso.clonecopy(so);
        JChemSearchOptions jso = new JChemSearchOptions(SUBSTRUCTURE);
        so.clonecopy(jso);
        jso.setCacheRegistrationNeeded(false);
        jso.setDissimilarityThreshold(dissimilarityThreshold);
        jso.setAbsoluteStereo(DBAbsoluteStereo);
        
        if (expression != null) {
            if (expressionConfigFile != null) {
                jso.setChemTermsFilter(expression);
                jso.setChemTermsFilterConfig(expressionConfigFile);
            } else {
                jso.setChemTermsFilter(expression);
            }
        }
        if (maxResults != Integer.MAX_VALUE) {
            jso.setMaxResultCount(maxResults);
        }
        if (filterQuery != null) {
            jso.setFilterQuery(filterQuery);
        }

        // Multiple queries are chained by limiting each run to the previous result. With two
        // queries: --and keeps hits of both; --and -n asks for non-hits each time and keeps IDs
        // matching neither; --or also asks for non-hits, then a final run with an empty query
        // excluding those IDs returns every ID matching at least one; --or -n chains hits, and the
        // final exclusion returns IDs failing at least one query.
        int noQueries = queryStructures.size();
        boolean useComplementaryIDs = noQueries > 1 && !andMultipleQueries;
        if (useComplementaryIDs) {
            jso.setReturnsNonHits(!listNonHits);
        } else {
            jso.setReturnsNonHits(listNonHits);
        }
        // Screening types are passed only when Markush screening is on.
        jso.setMarkushScreeningEnabled(this.markushScreening);
        if (this.markushScreening) {
            jso.setMarkushScreeningTypes(this.markushScreeningOptions);
        }
        jso.setHaltOnError(this.haltOnError);
        Molecule query;
        if (noQueries > 0) {
            query = queryStructures.get(0);
        } else {
            query = null;
        }
        searcher.setQueryStructure(query);
        searcher.setSearchOptions(jso);
        runDBSearch(searcher, observer);
        // Each later query runs only on the IDs returned by the previous run.
        if (noQueries > 1) {
            for (int i = 1; i < noQueries; i++) {
                searcher.setQueryStructure(queryStructures.get(i));
                searcher.setFilterIDList(searcher.getResults());
                runDBSearch(searcher, observer);
            }
        }
        // Complement step: empty query, earlier IDs excluded, hits returned.
        if (useComplementaryIDs) {
            jso.setReturnsNonHits(false);
            searcher.setSearchOptions(jso);
            searcher.setFilterIDList(null);
            searcher.setFilterIDNotList(searcher.getResults());
            searcher.setQueryStructure("");
            runDBSearch(searcher, observer);
        }

        try {
            // Count mode only stores the count; run prints it.
            if (searchType == COUNTHITS) {
                totalMolIndex = searcher.getResultCount();
            } else if (isCd_idTheOnlyOutput()) {
                int[] ids = searcher.getResults();
                for (int cd_id : ids) {
                    writeObject(Integer.toString(cd_id));
                }
            } else {
                if (searcher.getResultCount() != 0) {
                    ArrayList<String> dataFieldNames = new ArrayList<String>();
                    if (this.outTagName != null) {
                        dataFieldNames.add(this.outTagName);
                    } else if (outTagNames != null) {
                        for (int i = 0; i < outTagNames.length; i++) {
                            dataFieldNames.add(outTagNames[i]);
                        }
                    }
                    // Alignment and unused-definition removal apply always, while colors are set
                    // only when hit coloring is on.
                    HitColoringAndAlignmentOptions options = new HitColoringAndAlignmentOptions();
                    if (!outfmt.equals("mrv") && (hitColoring || align != 0)) {
                        System.err.println("Warning: --align and --hitColoring options works with MRV output only.");
                    }

                    if (hitColoring) {
                        options.coloring = true;
                        options.markushDisplayMode = this.markushDisplayMode;

                        if (!hitColorString.equals("")) {
                            options.hitColor = ColorParser.parseColor(hitColorString);
                        }
                        if (!hitHomologyColorString.equals("")) {
                            options.setHitHomologyColor(ColorParser.parseColor(hitHomologyColorString));
                        }
                        if (!nonHitColorString.equals("")) {
                            options.nonHitColor = ColorParser.parseColor(nonHitColorString);
                        }
                        if (!nonHitColor3DString.equals("")) {
                            options.nonHitColor = ColorParser.parseColor(nonHitColor3DString);
                        }
                    }
                    options.alignmentMode = this.align;
                    options.setRemoveUnusedDefinitions(this.removeUnusedDef);
                    // Hits are fetched in blocks of 100: for 250 hits fullParts is 2 and three
                    // batches of 100, 100 and 50 follow, while 200 hits give exactly two batches
                    // of 100.
                    int cells = searcher.getResultCount();
                    int fullParts = cells / 100;
                    int batchNumber = cells % 100 == 0 ? fullParts : fullParts + 1;
                    for (int j = 0; j < batchNumber; j++) {
                        int batchSize = cells % 100 != 0 && j + 1 == batchNumber ? cells % 100 : 100;
                        int[] ids = new int[batchSize];
                        for (int k = 0; k < batchSize; k++) {
                            ids[k] = searcher.getResult(j * 100 + k);
                        }
                        ArrayList dataFieldValues = new ArrayList();
                        // Each entry of dataFieldValues is an Object array with one value per
                        // requested field name in the same order, so a single output tag reads
                        // element 0.
                        Molecule[] mols = searcher.getHitsAsMolecules(ids, options, dataFieldNames, dataFieldValues);
                        for (int i = 0; i < mols.length; i++) {
                            outMolIndex++;
                            if (outTagName != null) {
                                Object[] dataField = (Object[]) dataFieldValues.get(i);
                                mols[i].setProperty(outTagName, Objects.toString(dataField[0], null));
                            } else if (outTagNames != null) {
                                Object[] dataField = (Object[]) dataFieldValues.get(i);
                                for (int k = 0; k < outTagNames.length; k++) {
                                    mols[i].setProperty(outTagNames[k], Objects.toString(dataField[k], null));
                                }
                            }
                            String infmt = mols[i].getInputFormat();
                            int colon = infmt != null ? infmt.indexOf(':') : -1;

                            if (infmt != null && colon >= 0) {
                                infmt = infmt.substring(0, colon);
                            }
                            // Unlike the file path, this test looks at whether the hit has no
                            // coordinates (dimension 0) rather than at its input format.
                            boolean cleanNeeded = cleanDim > 0 && infmt != null &&
                                    mols[i].getDim() == 0 && !MolHandler.isDaylightFormat(outfmt);
                            if (forceCleaning || cleanNeeded) {
                                mols[i].clean(cleanDim, cleanOpts);
                            }
                            try {
                                write(mols[i]);
                            } catch (Exception e) {
                                if (!ignoreError) {
                                    // Without ignoreError the exception is rethrown to the outer
                                    // handler, which prints it and exits.
                                    throw e;
                                }
                                String o = "Export error when writing molecule " + outMolIndex + ": " + e.getMessage();
                                writeObject(o);
                            }

                        }
                    }
                    // Limit notices go to standard output, after the hits.
                    if (searcher.isMaxResultCountReached()) {
                        System.out.println("(Maximum hits reached)\n");
                    }
                    if (searcher.isMaxTimeReached()) {
                        System.out.println("(Maximum searching time reached)\n");
                    }

                }

                if (verbose >= 1) { // print results to stderr
                    System.err.println("Found " + searcher.getResultCount() + " hits in table " + tableName + ".");
                    printObserverStatus(observer, verbose);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            exit(1);
        }

        hadDB = true;
    }

    /**
     * True only when the output format name is empty and cd_id is the single requested field,
     * either as the :T tag or as the only :M field; for example -f :Tcd_id gives true, while -f
     * sdf or -f :Mcd_id:name give false.
     */
    private boolean isCd_idTheOnlyOutput() {
        boolean cd_idExportSpecified = false;
        if (outfmt.length() > 0) { // define another output format
            return false;
        }

        if (this.outTagName != null) { // print SDF fields
            if (!outTagName.equalsIgnoreCase("cd_id")) {
                return false;
            } else {
                cd_idExportSpecified = true;
            }
        }
        if (this.outTagNames != null) { // print SDF fields
            if (outTagNames.length > 1) {
                return false;
            } else if (outTagNames.length == 1) {
                if (!outTagNames[0].equalsIgnoreCase("cd_id")) {
                    return false;
                } else {
                    cd_idExportSpecified = true;
                }
            }

        }
        return cd_idExportSpecified;
    }

    /**
     * Prints the observer's report one level below the given verbosity; does nothing when there is
     * no observer.
     */
    private static void printObserverStatus(JCSObserver jcsObserver, int verbosityLevel) {
        if (jcsObserver == null) {
            return; // nothing to print
        }
        System.err.println("Search status:");
        System.err.println(jcsObserver.toString(verbosityLevel - 1));

    }

    /**
     * Any failure of a database run is reported together with the observer status and ends the
     * program.
     */
    private void runDBSearch(JChemSearch searcher, JCSObserver jcsObserver) {
        try {
            searcher.run();
        } catch (Exception e1) {
            System.err.println("Error during search " + e1.getMessage());
            e1.printStackTrace();
            printObserverStatus(jcsObserver, verbose);
            exit(1);
        }
    }

    /**
     * Strings are printed with a newline added when missing, byte arrays are written raw to
     * ostream, and null or other types are ignored; both paths flush at once.
     */
    private void writeObject(Object o) throws IOException {
        if (o == null) {
            return;
        } else if (o instanceof String) {
            String s = (String) o;
            printwr.print(s);
            if (!s.endsWith("\n")) {
                printwr.print("\n");
            }
            printwr.flush();
        } else if (o instanceof byte[]) {
            byte[] d = (byte[]) o;
            ostream.write(d);
            ostream.flush();
        }
    }

    /**
     * Decides whether target m matches. It works on a clone so standardization does not alter the
     * molecule that gets written, while the dissimilarity property is set on the original so it
     * appears in the output. Several queries are combined by andMultipleQueriesInMolSearch: AND
     * returns false at the first miss, OR returns true at the first match.
     */
    private boolean containsQuery(Molecule m) throws SearchException {
        Molecule m1 = (Molecule) m.clone(); //The standardization function works with the plain molecule

        prepareMolSearch(m1);
        MolSearchOptions mso = msearch.getSearchOptions();
        boolean undefRMatchingGroup = mso.isUndefinedRAtomMatchingGroup();
        boolean isSuper = mso.isSuperstructureSearch();
        boolean groupHitsRequired = false;

        int qn = queryStructures.size();
        boolean match;
        // With no query molecules but a Chemical Terms expression, the expression alone decides a
        // match; similarity search, which does not go through msearch, needs it to hold as well.
        // It is compiled on first use and reused for every later target.
        if ((qn == 0 || searchType == SIMILARITY) && expression != null) {
            try {
                if (evaluator == null) {
                    evaluator = new Evaluator(expressionConfigFile, null);
                    context = new MolContext();
                    jep = evaluator.compile(expression, beldetia.jep.context.MolContext.class);
                }
                this.context.setMolecule(m1);
                match = jep.evaluate_boolean(context);
                // With queries present, a passing expression falls through to the fingerprint
                // comparison; a failing one rejects the target at once.
                if (qn == 0 || !match) {
                    return match;
                }
            } catch (ParseException e) {
                e.printStackTrace();
                throw new SearchException(e.getMessage());
            }
        }
        for (int i = 0; i < qn; i++) {
            if (searchType == SIMILARITY) {
                // similarity calculation
                MolHandler mh = new MolHandler(m1);
                byte[] targetFP = mh.generateFingerprintInBytes(16, 2, 6);
                double dissim = 1.0 - Similarity.getTanimoto(queryFP[i], targetFP);
                // The dissimilarity is one minus the Tanimoto value: Tanimoto 0.85 gives 0.15,
                // which matches a threshold of 0.2 but not one of 0.1.
                match = dissim <= dissimilarityThreshold;
                m.setProperty("dissimilarity", String.valueOf(dissim));
            } else { // substructure search
                // With a single query, setQuery runs only for the first target, and later targets
                // reuse it. With several queries the query has to be swapped in for every target,
                // because msearch holds only one.
                Molecule query = queryStructures.get(i);
                if (qn > 1 || firstQuery) {
                    msearch.setQuery(query);
                    firstQuery = false;
                }
                // In superstructure search the target takes the query role, so it is the molecule
                // checked for undefined R-atoms and homology groups.
                Molecule qRoleMol = isSuper ? msearch.getTarget() : query;

                // Group hits are collected when all hits are requested and the query-role molecule
                // has undefined R-atoms matched as groups or contains homology groups, or when
                // Markush search is enabled with the hit index type tested here.
                groupHitsRequired = this.allHits && (undefRMatchingGroup && SearchUtil.hasUndefinedRAtom(qRoleMol)
                        || HomologyConstants.containsHomology(qRoleMol) || (this.getSearchOptions().isMarkushEnabled() && this.getSearchOptions().getHitIndexType() == 0));
                // With --allHits every mapping is enumerated and printed instead of a yes-or-no
                // test.
                if (allHits) {
                    int[][] hits = groupHitsRequired ? null : msearch.findAll();
                    int[][][] groupHits = groupHitsRequired ? msearch.findAllGroups() : null;
                    // A null result from findAll or findAllGroups is taken as no match.
                    match = hits != null || groupHits != null;
                    try {
                        if (searchType != COUNTHITS) {
                            if (match) {
                                // The header carries the hit count and, with several queries, the
                                // query index; a single query passes -1.
                                String header = SearchUtil.getHitReportHeader((groupHitsRequired) ? groupHits.length : hits.length, qn > 1 ? i : -1);
                                writeObject(header);
                                if (groupHitsRequired) {
                                    printGroupHits(groupHits);
                                } else {
                                    printHits(hits);
                                }
                            }
                        } else {
                            if (match) {
                                // In count mode every hit counts: convert0 adds one for the
                                // molecule, so hl - 1 is added here, and 3 hits give 2 here plus 1
                                // there. Returning at once skips any remaining queries.
                                int hl = groupHitsRequired ? groupHits.length : hits.length;
                                totalMolIndex += hl - 1;
                                return true;
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        exit(1);
                    }
                } else {
                    match = msearch.isMatching();
                }
            }

            if (andMultipleQueriesInMolSearch && !match) {
                return false;
            } else if (!andMultipleQueriesInMolSearch && match) {
                return true;
            }
        }
        // Reaching this point means no early return: under AND every query matched, under OR none
        // did.
        if (andMultipleQueriesInMolSearch) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Standardizes the target (only for similarity search) and sets it as msearch's target;
     * verbosity above 2 also switches on search-option verbosity.
     */
    private void prepareMolSearch(Molecule m) {
        if (verbose > 2) {
            getSearchOptions().setVerbose(true);
            System.out.println("verbose");
        }
        standardize(m, false);
        msearch.setTarget(m);
    }

    /**
     * Prints one line per hit, numbered by its index and formatted by SearchUtil; the buffer is
     * cleared and reused for each line.
     */
    private void printHits(int[][] hits) throws IOException {
        StringBuffer sb = new StringBuffer(200);
        for (int j = 0; j < hits.length; j++) {
            sb.setLength(0);
            SearchUtil.sprintHit(hits[j], j, sb);
            writeObject(sb.toString());
        }
    }

    /**
     * Same as printHits, for group hits.
     */
    private void printGroupHits(int[][][] groupHits) throws IOException {
        StringBuffer sb = new StringBuffer(200);
        for (int j = 0; j < groupHits.length; j++) {
            sb.setLength(0);
            SearchUtil.sprintGroupHit(groupHits[j], j, sb);
            writeObject(sb.toString());
        }
    }

    /**
     * Returns the current file pointer in the output file. That is, the offset
     * from the beginning of the file, in bytes, at which the next read or write
     * occurs.
     *
     * @return the offset from the beginning of the file, in bytes, at which the
     *      next read or write occurs.
     * @exception IOException if the output is not a RandomAccessFile.
     *
     * @see RandomAccessFile#getFilePointer
     */
    public long otell() throws IOException {
        if (oraf == null) {
            throw new IOException("Search cannot determine output file position");
        }
        return oraf.getFilePointer();
    }

    /**
     * Closes the output file.
     * @exception IOException if the output is not a RandomAccessFile.
     */
    public void close() throws IOException {
        if (oraf == null) {
            throw new IOException("Search cannot close file opened by someone " +
                    "else");
        }
        oraf.close();
    }

    private void printError(Exception ex) {
        this.printError(ex, ex.getMessage());
    }

    private void printError(String msg) {
        this.printError(null, msg);
    }

    /**
     * Builds a prefix from the current input's name, then, below level 2, the stream's line count
     * and the 1-based molecule number, shown only after the first molecule; level 0 also prints
     * the stack trace. At level 1 an error in the fifth molecule of a.sdf reads a.sdf:<line>:
     * error in molecule 5:<message>.
     */
    private void printError(Exception ex, String msg) {
        String s = "";
        Object o = inFiles.get(inFileIndex);
        if (o instanceof String) {
            s += (String) o + ":";
        } else if (o instanceof File) {
            s += ((File) o).getPath() + ":";
        }
        if (errorPrintingLevel < 2 && mis != null) {
            s += mis.getLineCount() + ": error in molecule";
            if (inMolIndex > 0) {
                s += " " + (inMolIndex + 1);
            }
            s += ":";
        }
        System.err.println(s + msg);
        if (ex != null && errorPrintingLevel == 0) {
            ex.printStackTrace();
        }
    }

    /**
     * Calls convert until it reports no more molecules; n counts the calls that read a molecule
     * and feeds the verbose summary. Errors become exit code 1, and the exporter is flushed and
     * closed in every case.
     */
    private int run() {
        hadDB = false;
        int n = 0;
        try {
            while (convert()) {
                n++;
            }
            if (molimp != null) {
                molimp.close();
            }
            // Count mode prints one total after all inputs.
            if (searchType == COUNTHITS) {
                writeObject(Integer.toString(totalMolIndex));
            }
        } catch (IOException ex) {
            printError(ex);
            return 1;
        } catch (SearchException sex) {
            printError(sex);
            return 1;
        } finally {
            try {
                exporter.close(MolExporter.C_FLUSH);
            } catch (IOException e) {
                printError(e);
            }
        }
        if (verbose > 0 && !hadDB) {
            if (n == 0) {
                System.err.println("No structures found.");
            } else {
                System.err.print(n + " molecule");
                if (n > 1) {
                    System.err.print("s");
                }
                System.err.println(" processed.");
            }
        }
        return 0;
    }

    /**
     * Ends the process when allowed; otherwise a non-zero code becomes a RuntimeException, while
     * code 0 simply returns to the caller.
     */
    private void exit(int exitCode) {
        if (isExitAllowed) {
            if (exitCode != 0) {
                System.err.println("The program will exit with exit code: " + exitCode);
            }
            System.exit(exitCode);
        } else if (exitCode != 0) {
            throw new RuntimeException("jcsearch exit:" + exitCode);
        }
    }

    /**
     * Order matters: init needs the queries and output stream from setParameters, and run needs
     * the exporter and queries from init. Any exception prints its stack trace and gives code 1.
     */
    private static void runSearch(String[] args, int errorPrintingLevel, boolean isExitAllowed) {
        int ecode = 0;
        Search mc = new Search(errorPrintingLevel, isExitAllowed);
        try {
            mc.setParameters(args);
            mc.init();
            ecode = mc.run();
        } catch (Exception ex) {
            ex.printStackTrace();
            ecode = 1;
        }
        mc.exit(ecode);
    }

    /**
     * Main method converting arguments to acceptable input for {@link Search#setParameters}
     * and {@link Search#run}
     */
    public static void main(String[] args) {
        // Without arguments only the help text is printed.
        if (args.length == 0) {
            System.out.println(strhelp);
            return;
        }
        runSearch(args, 0, true);
    }

    /**
     * Runs without ending the process, at error printing level 1.
     */
    public static void mainWithoutExit(String[] args) {
        mainWithoutExit(args, 1);
    }

    /**
     * @param errorPrintingLevel
     *  <ul>
     *  <li/>&lt;= 0: stack traces of thrown exceptions will be printed out,
     *  <li/>&gt;= 1: only messages of thrown exceptions will be printed out. (Default)
     *  <li/>&gt;= 2: only basic error messages of thrown exceptions will be printed out.
     */
    public static void mainWithoutExit(String[] args, int errorPrintingLevel) {
        runSearch(args, errorPrintingLevel, false);
    }
}
