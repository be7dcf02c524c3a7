package beldetia.sss.search;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.options.HomologyTranslationOption;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Options of structure searching shared by the molecule searcher and the database search.
 * Each option can also be set by name with {@link #setOption(String, String)}, as the
 * command line switches and option strings name them (e.g. <code>t:s</code>,
 * <code>stereoSearchType:i</code>).
 */
public class SearchOptions implements SearchConstants, Serializable {

    /** Matching mode of charge, isotope and radical: as the query specifies. */
    public static final int MATCHING_DEFAULT = 0;
    /** Matching mode of charge, isotope and radical: exact. */
    public static final int MATCHING_EXACT = 1;
    /** Matching mode of charge, isotope and radical: ignored. */
    public static final int MATCHING_IGNORE = 2;

    /** Tautomer search off. */
    public static final int TAUTOMER_SEARCH_OFF = 0;
    /** Tautomer search on. */
    public static final int TAUTOMER_SEARCH_ON = 1;
    /** Tautomer search off, except duplicate search in a tautomer duplicate table. */
    public static final int TAUTOMER_SEARCH_DEFAULT = 2;

    /** Stereo search types. */
    public static final int STEREO_SPECIFIC = 0;
    public static final int STEREO_IGNORE = 1;
    public static final int STEREO_EXACT = 2;
    public static final int STEREO_DIASTEREOMER = 3;
    public static final int STEREO_ENANTIOMER = 4;

    /** Stereo models. */
    public static final int STEREO_MODEL_LOCAL = 0;
    public static final int STEREO_MODEL_GLOBAL = 1;
    public static final int STEREO_MODEL_COMPREHENSIVE = 2;
    public static final int STEREO_MODEL_DEFAULT = 3;

    /** Double bond stereo matching modes. */
    public static final int DBS_ALL = 0;
    public static final int DBS_MARKED = 1;
    public static final int DBS_NONE = 2;

    /** Implicit hydrogen matching modes. */
    public static final int IMPLICIT_H_MATCHING_DEFAULT = 0;
    public static final int IMPLICIT_H_MATCHING_ENABLED = 1;
    public static final int IMPLICIT_H_MATCHING_DISABLED = 2;
    public static final int IMPLICIT_H_MATCHING_IGNORE = 3;

    /** Vague bond levels. */
    public static final int VAGUE_BOND_OFF = 0;
    public static final int VAGUE_BOND_LEVEL_HALF = 1;
    public static final int VAGUE_BOND_LEVEL1 = 2;
    public static final int VAGUE_BOND_LEVEL2 = 3;
    public static final int VAGUE_BOND_LEVEL4 = 4;

    /** Hydrogen count query property interpretations. */
    public static final int HCOUNT_MATCHING_GTE = 0;
    public static final int HCOUNT_MATCHING_EQUAL = 1;
    public static final int HCOUNT_MATCHING_AUTO = 2;

    private int searchType;
    private boolean orderSensitive = false;
    private int tautomerSearch = TAUTOMER_SEARCH_DEFAULT;
    private boolean tdf = false;
    private boolean exactQueryAtomMatching = false;
    private boolean exactBondMatching = false;
    private int chargeMatching = MATCHING_DEFAULT;
    private int isotopeMatching = MATCHING_DEFAULT;
    private int radicalMatching = MATCHING_DEFAULT;
    private int valenceMatching = MATCHING_DEFAULT;
    private int vagueBondLevel = VAGUE_BOND_LEVEL_HALF;
    private boolean completeHG = true;
    private boolean checkSpHyb = false;
    private boolean ignoreMix = false;
    private boolean ignorePolymer = false;
    private boolean endGroupMatching = true;
    private boolean transformMonomer = true;
    private boolean phaseShift = true;
    private boolean copolymerMatching = false;
    private HomologyTranslationOption homologyNarrowTranslation = HomologyTranslationOption.NONE;
    private HomologyTranslationOption homologyBroadTranslation = HomologyTranslationOption.NONE;
    private int doubleBondStereoMatchingMode = DBS_MARKED;
    private int stereoSearchType = STEREO_SPECIFIC;
    private int stereoModel = STEREO_MODEL_DEFAULT;
    private boolean ignoreTetrahedralStereo = false;
    private boolean ignoreDoubleBondStereo = false;
    private boolean ignoreAlleneStereo = true;
    private boolean ignoreAxialStereo = true;
    private boolean ignoreSynAntiStereo = true;
    private boolean reactionUnpairedMapOnly = false;
    private int hCountMatching = HCOUNT_MATCHING_AUTO;
    private int implicitHMatching = IMPLICIT_H_MATCHING_DEFAULT;
    private boolean cssr = false;
    private boolean keepQueryOrder = false;
    private boolean markushEnabled = false;
    private int hitIndexType = 0;
    private int hitOrdering = 0;
    private boolean optimizeQueries = true;
    private boolean distinctFirstAtomMatching = false;
    private char attachedDataMatch = 'i';
    private String attachedDataMatchPrefixes = "";
    private long timeoutLimitMilliseconds = 120000;
    private long exhaustiveModeLimit = -1;
    private boolean queryAbsoluteStereo = true;
    private boolean targetAbsoluteStereo = true;
    private boolean subgraphSearch = false;
    private boolean undefinedRAtomMatchingGroup = false;
    private boolean hitIncludesRNodes = false;
    private boolean verbose = false;

    /**
     * Creates options of the given search type.
     *
     * @param searchType one of the search types in {@link SearchConstants}
     */
    public SearchOptions(int searchType) {
        setSearchType(searchType);
    }

    public int getSearchType() {
        return searchType;
    }

    public void setSearchType(int searchType) {
        if (searchType < 0 || searchType >= SEARCH_MODE_NAMES.length) {
            throw new IllegalArgumentException("Illegal search type: " + searchType);
        }
        this.searchType = searchType;
    }

    /**
     * Tells whether the search type matches whole structures (full, full fragment, duplicate,
     * exact) rather than parts of them.
     */
    public boolean isPerfectSearchType() {
        return searchType == FULL || searchType == FULL_FRAGMENT || searchType == DUPLICATE
                || searchType == EXACT;
    }

    public boolean isSuperstructureSearch() {
        return searchType == SUPERSTRUCTURE;
    }

    public boolean isOrderSensitive() {
        return orderSensitive;
    }

    public void setOrderSensitive(boolean orderSensitive) {
        this.orderSensitive = orderSensitive;
    }

    /**
     * Returns the tautomer search mode: {@link #TAUTOMER_SEARCH_OFF}, {@link #TAUTOMER_SEARCH_ON}
     * or {@link #TAUTOMER_SEARCH_DEFAULT}.
     */
    public int getTautomerSearch() {
        return tautomerSearch;
    }

    public void setTautomerSearch(int tautomerSearch) {
        this.tautomerSearch = tautomerSearch;
    }

    /**
     * Tells whether generic tautomers of query and target are compared (tautomer duplicate
     * filtering).
     */
    public boolean isTdf() {
        return tdf;
    }

    public boolean isTautomerDuplicateFiltering() {
        return tdf;
    }

    public void setTautomerDuplicateFiltering(boolean tdf) {
        this.tdf = tdf;
    }

    public boolean isExactQueryAtomMatching() {
        return exactQueryAtomMatching;
    }

    public void setExactQueryAtomMatching(boolean exactQueryAtomMatching) {
        this.exactQueryAtomMatching = exactQueryAtomMatching;
    }

    public boolean isExactBondMatching() {
        return exactBondMatching;
    }

    public void setExactBondMatching(boolean exactBondMatching) {
        this.exactBondMatching = exactBondMatching;
    }

    public int getChargeMatching() {
        return chargeMatching;
    }

    public void setChargeMatching(int chargeMatching) {
        this.chargeMatching = chargeMatching;
    }

    public int getIsotopeMatching() {
        return isotopeMatching;
    }

    public void setIsotopeMatching(int isotopeMatching) {
        this.isotopeMatching = isotopeMatching;
    }

    public int getRadicalMatching() {
        return radicalMatching;
    }

    public void setRadicalMatching(int radicalMatching) {
        this.radicalMatching = radicalMatching;
    }

    public int getValenceMatching() {
        return valenceMatching;
    }

    public void setValenceMatching(int valenceMatching) {
        this.valenceMatching = valenceMatching;
    }

    public int getVagueBondLevel() {
        return vagueBondLevel;
    }

    public void setVagueBondLevel(int vagueBondLevel) {
        this.vagueBondLevel = vagueBondLevel;
    }

    public boolean getCheckSpHyb() {
        return checkSpHyb;
    }

    public void setCheckSpHyb(boolean checkSpHyb) {
        this.checkSpHyb = checkSpHyb;
    }

    public HomologyTranslationOption getHomologyNarrowTranslation() {
        return homologyNarrowTranslation;
    }

    public void setHomologyNarrowTranslation(HomologyTranslationOption option) {
        this.homologyNarrowTranslation = option;
    }

    public HomologyTranslationOption getHomologyBroadTranslation() {
        return homologyBroadTranslation;
    }

    public void setHomologyBroadTranslation(HomologyTranslationOption option) {
        this.homologyBroadTranslation = option;
    }

    /**
     * Returns the double bond stereo matching mode: {@link #DBS_ALL}, {@link #DBS_MARKED} or
     * {@link #DBS_NONE}.
     */
    public int getDoubleBondStereoMatchingMode() {
        return doubleBondStereoMatchingMode;
    }

    public void setDoubleBondStereoMatchingMode(int mode) {
        this.doubleBondStereoMatchingMode = mode;
    }

    /**
     * Returns the stereo search type: {@link #STEREO_SPECIFIC}, {@link #STEREO_IGNORE},
     * {@link #STEREO_EXACT}, {@link #STEREO_DIASTEREOMER} or {@link #STEREO_ENANTIOMER}.
     */
    public int getStereoSearchType() {
        return stereoSearchType;
    }

    public void setStereoSearchType(int stereoSearchType) {
        this.stereoSearchType = stereoSearchType;
    }

    public int getStereoModel() {
        return stereoModel;
    }

    public void setStereoModel(int stereoModel) {
        this.stereoModel = stereoModel;
    }

    public boolean isIgnoreTetrahedralStereo() {
        return ignoreTetrahedralStereo;
    }

    public boolean isIgnoreDoubleBondStereo() {
        return ignoreDoubleBondStereo;
    }

    public int getHCountMatching() {
        return hCountMatching;
    }

    /**
     * Returns the implicit hydrogen matching mode: {@link #IMPLICIT_H_MATCHING_DEFAULT},
     * {@link #IMPLICIT_H_MATCHING_ENABLED}, {@link #IMPLICIT_H_MATCHING_DISABLED} or
     * {@link #IMPLICIT_H_MATCHING_IGNORE}.
     */
    public int getImplicitHMatching() {
        return implicitHMatching;
    }

    public void setImplicitHMatching(int implicitHMatching) {
        this.implicitHMatching = implicitHMatching;
    }

    public boolean isMarkushEnabled() {
        return markushEnabled;
    }

    public void setMarkushEnabled(boolean markushEnabled) {
        this.markushEnabled = markushEnabled;
    }

    /**
     * Returns 0 for hits on the original Markush structure, 1 for hits on its inner representation.
     */
    public int getHitIndexType() {
        return hitIndexType;
    }

    public boolean isOptimizeQueries() {
        return optimizeQueries;
    }

    public void setOptimizeQueries(boolean optimizeQueries) {
        this.optimizeQueries = optimizeQueries;
    }

    public boolean isDistinctFirstAtomMatching() {
        return distinctFirstAtomMatching;
    }

    public long getTimeoutLimitMilliseconds() {
        return timeoutLimitMilliseconds;
    }

    public boolean isQueryAbsoluteStereo() {
        return queryAbsoluteStereo;
    }

    public void setQueryAbsoluteStereo(boolean queryAbsoluteStereo) {
        this.queryAbsoluteStereo = queryAbsoluteStereo;
    }

    public boolean isTargetAbsoluteStereo() {
        return targetAbsoluteStereo;
    }

    public void setTargetAbsoluteStereo(boolean targetAbsoluteStereo) {
        this.targetAbsoluteStereo = targetAbsoluteStereo;
    }

    /**
     * Tells whether the query may match a part of a target atom's neighbourhood only
     * (subgraph rather than induced subgraph search).
     */
    public boolean isSubgraphSearch() {
        return subgraphSearch;
    }

    public void setSubgraphSearch(boolean subgraphSearch) {
        this.subgraphSearch = subgraphSearch;
    }

    public boolean isUndefinedRAtomMatchingGroup() {
        return undefinedRAtomMatchingGroup;
    }

    public void setUndefinedRAtomMatchingGroup(boolean b) {
        this.undefinedRAtomMatchingGroup = b;
    }

    public boolean isHitIncludesRNodes() {
        return hitIncludesRNodes;
    }

    public void setHitIncludesRNodes(boolean hitIncludesRNodes) {
        this.hitIncludesRNodes = hitIncludesRNodes;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * Sets options from a string of <code>name:value</code> pairs separated by white space,
     * e.g. <code>"t:s stereoSearchType:i"</code>.
     *
     * @throws IllegalArgumentException for an unknown option or value
     */
    public void setOptions(String options) {
        if (options == null) {
            return;
        }
        StringTokenizer st = new StringTokenizer(options);
        while (st.hasMoreTokens()) {
            String tok = st.nextToken();
            int ci = tok.indexOf(':');
            if (ci < 0) {
                ci = tok.indexOf('=');
            }
            if (ci < 0) {
                setOption(tok, "");
            } else {
                setOption(tok.substring(0, ci), tok.substring(ci + 1));
            }
        }
    }

    /**
     * Sets an option by name, as the command line switches <code>--name:value</code> give it.
     * The name "t" sets the search type (s, f, ff, d, p, i, u, e).
     *
     * @param name  the option name
     * @param value the value; an empty value switches a flag on
     * @throws IllegalArgumentException for an unknown option or value
     */
    public void setOption(String name, String value) {
        String v = value == null ? "" : value.trim();
        String n = name.toLowerCase(Locale.ROOT);
        if (n.equals("t") || n.equals("searchtype")) {
            setSearchType(parseSearchType(v));
        } else if (n.equals("ordersensitive")) {
            orderSensitive = yesNo(name, v, true);
        } else if (n.equals("tautomersearch") || n.equals("tautomer")) {
            tautomerSearch = v.length() == 0 ? TAUTOMER_SEARCH_ON : choice(name, v, "n", "y", "d");
        } else if (n.equals("tdf")) {
            tdf = yesNo(name, v, true);
        } else if (n.equals("exactatommatching")) {
            boolean b = yesNo(name, v, true);
            int m = b ? MATCHING_EXACT : MATCHING_DEFAULT;
            chargeMatching = m;
            isotopeMatching = m;
            radicalMatching = m;
        } else if (n.equals("exactqueryatommatching")) {
            exactQueryAtomMatching = yesNo(name, v, true);
        } else if (n.equals("exactradicalmatching")) {
            radicalMatching = yesNo(name, v, true) ? MATCHING_EXACT : MATCHING_DEFAULT;
        } else if (n.equals("exactisotopematching")) {
            isotopeMatching = yesNo(name, v, true) ? MATCHING_EXACT : MATCHING_DEFAULT;
        } else if (n.equals("exactchargematching")) {
            chargeMatching = yesNo(name, v, true) ? MATCHING_EXACT : MATCHING_DEFAULT;
        } else if (n.equals("exactbondmatching")) {
            exactBondMatching = yesNo(name, v, true);
        } else if (n.equals("charge")) {
            chargeMatching = choice(name, v, "d", "e", "i");
        } else if (n.equals("isotope")) {
            isotopeMatching = choice(name, v, "d", "e", "i");
        } else if (n.equals("radical")) {
            radicalMatching = choice(name, v, "d", "e", "i");
        } else if (n.equals("valence")) {
            valenceMatching = choice(name, v, "d", "e", "i");
        } else if (n.equals("vaguebond")) {
            vagueBondLevel = v.equals("0") ? VAGUE_BOND_OFF : choice(name, v, "n", "1", "2", "3", "4");
        } else if (n.equals("completehg")) {
            completeHG = yesNo(name, v, true);
        } else if (n.equals("cheksphyb") || n.equals("checksphyb")) {
            checkSpHyb = yesNo(name, v, true);
        } else if (n.equals("mix")) {
            ignoreMix = choice(name, v, "d", "i") == 1;
        } else if (n.equals("polymer")) {
            ignorePolymer = choice(name, v, "d", "i") == 1;
        } else if (n.equals("endgroupmatching")) {
            endGroupMatching = yesNo(name, v, true);
        } else if (n.equals("transformmonomer")) {
            transformMonomer = yesNo(name, v, true);
        } else if (n.equals("phaseshift")) {
            phaseShift = yesNo(name, v, true);
        } else if (n.equals("copolymermatching")) {
            copolymerMatching = yesNo(name, v, true);
        } else if (n.equals("homologynarrowtranslation")) {
            homologyNarrowTranslation = HomologyTranslationOption.values()[choice(name, v, "n", "a", "m")];
        } else if (n.equals("homologybroadtranslation")) {
            homologyBroadTranslation = HomologyTranslationOption.values()[choice(name, v, "n", "a", "m")];
        } else if (n.equals("doublebondstereo")) {
            doubleBondStereoMatchingMode = choice(name, v, "a", "m", "n");
        } else if (n.equals("stereosearchtype") || n.equals("stereosearch")) {
            stereoSearchType = choice(name, v, "s", "i", "e", "d", "a");
        } else if (n.equals("stereomodel")) {
            stereoModel = choice(name, v, "l", "g", "c", "d");
        } else if (n.equals("ignoretetrahedralstereo")) {
            ignoreTetrahedralStereo = yesNo(name, v, true);
        } else if (n.equals("ignoredoublebondstereo")) {
            ignoreDoubleBondStereo = yesNo(name, v, true);
        } else if (n.equals("ignoreallenestereo")) {
            ignoreAlleneStereo = yesNo(name, v, true);
        } else if (n.equals("ignoreaxialstereo")) {
            ignoreAxialStereo = yesNo(name, v, true);
        } else if (n.equals("ignoresynantistereo")) {
            ignoreSynAntiStereo = yesNo(name, v, true);
        } else if (n.equals("reactionunpairedmap")) {
            if (v.equalsIgnoreCase("all")) {
                reactionUnpairedMapOnly = false;
            } else if (v.equalsIgnoreCase("unpairedonly")) {
                reactionUnpairedMapOnly = true;
            } else {
                throw illegalValue(name, v);
            }
        } else if (n.equals("hcountmatching")) {
            hCountMatching = choice(name, v, "g", "e", "a");
        } else if (n.equals("implicithmatching")) {
            implicitHMatching = choice(name, v, "d", "y", "n", "i");
        } else if (n.equals("ssrtype")) {
            cssr = choice(name, v, "s", "c") == 1;
        } else if (n.equals("keepqueryorder")) {
            keepQueryOrder = yesNo(name, v, true);
        } else if (n.equals("markush")) {
            markushEnabled = yesNo(name, v, true);
        } else if (n.equals("hitindextype")) {
            hitIndexType = choice(name, v, "m", "i");
        } else if (n.equals("hitordering")) {
            hitOrdering = choice(name, v, "n", "g");
        } else if (n.equals("optimizequeries")) {
            optimizeQueries = yesNo(name, v, true);
        } else if (n.equals("distinctfirstatommatching")) {
            distinctFirstAtomMatching = yesNo(name, v, true);
        } else if (n.equals("attacheddatamatch")) {
            attachedDataMatch = "ige".charAt(choice(name, v, "i", "g", "e"));
        } else if (n.equals("attacheddatamatchprefixes")) {
            attachedDataMatchPrefixes = v;
        } else if (n.equals("timeoutlimitmilliseconds")) {
            timeoutLimitMilliseconds = parseLong(name, v);
        } else if (n.equals("exhaustivemodelimit")) {
            exhaustiveModeLimit = parseLong(name, v);
        } else if (n.equals("queryabsolutestereo")) {
            queryAbsoluteStereo = yesNo(name, v, true);
        } else if (n.equals("targetabsolutestereo")) {
            targetAbsoluteStereo = yesNo(name, v, true);
        } else if (n.equals("subgraphsearch")) {
            subgraphSearch = yesNo(name, v, true);
        } else if (n.equals("undefinedratommatchinggroup")) {
            undefinedRAtomMatchingGroup = yesNo(name, v, true);
        } else {
            throw new IllegalArgumentException("Unknown search option: " + name);
        }
    }

    /**
     * Parses a search type name: s, f, ff, d (or p), i, u, e, or the type number.
     */
    protected static int parseSearchType(String v) {
        String s = v.toLowerCase(Locale.ROOT);
        if (s.equals("s") || s.equals("sub") || s.equals("substructure")) {
            return SUBSTRUCTURE;
        } else if (s.equals("f") || s.equals("full")) {
            return FULL;
        } else if (s.equals("ff") || s.equals("fullfragment")) {
            return FULL_FRAGMENT;
        } else if (s.equals("d") || s.equals("p") || s.equals("dup") || s.equals("duplicate")
                || s.equals("perfect")) {
            return DUPLICATE;
        } else if (s.equals("i") || s.equals("sim") || s.equals("similarity")) {
            return SIMILARITY;
        } else if (s.equals("u") || s.equals("super") || s.equals("superstructure")) {
            return SUPERSTRUCTURE;
        } else if (s.equals("e") || s.equals("exact")) {
            return EXACT;
        }
        try {
            int t = Integer.parseInt(s);
            if (t >= 0 && t < SEARCH_MODE_NAMES.length) {
                return t;
            }
        } catch (NumberFormatException e) {
            // not a number
        }
        throw new IllegalArgumentException("Illegal search type: " + v);
    }

    private static boolean yesNo(String name, String v, boolean empty) {
        if (v.length() == 0) {
            return empty;
        } else if (v.equalsIgnoreCase("y") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("true")) {
            return true;
        } else if (v.equalsIgnoreCase("n") || v.equalsIgnoreCase("no") || v.equalsIgnoreCase("false")) {
            return false;
        }
        throw illegalValue(name, v);
    }

    private static int choice(String name, String v, String... values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equalsIgnoreCase(v)) {
                return i;
            }
        }
        throw illegalValue(name, v);
    }

    private static long parseLong(String name, String v) {
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            throw illegalValue(name, v);
        }
    }

    private static IllegalArgumentException illegalValue(String name, String v) {
        return new IllegalArgumentException("Illegal value for search option " + name + ": " + v);
    }

    /**
     * Copies the options held by this class into another options object. Subclasses copy their
     * own options too when the target is of their kind.
     *
     * @param target the options to overwrite
     */
    public void clonecopy(SearchOptions target) {
        copyFields(SearchOptions.class, this, target);
    }

    /**
     * Copies the instance fields that <code>c</code> declares from one object to the other.
     */
    protected static void copyFields(Class<?> c, Object from, Object to) {
        for (Field f : c.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            try {
                f.setAccessible(true);
                Object v = f.get(from);
                if (v instanceof List) {
                    v = new ArrayList<Object>((List<?>) v);
                }
                f.set(to, v);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Returns the options as <code>name=value</code> strings, one an option.
     */
    public List<String> toList() {
        List<String> l = new ArrayList<String>();
        addFields(SearchOptions.class, this, l);
        return l;
    }

    protected static void addFields(Class<?> c, Object o, List<String> l) {
        for (Field f : c.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            try {
                f.setAccessible(true);
                l.add(f.getName() + "=" + f.get(o));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public String toString() {
        return toList().toString();
    }
}
