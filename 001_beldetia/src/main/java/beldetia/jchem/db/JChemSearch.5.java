package beldetia.jchem.db;
import beldetia.common.util.FloatVector;
import beldetia.common.util.IntVector;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.license.Licensable;
import beldetia.marvin.plugin.PluginException;
import beldetia.reaction.Standardizer;
import beldetia.reaction.StandardizerException;
import beldetia.sss.SearchConstants;
import beldetia.sss.formula.FormulaSearch;
import beldetia.sss.screen.HashCode;
import beldetia.sss.search.DataSgroupComparator;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchOptions;
import beldetia.sss.search.SearchUtil;
import beldetia.sss.search.TautomerUtil;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.ErrorHandler;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayTool;
import beldetia.util.MolHandler;

import java.awt.Color;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JChemSearch extends ErrorHandler implements Serializable, SearchConstants, TableTypeConstants, Licensable {

    private static final Logger infoLogger = Logger.getLogger(JChemSearch.class.getName()+".stats");
    private static final Log log = LogFactory.getLog(JChemSearch.class);

    int fingerprintInInts[];
    int fpCount;
    boolean emptyQuery = true;
    boolean isMarkushQuery = false;
    boolean hashCodeScreeningForFull = false;
    int columnCountsAtScreenening[];
    int hits = 0;
    IntVector resultVector = null;
    FloatVector dissimVector = null;
    String queryCxsmarts = "";

    /**Connection to the database.*/
    private Connection con;
    private boolean tableInitialized = false, tableNameInitialized = false, queryInitialized = false;
    private FormulaSearch formulaSearch = null;
    private DatabaseProperties dbProp = null;
    private int queryMode;
    private boolean queryModeBoolean;
    private final JChemSearchOptions searchOptions = new JChemSearchOptions(2);
    private boolean cartridgeMode = false;
    private String cartridgeIndexedTable;
    private String cartridgeIndexedColumn;
    private int hash;
    private final HashCode hc = new HashCode();
    private String prevTableName = null;

    /**Validity timestamp of the structure table, read when checking whether the table settings are still valid.*/
    private String timeStamp = null;
    private int threadsCount;
    {
        // Number of searchers created by initThreads; it also sets how many query clones are made.
        threadsCount = 16;
    }

    private ABASThread thread[];
    MolSearch molSearch[];
    private Standardizer[] standardizer;

    private boolean isEnumeratedSearch;
    private long regCode;
    private boolean noScreenReturnAll;
    private boolean absStereoMode;
    private String queryStructure;
    private Molecule queryMolecule;
    private Molecule queryMol;
    private Molecule originalQuery;
    private String structureTable;
    private int tableType;
    private boolean tautomerDuplicateSearch;
    private boolean tautomerDupSearchUsesOrigQuery;
    private boolean tautomerDuplicateSearchTable;
    private boolean genericTautomerProtectsChirality;
    private boolean switchOffAllProtectionsForTDF;
    private boolean markushTable;
    private int[] filterIDList;
    private int[] filterIDNotList;
    private boolean filterIDListSorted;
    private boolean filterIDNotListSorted;
    private boolean infoToStdError;
    private ConnectionHandler connectionHandler;
    private boolean standardizationDisabled;
    /** Generic tautomer of the query calculated in advance; used once if set. */
    Molecule preCalculatedGenericTautomer;
    byte[] smiles;
    private String licenseEnvironment;

    /**
     * Gets the hits as molecules.
     *
     * @param idList
     * @param options
     * @param optionalDataFields
     * @param dataFieldValues
     * @return
     * @throws SQLException
     * @throws IOException
     * @throws SearchException
     * @throws SupergraphException
     * @throws PropertyNotSetException
     * @throws DatabaseSearchException
     */

    public Molecule[] getHitsAsMolecules(int[] idList, HitColoringAndAlignmentOptions options, ArrayList optionalDataFields, ArrayList dataFieldValues) throws SQLException, IOException, SearchException, SupergraphException, PropertyNotSetException, DatabaseSearchException {
        List<Molecule> molecules = new ArrayList<Molecule>();
        List<byte[]> sources = new ArrayList<byte[]>();
        HitDisplayTool colorUtil = getHitsAsHitDisplayTool(idList, options, optionalDataFields, dataFieldValues, molecules, sources);
        List<Molecule> hitsTmp = new ArrayList<Molecule>();
        {
            // One entry per id is kept, with null for a missing row or when no hit is found, so
            // positions match idList. Only the first hit of each molecule is returned.
            int n = molecules.size();
            for (int x = 0; x < n; x++) {
                if (molecules.get(x) == null) {
                    hitsTmp.add(null);
                } else {
                    colorUtil.setMoleculeMarkushSourceTarget(molecules.get(x), sources.get(x));
                    Molecule currentHits[] = colorUtil.getHits(-1);
                    hitsTmp.add(currentHits.length==0 ? null : currentHits[0]);
                }
            }
        }
        return hitsTmp.toArray(new Molecule[0]);
    }

    /**
     * Fetches the hit molecules into the given lists and returns the tool for displaying them.
     *
     * @param idList
     * @param options
     * @param optionalDataFields
     * @param dataFieldValues
     * @param molecules
     * @param sources
     * @return
     * @throws SQLException
     * @throws IOException
     * @throws SearchException
     * @throws SupergraphException
     * @throws PropertyNotSetException
     * @throws DatabaseSearchException
     */

    public HitDisplayTool getHitsAsHitDisplayTool(int[] idList, HitColoringAndAlignmentOptions options, ArrayList optionalDataFields, ArrayList dataFieldValues, List<Molecule> molecules, List<byte[]> sources) throws SQLException, IOException, SearchException, SupergraphException, PropertyNotSetException, DatabaseSearchException {
        int searchType = searchOptions.getSearchType();
        // Descriptor similarity means search type 3 with a descriptor name. It turns off coloring
        // and alignment in the caller's options object.
        boolean descriptorSimilarity = searchType == 3 && searchOptions.getDescriptorName() != null;
        // similarity search with descriptor:
        if (descriptorSimilarity) {
            // disable coloring:
            options.coloring = false;
            options.alignmentMode = 0;
            HitDisplayTool result = getDummyHitDisplayToolForTargets(
                getDescriptorHits(idList, options, optionalDataFields, dataFieldValues),
                molecules, sources);
            return result;
        }
        // Without options, when non-hits are returned, or for an empty query, the plain molecules
        // are returned with no coloring.
        if (options == null || searchOptions.isReturnsNonHits() || emptyQuery) {
            HitDisplayTool result = getDummyHitDisplayToolForTargets(fetchHitsAsMolecules(idList, optionalDataFields, dataFieldValues, null, false), molecules, sources);
            return result;
        }
        {
            int idListLength = idList.length;
            boolean isMarkush[] = new boolean[idListLength];
            byte sourcesArray[][] = fetchSources(idList, optionalDataFields, dataFieldValues, isMarkush, true);

            MolSearchOptions msOptions = new MolSearchOptions(2);
            searchOptions.clonecopy(msOptions);
            if (markushTable) {
                msOptions.setMarkushEnabled(true);
            }
            HitDisplayTool colorUtil = new HitDisplayTool(options, msOptions, standardizer[0], originalQuery);

            for (int x = 0; x < idListLength; x++) {
                if (sourcesArray[x] == null) {
                    molecules.add(null);
                    sources.add(null);
                    continue;
                }
                Molecule dbMol = getMolecule(sourcesArray[x], isMarkush[x]);
                addSimilarityValuesAsProperties(dbMol, idList[x]);
                molecules.add(dbMol);
                // A source is kept only for Markush rows; for other rows the entry is null, so
                // both lists stay the same length.
                sources.add(isMarkush[x] ? sourcesArray[x] : null);
            }
            return colorUtil;
        }
    }

    private HitDisplayTool getDummyHitDisplayToolForTargets(Molecule hits[], List<Molecule> molecules, List<byte[]> sources) {
        HitColoringAndAlignmentOptions options = new HitColoringAndAlignmentOptions();
        options.coloring = false;
        options.alignmentMode = 0;
        HitDisplayTool result = new HitDisplayTool(options, new MolSearchOptions(2), null, null);
        // Every source entry is null, so the display tool gets no Markush source for any target.
        for (int i = 0; i < hits.length; i++) {
            Molecule h = hits[i];
            molecules.add(h);
            sources.add(null);
        }
        return result;
    }

    private void addSimilarityValuesAsProperties(Molecule dbMol, int id) {
        if (searchOptions.getSearchType()==3) {
            // Only ids found in the result vector get a dissimilarity property. resultVector and
            // dissimVector share their indexes.
            int resultVIndex = resultVector.indexOf(id);
            if (resultVIndex == -1) {
                return;
            }
            float dissim = dissimVector.elementAt(resultVIndex);
            dbMol.setProperty("dissimilarity", Float.toString(dissim));
        }
    }

    private Molecule[] getDescriptorHits(int hitIndexes[], HitColoringAndAlignmentOptions options, ArrayList optionalDataFields, ArrayList dataFieldValues) throws SQLException, MolFormatException {
        Molecule molecules[] = fetchHitsAsMolecules(hitIndexes, optionalDataFields, dataFieldValues, null, false);
        // add descriptor hit coloring:
        if (options != null && options.coloring) {
            MDTableHandler mdth = new MDTableHandler(connectionHandler, structureTable);
            MolecularDescriptor descriptor = mdth.createMD(searchOptions.getDescriptorName());
            MolecularDescriptor queryDesc = mdth.createMD(searchOptions.getDescriptorName());
            if (searchOptions.getDescriptorConfig() != null) {
                queryDesc.setScreeningConfiguration(searchOptions.getDescriptorConfig());
            }
            // handle set skin rgb coloring:
            Color atomSetColors[] = descriptor.getAtomSetColors();
            for (int i = 0; i < molecules.length; i++) {
                Molecule mol = molecules[i];
                MDocument doc = new MDocument(mol);
                if (atomSetColors != null) {
                    // The color table is read for set indexes 0 to 63, so it must have at least 64
                    // entries.
                    for (int x = 0; x < 64; x++) {
                        Color color = atomSetColors[x];
                        if (color != null) {
                            doc.setAtomSetRGB(x, color.getRGB());
                        }
                    }
                }
                int setIndexes[] = descriptor.getAtomSetIndexes(mol);
                if (setIndexes != null) {
                    // Set indexes follow atom order: entry x applies to atom x.
                    for (int x = 0; x < setIndexes.length; x++) {
                        int index = setIndexes[x];
                        mol.getAtom(x).setSetSeq(index);
                    }
                }
            }
        }
        return molecules;
    }

    private Molecule[] fetchHitsAsMolecules(int[] idList, ArrayList optionalDataFields, ArrayList dataFieldValues, boolean[] isMarkush, boolean getSupergraph) throws SQLException, MolFormatException {
        byte sources[][] = fetchSources(idList, optionalDataFields, dataFieldValues, isMarkush, getSupergraph);

        int count = sources.length;
        Molecule mols[] = new Molecule[count];
        for (int x = 0; x < count; x++) {
            byte[] source = sources[x];
            if (source != null) {
                mols[x] = getMolecule(source, isMarkush != null ? isMarkush[x]:false);
            }
        }
        return mols;
    }

    /**
     * Returns one entry per id, in idList order, and leaves null where no row has that cd_id. The
     * row's data field values go to dataFieldValues in the same order, with null for a missing
     * row, so their positions match idList.
     */
    private byte[][] fetchSources(int[] idList, ArrayList optionalDataFields, ArrayList dataFieldValues, boolean[] isMarkush, boolean getSupergraph) throws SQLException {
        int dataFieldCount = optionalDataFields == null ? 0 : optionalDataFields.size();
        StringBuilder sql = new StringBuilder("SELECT ");
        if (cartridgeMode) {
            sql.append(cartridgeIndexedTable).append(".").append(cartridgeIndexedColumn);
        } else {
            sql.append(structureTable).append(".cd_structure");
        }
        if (markushTable) {
            sql.append(",").append(structureTable).append(".cd_flags").
                    append(", ").append(structureTable).append(".cd_markush");
        }
        if (!cartridgeMode) {
            for (int x = 0; x < dataFieldCount; x++) {
                sql.append(",");
                sql.append(optionalDataFields.get(x));
            }
        }
        sql.append(" from ");
        sql.append(structureTable);

        if (cartridgeMode) {
            sql.append(",");
            sql.append(cartridgeIndexedTable);
        }

        sql.append(" WHERE ").append(structureTable).append(".cd_id = ?");

        if (cartridgeMode) {
            sql.append(" AND ").append(cartridgeIndexedTable).append(".ROWID = ").append(structureTable).append(".RID");
        }
        PreparedStatement pstmt = con.prepareStatement(sql.toString());
        byte[] source = null;
        int count = idList.length;
        byte[][] result = new byte[count][];

        try {
            ResultSet rs;
            for (int x = 0; x < count; x++) {
                int id = idList[x];
                pstmt.setInt(1, id);
                rs = pstmt.executeQuery();
                try {
                    if (rs.next()) {
                        source = DatabaseTools.readBytes(rs, 1);
                        if (markushTable) {
                            String flags = rs.getString(2);
                            // A 'm' in cd_flags marks a Markush row. With getSupergraph set, the
                            // structure read from column 1 is replaced by the cd_markush column.
                            if (flags != null && flags.indexOf('m') != -1) {
                                if (isMarkush != null) {
                                    isMarkush[x] = true;
                                }
                                if (getSupergraph) {
                                    source = DatabaseTools.readBytes(rs, 3);
                                }
                            }
                        }
                        // Column layout of a row is: structure first, then flags and the Markush
                        // column only for Markush tables, then the optional data fields. So the
                        // data fields start at column 4 on Markush tables and at column 2
                        // otherwise.
                        int offset = markushTable ? 4 : 2;
                        Object resultsToReturn[] = new Object[dataFieldCount];
                        for (int y = 0; y < dataFieldCount; y++) {
                            resultsToReturn[y] = rs.getObject(offset + y);
                        }
                        if (dataFieldValues != null) {
                            dataFieldValues.add(resultsToReturn);
                        }
                        result[x] = source;
                    } else {
                        result[x] = null;
                        if (dataFieldValues != null) {
                            dataFieldValues.add(null);
                        }
                    }
                } finally {
                    rs.close();
                }
            }
        } finally {
            pstmt.close();
        }

        return result;
    }

    public void setRegCode(long code) {
        regCode = code;
    }

    private void readQuery() throws MolFormatException {
        int searchType = searchOptions.getSearchType();
        // Mode 0 picks the query flag from the search: it is off for search types 3, 5 and 6 or
        // tautomer search 1, and on otherwise. Modes 1 and 2 force it off or on, and any other
        // value keeps the previous setting.
        if (queryMode == 0) {
            if (searchType == 5 || searchType == 3
                    || searchType == 6 || searchOptions.getTautomerSearch() == 1) {
                queryModeBoolean = false;
            } else {
                queryModeBoolean = true;
            }
        } else if (queryMode == 1) {
            queryModeBoolean = false;
        } else if (queryMode == 2) {
            queryModeBoolean = true;
        }

        // A given molecule takes precedence over the query string. It is cloned so that
        // standardization never changes the caller's molecule. With neither set, the query is an
        // empty molecule and emptyQuery becomes true.
        if (queryMolecule != null) {
            queryMol = (Molecule) queryMolecule.clone();
        } else if (queryStructure != null) {
            MolHandler mh = new MolHandler();
            mh.setQueryMode(queryModeBoolean);
            mh.setMolecule(queryStructure);
            queryMol = mh.getMolecule();
        } else {
            queryMol = new Molecule();
        }
        emptyQuery = queryMol.getAtomCount() == 0;

        // This copy is taken before standardization and tautomer conversion, and it is the query
        // that hit display colors against.
        originalQuery = (Molecule) queryMol.clone();

        // The CXSMARTS text is built only when it will be logged; otherwise it is null. Export
        // failures only change the text shown and never stop the search.
        if (infoToStdError || infoLogger.isLoggable(Level.FINE)) {
            try {
                if (!emptyQuery) {
                    queryCxsmarts = MolExporter.exportToFormat(queryMol, "cxsmarts");
                } else {
                    queryCxsmarts = "<Empty query>";
                }
            } catch (Exception e) {
                queryCxsmarts = "<Cannot display query in CXSMARTS format>";
            }
        } else {
            queryCxsmarts = null;
        }
    }

    private void initQuery() throws DatabaseSearchException {
        // The query is prepared once; later calls return until queryInitialized is reset.
        if (queryInitialized) {
            return;
        }
        queryMol.setPropertyObject("AROMATIZATION_METHOD", null);
        isMarkushQuery = emptyQuery ? false : Supergraph.isMarkushMolecule(queryMol);
        hashCodeScreeningForFull = false;
        int searchType = searchOptions.getSearchType();
        hashCodeScreeningForFull = tableType != 3 && !tautomerDuplicateSearchTable && searchType == 4 && hashCodeApplicable(queryMol);
        if (!emptyQuery) {
            // Undefined R-atom matching groups are rejected on table type 3 before any
            // standardization is done.
            if (searchOptions.isUndefinedRAtomMatchingGroup() && tableType == 3 && SearchUtil.hasUndefinedRAtom(queryMol)) {
                throw new IllegalArgumentException("Undefined R-atom matching group is not supported for Markush tables. "
                        + "Please choose any atom option for undefined R-atom matching.");
            }
            if (!standardizationDisabled && !isEnumeratedSearch && searchOptions.getDescriptorName() == null) {
                // A Markush query for search type 5 is only aromatized and never standardized.
                if (isMarkushQuery && searchType == 5) {
                    MarkushAromata ma = new MarkushAromata();
                    ma.aromatize(queryMol);
                } else {
                    // For table type 4, searches other than type 5 standardize the query with the
                    // target group, so it is processed the same way as the stored structures.
                    if (tableType == 4 && searchType != 5) {
                        standardizer[0].setActiveGroup("target");
                    } else {
                        standardizer[0].setActiveGroup("query");
                        // explicit hydrogens of the query are kept
                        try {
                            standardizer[0].addInactiveTasks("removeexplicith");
                        } catch (StandardizerException e) {
                            throw new DatabaseSearchException(e);
                        }
                    }
                    try {
                        standardizer[0].standardize(queryMol);
                    } catch (SearchException e) {
                        if (log.isErrorEnabled()) {
                            log.error(e);
                        }
                        // A standardizer failure is logged and rethrown unchecked, so it does not
                        // appear among the declared exceptions.
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        // The generic tautomer replaces the query before the searchers and the fingerprint see it.
        // When the original query is kept, only the hash code uses the tautomer.
        if (tautomerDuplicateSearch && !tautomerDupSearchUsesOrigQuery) {
            queryMol = getGenericTautomerOfQuery();
        }

        // The first searcher gets queryMol itself and every other searcher gets its own clone, so
        // no two searchers share one query molecule.
        if (searchType != 1 && !noScreenReturnAll) {
            molSearch[0].setQuery(queryMol);
            for (int x = 1; x < threadsCount; x++) {
                molSearch[x].setQuery((Molecule) queryMol.clone());
            }
        }

        if (!tautomerDuplicateSearch) {
            getFingerprint(queryMol);
        }
        if (searchType == 5 || hashCodeScreeningForFull) {
            // The hash is built from the fingerprint only when a fingerprint was computed, that
            // is, outside tautomer duplicate search.
            if (!tautomerDuplicateSearch && TableInfo.isFPusedinHashCode(tableType)) {
                hash = getHashCode(queryMol, fingerprintInInts);
            } else {
                Molecule molToScreen = queryMol;
                // Homologies are deconverted on a copy, so queryMol, already set on the searchers,
                // is left unchanged.
                if (tableType == 3) {
                    molToScreen = molToScreen.cloneMolecule();
                    HomologyConversionUtil.deconvertHomologies(molToScreen, true);
                }
                if (tautomerDupSearchUsesOrigQuery) {
                    hash = hc.getHashCode(calcGenericTautomer(molToScreen));
                } else {
                    hash = hc.getHashCode(molToScreen);
                }
            }
        }

        if (searchType == 5) {
            smiles = getSmiles(queryMol);
        }
        queryInitialized = true;
    }

    /**
     * Returns the generic tautomer of the query, using the precalculated one if available.
     * @return
     */
    private Molecule getGenericTautomerOfQuery() throws DatabaseSearchException {
        // The precalculated tautomer is used once and then cleared, so the next call computes a
        // fresh one from queryMol.
        if (preCalculatedGenericTautomer != null) {
            Molecule tautomer = preCalculatedGenericTautomer;
            preCalculatedGenericTautomer = null;
            if (searchOptions.getIsotopeMatching()==2) {
                TautomerUtil.removeIsotopeInfoFromGenericTautomer(tautomer);
            }
            return tautomer;
        } else {
            return calcGenericTautomer(queryMol);
        }
    }

    private Molecule calcGenericTautomer(Molecule mol) throws DatabaseSearchException {
        Molecule ret = null;
        try {
            ret = TautomerUtil.createGenericTautomer(mol, genericTautomerProtectsChirality, switchOffAllProtectionsForTDF, searchOptions.getIsotopeMatching() == 2);
            return ret;
        } catch (PluginException e) {
            if (log.isErrorEnabled()) {
                log.error(e);
            }
            throw new DatabaseSearchException(e);
        }
    }

    private void initThreads() {
        // Searchers are created only on the first call; later calls keep the existing array and
        // its length. licenseEnvironment must be set by then.
        if (thread == null) {
            thread = new ABASThread[threadsCount];
            molSearch = new MolSearch[threadsCount];
            boolean implicitLicenseForMolSearch = licenseEnvironment.equals("InstantJChemLicenseEnvironment");
            for (int x = 0; x < threadsCount; x++) {
                molSearch[x] = new MolSearch();
                if (implicitLicenseForMolSearch) {
                    molSearch[x].setLicenseEnvironment("StructureSearchForInternalMolSearchLicenseEnvironment");
                }
            }
            // makes initSearchers() apply the options to the new searchers
            searchOptions.setDirty(true);
        }
    }

    private void initSearchers() {
        if (searchOptions.isDirty()) {
            // Every searcher receives this same options object. Tautomer search is always switched
            // off here, and absolute stereo applies to both query and target.
            MolSearchOptions mso = new MolSearchOptions(2);
            searchOptions.clonecopy(mso);
            mso.setVagueBondLevel(1);
            mso.setTautomerSearch(0);
            mso.setHitIncludesRNodes(true);
            mso.setQueryAbsoluteStereo(absStereoMode);
            mso.setTargetAbsoluteStereo(absStereoMode);
            mso.setMarkushEnabled(markushTable);
            if (tautomerDuplicateSearch && !tautomerDupSearchUsesOrigQuery) {
                mso.addUserComparator(new DataSgroupComparator(2, "BEC"));
            }
            for (int x = 0; x < molSearch.length; x++) {
                molSearch[x].setSearchOptions(mso);
            }
            searchOptions.setDirty(false);
        }
    }

    private void initTableName() throws SQLException {
        if (!tableNameInitialized) {
            structureTable = TableInfo.getTableNameWithSchema(con, structureTable);
            tableNameInitialized = true;
        }
    }

    /*
     * Reads the table validity timestamp and marks the table for
     * reinitialization if its settings are no longer valid.
     */
    private void checkIfTableSettingsAreStillValid() throws SQLException {
        timeStamp = TableInfo.getTableValidityTimestamp(dbProp, structureTable);
        if (tableSettingsInvalid() == true) {
            tableInitialized = false;
        }
        // The name is stored after the check, so tableSettingsInvalid can still compare against
        // the previous table.
        prevTableName = structureTable;
    }

    /**
     * The order matters: the searchers must exist before options reach them, the schema-qualified
     * table name is needed by initTable, and the enumerated search and searcher options depend on
     * the table settings.
     */
    void init() throws
            SQLException, DatabaseSearchException, MolFormatException, IOException, PropertyNotSetException {
        initThreads();
        initConnection();
        initTableName(); //for tables in schemas
        initTable();
        initEnumeratedSearch(); //call after initTable
        initSearchers(); //call after initTable
        checkAllowedOptions();
        initFilter();
        initFormulaSearch();
        initChemTermColumns();
        getRowReaderSQL();
        selectStereoModel();
        initImplHMatching();
        // Each filter list is sorted in place only once; the flags stop later init calls from
        // sorting again.
        if (filterIDList != null && !filterIDListSorted) {
            Arrays.sort(filterIDList);
            filterIDListSorted = true;
        }
        if (filterIDNotList != null && !filterIDNotListSorted) {
            Arrays.sort(filterIDNotList);
            filterIDNotListSorted = true;
        }
        initChemTermFilter();
        // At least one column is used at screening. For example, fpCount 16 gives 8, while fpCount
        // 1 gives 0 by integer division and is raised to 1.
        int v[] = {(fpCount / 2 > 0 ? fpCount / 2 : 1)};
        columnCountsAtScreenening = v;
    }

    private void selectStereoModel() {
        // The options object is taken from the first searcher and set on all of them. After
        // initSearchers every searcher holds that same object, so the stereo model reaches all of
        // them.
        SearchOptions searchOptionsToSet = molSearch[0].getSearchOptions();
        SearchUtil.selectStereoModel(searchOptions, searchOptionsToSet, tableType, tableType==3);
        for (int x = 0; x < molSearch.length; x++) {
            molSearch[x].setSearchOptions(searchOptionsToSet);
        }
    }

    private void initImplHMatching() {
        // Mode 0 becomes 2 for search type 5 on table type 4 and 1 everywhere else. Mode 3 becomes
        // 2 only in that same case, and every other mode is kept as it is.
        int mode = searchOptions.getImplicitHMatching();
        if (mode == 3) {
            if (tableType == 4 && searchOptions.getSearchType() == 5) {
                mode = 2;
            }
        } else if (mode == 0) {
            if (tableType == 4 && searchOptions.getSearchType() == 5) {
                mode = 2;
            } else {
                mode = 1;
            }
        }
        MolSearchOptions mso = molSearch[0].getSearchOptions();
        mso.setImplicitHMatching(mode);
        for (int x = 0; x < molSearch.length; x++) {
            molSearch[x].setSearchOptions(mso);
        }
    }

    private void initFormulaSearch() {
        // A formula search is built only for a nonzero type and a non-empty query; otherwise
        // formulaSearch keeps its earlier value.
        if (searchOptions.getFormulaSearchType() != 0 && searchOptions.getFormulaSearchQuery() != null && !searchOptions.getFormulaSearchQuery().equals("")) {
            formulaSearch = new FormulaSearch();
            formulaSearch.setQuery(searchOptions.getFormulaSearchQuery());
            formulaSearch.setSearchType(searchOptions.getFormulaSearchType());
        }
    }
}
