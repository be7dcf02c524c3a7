/*
 * Answers one remote structure search at a time. Each request carries a query and a target as
 * bytes, plus options. search and matchCount build a MolSearchOptionsAdapter and parse both
 * structures. search alone first applies a descriptor screen. match then borrows a pooled
 * standardizer and builds a search object for the query in createMolSearch. It runs that search on
 * the target in the private search method and returns the standardizer to the pool afterwards.
 * Each instance keeps a synchronized Markush handler cache. All instances share a static counter
 * and a Random that only name debug files written at FINEST level. Any failure goes to
 * RmiExceptionHandler, after which the method returns false or 0.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.descriptors.MarkushDescriptor;
import beldetia.enumeration.ExpansionUtil;
import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.jchem.cartridge.rmi.IllegalOptionException;
import beldetia.jchem.cartridge.rmi.MolSearch;
import beldetia.jchem.cartridge.rmi.StructureFormatException;
import beldetia.jchem.cartridge.tunnel.MdMetaData;
import beldetia.jchem.cartridge.tunnel.search.MolSearchParams;
import beldetia.jchem.cartridge.tunnel.search.ScreenParams;
import beldetia.jchem.cartridge.tunnel.search.SearchStandardizationParams;
import beldetia.jchem.cartridge.tunnel.search.TautomerSearchParams;
import beldetia.jchem.cartridge.util.probe.CountProbe;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.cdmarkush.CDMarkushHandlerCache;
import beldetia.jchem.interop.InteropMiscellanious;
import beldetia.jchem.interop.MolSearchOptionsAdapter;
import beldetia.jchem.interop.Pools;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.marvin.io.formats.smiles.CxsmilesImport;
import beldetia.marvin.plugin.PluginException;
import beldetia.reaction.Standardizer;
import beldetia.sss.screen.DefaultMarkushScreenOptions;
import beldetia.sss.screen.MarkushScreenOptions;
import beldetia.sss.search.DataSgroupComparator;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchOptions;
import beldetia.sss.search.TautomerUtil;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.MolHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.rmi.RemoteException;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * RMI interface implementation of molecule search.
 *
 */
public class MolSearchImpl implements MolSearch {
    private static final Logger logger = Logger.getLogger(MolSearchImpl.class.getName());

    /**
     * Counts requests that pass the screen and go on to the full match; counting happens only
     * while the probe is active.
     */
    private static final CountProbe screenCountProbe = new CountProbe(MolSearchImpl.class, "screen.count");

    protected MolSearchImpl() throws RemoteException {
    }

    /**
     * Returns true only when the pair passes the screen and match, called with reportMatchCount
     * false, returns 1 rather than 0.
     */
    @Override
    public boolean search(MolSearchParams molSearchInfo) throws RemoteException {
        try {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer(molSearchInfo.toString());
            }
            // Both start as null so the catch below can tell from queryMolecule which parse step
            // failed.
            Molecule queryMolecule = null;
            Molecule targetMolecule = null;
            try {
                MolSearchOptionsAdapter opt = createSearchOptions(molSearchInfo);
                queryMolecule = queryToMol(molSearchInfo.getQuery(), opt);
                targetMolecule = targetStringToMol(molSearchInfo, opt);

                // The screen runs before the match so a rejected pair never reaches it.
                if (!screen(molSearchInfo.getStructureType(),
                            molSearchInfo.getScreenInfo(), queryMolecule,
                            targetMolecule, opt)) {
                    return false;
                }

                if (screenCountProbe.isActive()) {
                    screenCountProbe.count();
                }

                return match(molSearchInfo, opt, queryMolecule, targetMolecule,
                             false) > 0;
            } catch (MolFormatException mfe) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, mfe.getMessage(), mfe);
                }
                // A null query means queryToMol threw. Any format error raised after the query
                // parsed, including one from screening or matching, is reported as an invalid
                // target.
                if (queryMolecule == null) {
                    throw new StructureFormatException("Invalid query", mfe);
                }
                throw new StructureFormatException("Invalid target", mfe);
            }
        } catch (Throwable tbl) {
            // including runtime exceptions from search process
            RmiExceptionHandler.handleError(logger, tbl);
            // Reached only if the handler returns instead of throwing.
            return false;
        }
    }

    private MolSearchOptionsAdapter createSearchOptions(MolSearchParams molSearchInfo)
                                                        throws IllegalOptionException {
        int searchType = molSearchInfo.getSearchType();
        String options = molSearchInfo.getOptions();
        try {
            MolSearchOptionsAdapter opt;
            if (searchType == -1) {
                // All option properties are derived from options string
                opt = new MolSearchOptionsAdapter(options);
            } else {
                // Search type is set explicitly; options string is applied
                // to search options afterwards
                opt = new MolSearchOptionsAdapter(searchType);
                opt.setOptions(options);
            }
            return opt;
        } catch (IllegalArgumentException iae) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, iae.getMessage(), iae);
            }
            throw new IllegalOptionException("Invalid search option: " +
                                             iae.getMessage());
        }
    }

    /**
     * Always starts from SUBSTRUCTURE and ignores the request's search type; only the options
     * string can change it. No screening happens here, so every parsed pair is matched.
     */
    @Override
    public int matchCount(MolSearchParams molSearchInfo) throws RemoteException {
        try {
            MolSearchOptionsAdapter opt = new MolSearchOptionsAdapter(SearchOptions.SUBSTRUCTURE);
            opt.setOptions(molSearchInfo.getOptions());
            Molecule queryMolecule = queryToMol(molSearchInfo.getQuery(), opt);
            Molecule targetMolecule = targetStringToMol(molSearchInfo, opt);
            return match(molSearchInfo, opt, queryMolecule, targetMolecule, true);
        } catch (Throwable tbl) {
            RmiExceptionHandler.handleError(logger, tbl);
            return 0;
        }
    }

    private int match(MolSearchParams molSearchInfo,
                      MolSearchOptionsAdapter searchOptions,
                      Molecule queryMolecule, Molecule targetMolecule,
                      boolean reportMatchCount) throws Exception {
        // The generic-tautomer flags are written back into the request's TautomerSearchParams, so
        // createMolSearch and search read the updated values. For example, a duplicate search with
        // tautomer search on and both flags false leaves with both flags true.
        TautomerSearchParams tautomerGenInfo = molSearchInfo.getTautomerGenInfo();
        tautomerGenInfo.setCalcQueryGenericTautomer(
            isGenTautCalcNeededYet(tautomerGenInfo.isCalcQueryGenericTautomer(),
                                   searchOptions));
        tautomerGenInfo.setCalcTargetGenericTautomer(
            isGenTautCalcNeededYet(tautomerGenInfo.isCalcTargetGenericTautomer(),
                                   searchOptions));
        SearchStandardizationParams standardizationInfo = molSearchInfo.getStandardizationInfo();
        // Null when neither side needs standardization, in which case both sides below get null.
        Standardizer standardizer =
            createStandardizer(molSearchInfo.getStructureType(),
                               standardizationInfo);
        try {
            // The query gets the standardizer only when query standardization is requested; the
            // target gets the same instance only when target standardization is requested.
            beldetia.sss.search.MolSearch molSearch =  createMolSearch(molSearchInfo.getStructureType(), queryMolecule,
                                standardizationInfo.isQueryStandardizationNeeded() ? standardizer : null,
                                searchOptions, molSearchInfo.isAbsoluteStereo(), tautomerGenInfo);
            return search(molSearchInfo.getStructureType(), molSearch,
                     reportMatchCount, targetMolecule,
                     standardizationInfo.isTargetStandardizationNeeded() ? standardizer : null,
                     tautomerGenInfo);
         } finally {
            // The finally returns the borrowed standardizer to the pool even when building or
            // running the search throws.
            if (standardizer != null) {
                Pools.recycleStandardizer(standardizationInfo.getStandardizerConfiguration(), standardizer);
            }
        }
    }

    /**
     * Returns null unless at least one side needs standardization. A null configuration in the
     * request is replaced by a default chosen by structure type.
     */
    private Standardizer createStandardizer(int structureType,
                                            SearchStandardizationParams standardizationInfo) throws Exception {
        String stdrConfig = standardizationInfo.getStandardizerConfiguration();
        Standardizer standardizer = null;
        if (standardizationInfo.isQueryStandardizationNeeded() ||
            standardizationInfo.isTargetStandardizationNeeded()) {
            if (stdrConfig == null) {
                // Structure type 4 gets aromatization only. Every other type also gets the second
                // action, the one after the "..".
                if (structureType == 4) {
                    stdrConfig = "aromatize";
                } else {
                    stdrConfig = "aromatize..removeexplicitH";
                }
            }
            standardizer = Pools.getCreateStandardizer(stdrConfig);
        }
        return standardizer;
    }

    /**
     * Never turns a requested calculation off. It turns it on when the TDF option is set, or when
     * a duplicate search also has tautomer search switched on.
     */
    private boolean isGenTautCalcNeededYet(boolean calcGenericTautomer, MolSearchOptionsAdapter searchOptions) {
        if (calcGenericTautomer) {
            return true;
        }
        
        if (searchOptions.isTdf()) {
            return true;
        }

        if (searchOptions.getSearchType() == SearchOptions.DUPLICATE &&
                searchOptions.getTautomerSearch() == SearchOptions.TAUTOMER_SEARCH_ON) {
            return true;
        }

        return false;
    }

    /**
     * Per-instance cache that parses structure type 3 targets. It is built synchronized, which
     * lets concurrent remote calls on one instance share it.
     */
    CDMarkushHandlerCache markushHandlerCache = new CDMarkushHandlerCache(CDMarkushHandlerCache.ThreadSafety.SYNCHRONIZED,
            CDMarkushHandlerCache.CacheBehavior.CACHEFIRST);

    /**
     * Chooses the parser from three things: whether target standardization is needed, whether this
     * is a duplicate search, and the structure type.
     */
    private Molecule targetStringToMol(MolSearchParams molSearchInfo,
                                       MolSearchOptionsAdapter searchOptions)
                                       throws SupergraphException,
                                                       IOException {
        byte[] target = molSearchInfo.getTarget();
        int structureType = molSearchInfo.getStructureType();
        boolean targetStdrNeeded = molSearchInfo.getStandardizationInfo()
                                                .isTargetStandardizationNeeded();
        Molecule targetMol = null;
        try {
            // When the target will be standardized it is always read with MolHandler, whatever the
            // structure type.
            if (targetStdrNeeded) {
                targetMol = new MolHandler(target).getMolecule();
            } else if (isDuplicateSearch(searchOptions)) {
                if (structureType == 3) {
                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer("About to read markush data of " +
                                     target.length + " bytes length...");
                    }
                    // In a duplicate search a type 3 target is read as its Markush structure.
                    targetMol = markushHandlerCache.parseWithCompatibleHandler(target).getMarkush();
                } else {
                    targetMol = new MolHandler(target).getMolecule();
                }
            } else {
                if (structureType == 3) {
                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer("About to read markush data of " +
                                     target.length + " bytes length...");
                    }
                    // In other searches a type 3 target is read as its supergraph.
                    targetMol = markushHandlerCache.parseWithCompatibleHandler(target).getSupergraph();
                } else {
                    // Any other target is read as CXSMILES into an RgMolecule. The bytes are
                    // decoded with the platform default charset.
                    targetMol = new RgMolecule();
                    CxsmilesImport cxsmi = new CxsmilesImport();
                    cxsmi.readMol(new String(target), targetMol);
                }
            }
            return targetMol;
        } catch (MolFormatException ex) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Offending structure: '"
                        + (target == null ? null : new String(target)) + "'", ex);
            }
            throw ex;
        } catch (IllegalArgumentException ex) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Offending structure: '"
                        + (target == null ? null : new String(target)) + "'", ex);
            }
            throw ex;
        }
    }

    private beldetia.sss.search.MolSearch createMolSearch(int targetType, Molecule mol,
                                                Standardizer standardizer,
                                                MolSearchOptionsAdapter molSearchOptions,
                                                boolean absStereo,
                                                TautomerSearchParams tautomerGenInfo)
                                                throws Exception {
        boolean isDuplicateSearch = isDuplicateSearch(molSearchOptions);
        // An empty query, as queryToMol returns for blank input, counts as non-Markush without
        // calling Supergraph.
        boolean isMarkushQuery = (mol.getAtomCount() == 0) ? false : Supergraph.isMarkushMolecule(mol);
        // A Markush query in a duplicate search is aromatized with MarkushAromata instead of being
        // standardized. The standardizer is then not used on the query at all.
        if (isMarkushQuery &&  isDuplicateSearch){
            if (logger.isLoggable(Level.FINER)){
                logger.finer("markush aromatization");       
            }
            MarkushAromata ma = new MarkushAromata();            
            ma.aromatize(mol);
        }
        else if (standardizer != null) {
            // The third standardize argument is true only for duplicate searches; the target side
            // in search always passes true.
            boolean removeHydrogenesOrWhat = isDuplicateSearch;
            TableInfo.standardize(mol, standardizer, removeHydrogenesOrWhat);
        }

        // Only duplicate searches replace the query with its generic tautomer. This mirrors the
        // target side in search.
        if (isDuplicateSearch && tautomerGenInfo.isCalcQueryGenericTautomer()) {
            mol = calcGenericTautomer(mol, tautomerGenInfo.isProtectTautomerChirality(),
                                      tautomerGenInfo.isSwitchOffAllTautomerProtectionTdf());
        }
        if (logger.isLoggable(Level.FINEST)) {
            // Uses the current static counter without incrementing it, so the file name matches
            // the latest dump from calcGenericTautomer.
            printMol(counter, "inq", mol);
        }

        boolean markushTarget = (targetType == 3);
        if (markushTarget) {
            // Markush matching is switched on only for type 3 targets, and only before the stereo
            // model is chosen.
            molSearchOptions.setMarkushEnabled(true);
        }
        setStereoModel(molSearchOptions, targetType);

        beldetia.sss.search.MolSearch msearch = new beldetia.sss.search.MolSearch();
        // The single absolute-stereo flag from the request is applied to both query and target.
        molSearchOptions.setQueryAbsoluteStereo(absStereo);
        molSearchOptions.setTargetAbsoluteStereo(absStereo);
        msearch.setSearchOptions(molSearchOptions);
        msearch.setQuery(mol);
        return msearch;
    }

    /**
     * Changes only a default stereo model; an explicit model from the options is kept. The checks
     * run in order, so a type 4 substructure search gets GLOBAL, not LOCAL, because the search
     * type is checked before type 4.
     */
    private void setStereoModel(MolSearchOptions searchOptions, int targetType) {
        int model = searchOptions.getStereoModel();
        int searchType = searchOptions.getSearchType();

        if (model == SearchOptions.STEREO_MODEL_DEFAULT) {
            if (targetType == 3) {
                searchOptions.setStereoModel(SearchOptions.STEREO_MODEL_LOCAL);
            } else if (searchType == SearchOptions.SUBSTRUCTURE ||
                       searchType == SearchOptions.SUPERSTRUCTURE) {
                searchOptions.setStereoModel(SearchOptions.STEREO_MODEL_GLOBAL);
            } else if (targetType == 4) {
                searchOptions.setStereoModel(SearchOptions.STEREO_MODEL_LOCAL);
            } else {
                searchOptions.setStereoModel(SearchOptions.STEREO_MODEL_COMPREHENSIVE);
            }
        }
    }

    /**
     * Reads the first character of the queryType option. D or d keeps the default rule, L or l
     * forces false, R or r forces true, and anything else is rejected. The default rule gives
     * false for duplicate, similarity and superstructure searches and for tautomer search, and
     * true otherwise. For example, "r" in a duplicate search returns true instead of the default
     * false. queryToMol passes the result to MolHandler.
     */
    public static boolean getQueryType(MolSearchOptionsAdapter searchOptions) throws IllegalOptionException {
        int queryTypeOption = 0;
        if (searchOptions != null && searchOptions.getQueryType() != null) {
            Character carr = searchOptions.getQueryType().charAt(0);
            if (carr != null) {
                switch (carr) {
                    case 'd':
                    case 'D':
                        queryTypeOption = 0;
                        break;
                    case 'l':
                    case 'L':
                        queryTypeOption = 1;
                        break;
                    case 'r':
                    case 'R':
                        queryTypeOption = 2;
                        break;
                    default:
                        throw new IllegalOptionException(searchOptions.getQueryType() + " for queryType");
                }
            }
        }

        // With no queryType option, queryTypeOption stays 0 and the default rule below applies.
        boolean queryType = true;
        if (queryTypeOption == 0) {
            queryType = (searchOptions.getSearchType() == SearchOptions.DUPLICATE ||
                         searchOptions.getSearchType() == SearchOptions.SIMILARITY ||
                         searchOptions.getSearchType() == SearchOptions.SUPERSTRUCTURE ||
                         searchOptions.getTautomerSearch() == SearchOptions.TAUTOMER_SEARCH_ON) ? false : true;
        } else if (queryTypeOption == 1) {
            queryType = false;
        } else if (queryTypeOption == 2) {
            queryType = true;
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("queryType=" + queryType);
        }
        return queryType;
    }

    // Invoked by match methods
    private int search(int structureType, beldetia.sss.search.MolSearch molSearch,
                       boolean isMatchCount,
                       Molecule target, Standardizer standardizer,
                       TautomerSearchParams tautomerGenInfo) throws Exception {
        // Prepares the target the same way createMolSearch prepared the query, then runs the
        // search in count or boolean mode.
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("isMatching: target=" + target +
                         ", calcTargetGenericTautomer=" +
                         tautomerGenInfo.isCalcTargetGenericTautomer() +
                         ", protectTautomerChirality=" +
                         tautomerGenInfo.isProtectTautomerChirality());
        }
        if (standardizer != null) {
            // Target standardization always passes true as the third argument, unlike the query
            // side, which depends on the search type.
            TableInfo.standardize(target, standardizer, true);
        }
        if (isDuplicateSearch(molSearch.getSearchOptions()) &&
            tautomerGenInfo.isCalcTargetGenericTautomer()) {
            // Markush property of the original target is recorded before
            // generic tautomerization
            molSearch.setOrigTargetMayBeMarkush(ExpansionUtil.isMarkushMolecule(target));
            target = calcGenericTautomer(target,
                                         tautomerGenInfo.isProtectTautomerChirality(),
                                         tautomerGenInfo.isSwitchOffAllTautomerProtectionTdf());
            // The comparator is added to the options this search already holds, and the options
            // are set again so the search uses them.
            MolSearchOptions mso = molSearch.getSearchOptions();
            mso.addUserComparator(new DataSgroupComparator(2, "BEC"));
            molSearch.setSearchOptions(mso);
        }

        // The target is set only after standardization and tautomer generation, so the search sees
        // the final form.
        molSearch.setTarget(target);

        try {
            // Count mode returns the library's match count; boolean mode collapses the result to 1
            // or 0.
            if (isMatchCount) {
                int matchCount = calcMatchCount(molSearch);
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("returning matchCount=" + matchCount);
                }
                return matchCount;
            } else {
                if (molSearch.isMatching()) {
                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer("returning isMatching=1");
                    }
                    return 1;
                }
            }
        } catch (SearchException ex) {
            throw ex;
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("returning matchCount=0");
        }
        return 0;
    }

    /**
     * Rejects a pair only for type 3 targets in non-duplicate searches with screen parameters
     * present; every other case passes.
     */
    private boolean screen(int structureType, ScreenParams screenInfo, Molecule queryMolecule,
                           Molecule targetMolecule,
                           MolSearchOptions searchOptions
                           ) throws Exception {
        if (screenInfo == null || searchOptions.getSearchType() == SearchOptions.DUPLICATE) {
            return true;
        }

        byte[] targetFp = screenInfo.getTargetFp();
        MdMetaData mdmeta = screenInfo.getMdScreenInfo().getMdmeta();
        String mdScreenConfig = screenInfo.getMdScreenInfo().getScreenConfiguration();
        if (structureType == 3) {
            // Both descriptors are created from the same metadata type, settings and screen
            // configuration. This lets the query descriptor judge the target descriptor.
            MarkushDescriptor queryDesc = (MarkushDescriptor) InteropMiscellanious.createMd(mdmeta.type, mdmeta.settings,
                                                                                         mdScreenConfig);
            MarkushScreenOptions screenOptions = new DefaultMarkushScreenOptions(searchOptions);
            // The query descriptor is generated from the query molecule with Markush screen
            // options built from the search options.
            queryDesc.generateQueryDescriptor(queryMolecule, screenOptions);
            MarkushDescriptor targetDesc = (MarkushDescriptor) InteropMiscellanious.createMd(mdmeta.type, mdmeta.settings,
                                                                                          mdScreenConfig);
            // The target descriptor is loaded from the stored fingerprint bytes, not computed from
            // the target molecule.
            targetDesc.fromData(targetFp);
            return queryDesc.acceptTarget(targetDesc);
        }
        return true;
    }

    /**
     * Seeded from the clock; it only supplies file-name numbers for the two-argument printMol.
     */
    private static Random random = new Random(System.currentTimeMillis());
    public static void printMol(String name, Molecule mol) {
        printMol(random.nextInt(), name, mol);
    }

    /**
     * Writes the molecule in mrv format to name_count.mrv in the working directory. For example,
     * name "inq" and count 3 give "inq_3.mrv". Any failure, including an export error, is rethrown
     * unchecked.
     */
    public static void printMol(int count, String name, Molecule mol) {
        String format = "mrv";
        String fileName = name+"_"+count + "." + format;
        logger.finest("Writing " + fileName);
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(fileName));
            try {
                String s = MolExporter.exportToFormat(mol, format);
                writer.write(s);
            } finally {
                writer.close();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Shared by all instances. It is incremented only in calcGenericTautomer at FINEST level, so
     * an "in" dump and its "out" dump share a number.
     */
    private static int counter = 0;

    /**
     * A new plugin is built and configured on every call. It returns the first structure the
     * plugin produces, with generic-tautomer mode on.
     */
    private Molecule calcGenericTautomer(Molecule mol, boolean protectTautomerChirality,
                                         boolean switchOffAllTautomerProtectionTdf
                                         )
                                         throws DatabaseSearchException {
        if (logger.isLoggable(Level.FINEST)) {
            counter++;
            printMol(counter, "in", mol);
        }
        Molecule genericTautomer = null;
        TautomerizationPlugin tautomerizationPlugin = null;
        if (tautomerizationPlugin == null) {
            tautomerizationPlugin = new TautomerizationPlugin();
            tautomerizationPlugin.setLicenseEnvironment("LicenseEnvironmentForFreeIsomersInternalUsage");
            tautomerizationPlugin.setTakeGenericTautomer(true);
            // The TDF switch turns off every protection. Otherwise only tetrahedral stereo
            // protection follows the chirality flag.
            if (switchOffAllTautomerProtectionTdf) {
                TautomerUtil.switchOffAllProtects(tautomerizationPlugin);
            } else {
                tautomerizationPlugin.setProtectAllTetrahedralStereoCenters(protectTautomerChirality);
            }
        }
        try {
            tautomerizationPlugin.setMolecule(mol);
            tautomerizationPlugin.run();
            genericTautomer = tautomerizationPlugin.getStructure(0);
        } catch (PluginException e) {
            e.printStackTrace();
            // Plugin failures are rethrown as DatabaseSearchException, which search and matchCount
            // pass on to the RMI error handler.
            throw new DatabaseSearchException(e);
        }
        if (logger.isLoggable(Level.FINEST)) {
            printMol(counter, "out", genericTautomer);
        }
        return genericTautomer;
    }

    // Invoked by search method
    private int calcMatchCount(beldetia.sss.search.MolSearch msearch) throws Exception {
        // Reached only in count mode, from search.
        int res = msearch.getMatchCount();
        return res;
    }

    private boolean isDuplicateSearch(SearchOptions searchOptions) {
        return searchOptions.getSearchType() == SearchOptions.DUPLICATE;
    }

    /**
     * A null query, a single space, or the text "null" yields an empty Molecule with no atoms. Any
     * other input is parsed with the query-type flag from getQueryType.
     */
    private Molecule queryToMol(byte[] query, MolSearchOptionsAdapter searchOptions) throws MolFormatException, IllegalOptionException {
        String queryString = query == null ? null : new String(query);
        if (queryString == null || queryString.equals(" ") || queryString.equals("null")) {
            return new Molecule();
        }
        boolean queryType = getQueryType(searchOptions);
        return new MolHandler(query, queryType).getMolecule();
    }
    
    /**
     * Runs one search against a structure file read from the user's home directory and prints the
     * boolean result. Any throwable prints its stack trace and exits with status 1.
     */
    public static void main(String[] args) throws RemoteException {
        String targetFileName = System.getProperty("user.home") + File.separator + "t.mol";
        try {
            String query = "c1cncn1";
            String target = readTarget(targetFileName);
            MolSearchImpl mi = new MolSearchImpl();
            System.out.println(mi.search(new MolSearchParams(3, query.getBytes(),
                                        target.getBytes(), 2, "t:s", true,
                                        new SearchStandardizationParams(null, true, true),
                                        new TautomerSearchParams(false, false, false, false),
                                        null))
            );
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            System.exit(1);
        }

    }

    /**
     * Reads the whole file in 4096-character chunks using the platform default charset, and closes
     * the reader in finally even when a read fails.
     */
    private static String readTarget(String fileName) throws IOException {
        StringBuilder buffer = new StringBuilder();
        Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)));
        try {
            char[] cbuf = new char[4096];
            for (int count = reader.read(cbuf, 0, cbuf.length); count != -1; count = reader.read(cbuf, 0, cbuf.length)) {
                buffer.append(new String(cbuf, 0, count));
            }
            return buffer.toString();
        } finally {
            reader.close();
        }
    }


}
