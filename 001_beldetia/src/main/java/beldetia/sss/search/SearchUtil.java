package beldetia.sss.search;

import beldetia.reaction.Standardizer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

/**
 * Helpers of structure search: query analysis, enumeration options, stereo model selection and
 * the text form of hits.
 */
public class SearchUtil {

    /** Enumerated query feature: atom lists. */
    public static final int ENUM_ATOM_LISTS = 0x1;
    /** Enumerated query feature: bond lists (e.g. single or double bonds). */
    public static final int ENUM_BOND_LISTS = 0x2;
    /** Enumerated query feature: mobile hydrogens of tautomers. */
    public static final int ENUM_TAUTOMERS = 0x4;
    /** Enumerated query feature: link nodes. */
    public static final int ENUM_LINK_NODES = 0x8;
    /** Enumerated query feature: position variation bonds. */
    public static final int ENUM_POSITION_VARIATION = 0x10;
    /** Enumerated query feature: R-groups. */
    public static final int ENUM_RGROUPS = 0x20;
    /** Enumerated query feature: homology groups (substructure search only). */
    public static final int ENUM_HOMOLOGY = 0x4000;

    /** The features enumerated with the default search options. */
    public static final int DEFAULT_ENUMERATION = getEnumerationOption(false, false, false, 0, true);

    /** Molecule property that holds the aromatization method of the query standardizer. */
    public static final String AROMATIZATION_METHOD_KEY = "beldetia.sss.aromatizationMethod";

    private SearchUtil() {
    }

    /**
     * Tells whether the molecule has an R atom with no R-group definition.
     */
    public static boolean hasUndefinedRAtom(Molecule mol) {
        if (mol == null) {
            return false;
        }
        RgMolecule rg = mol instanceof RgMolecule ? (RgMolecule) mol : null;
        Molecule m = rg != null ? rg.getRoot() : mol;
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            if (a.getAtno() == MolAtom.RGROUP && (rg == null || rg.findRgroupIndex(a.getRgroup()) < 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the part of the query that every hit contains: the root structure of an R-group
     * query, the query itself otherwise.
     */
    public static Molecule getMustFragment(Molecule mol) {
        if (mol instanceof RgMolecule) {
            return ((RgMolecule) mol).getRoot();
        }
        return mol;
    }

    /**
     * Returns the query features that are enumerated for a search.
     *
     * @param exactQueryAtomMatching whether query atoms match exactly (lists are not enumerated)
     * @param exactBondMatching      whether bonds match exactly (bond lists are not enumerated)
     * @param tautomerSearch         whether tautomers are searched
     * @param vagueBondLevel         the vague bond level; bond lists are enumerated only at 0
     * @param optimizeQueries        whether list features are enumerated at all
     * @return the features, a combination of the ENUM_ constants
     */
    public static int getEnumerationOption(boolean exactQueryAtomMatching, boolean exactBondMatching,
                                           boolean tautomerSearch, int vagueBondLevel,
                                           boolean optimizeQueries) {
        int f = ENUM_LINK_NODES | ENUM_POSITION_VARIATION | ENUM_RGROUPS | ENUM_HOMOLOGY;
        if (optimizeQueries && !exactQueryAtomMatching) {
            f |= ENUM_ATOM_LISTS;
        }
        if (optimizeQueries && !exactBondMatching && vagueBondLevel == 0) {
            f |= ENUM_BOND_LISTS;
        }
        if (tautomerSearch) {
            f |= ENUM_TAUTOMERS;
        }
        return f;
    }

    /**
     * Returns the query features enumerated for a search with query optimization.
     */
    public static int getEnumerationOption(boolean exactQueryAtomMatching, boolean exactBondMatching,
                                           boolean tautomerSearch, int vagueBondLevel) {
        return getEnumerationOption(exactQueryAtomMatching, exactBondMatching, tautomerSearch,
                vagueBondLevel, true);
    }

    /**
     * Records on the query the aromatization method of the standardizer, so that structures
     * enumerated from it are aromatized the same way.
     *
     * @throws SearchException if the standardizer configuration cannot tell the method
     */
    public static void cacheAromatizationMethod(Molecule query, SearchOptions options,
                                                Standardizer standardizer) throws SearchException {
        if (query == null) {
            return;
        }
        int method = standardizer == null ? Molecule.AROM_GENERAL : standardizer.getAromatizationMethod();
        query.setPropertyObject(AROMATIZATION_METHOD_KEY, Integer.valueOf(method));
    }

    /**
     * Resolves the default stereo model ({@link SearchOptions#STEREO_MODEL_DEFAULT}) of the
     * database options into the searcher options: local for Markush tables and query tables,
     * global for substructure and superstructure search, comprehensive otherwise.
     *
     * @param options   the options of the database search
     * @param toSet     the options of the searchers, changed
     * @param tableType the table type
     * @param markush   whether the table holds Markush structures
     */
    public static void selectStereoModel(SearchOptions options, SearchOptions toSet, int tableType,
                                         boolean markush) {
        int model = options.getStereoModel();
        if (model == SearchOptions.STEREO_MODEL_DEFAULT) {
            int type = options.getSearchType();
            if (markush) {
                model = SearchOptions.STEREO_MODEL_LOCAL;
            } else if (type == SearchOptions.SUBSTRUCTURE || type == SearchOptions.SUPERSTRUCTURE) {
                model = SearchOptions.STEREO_MODEL_GLOBAL;
            } else if (tableType == 4) {
                model = SearchOptions.STEREO_MODEL_LOCAL;
            } else {
                model = SearchOptions.STEREO_MODEL_COMPREHENSIVE;
            }
        }
        toSet.setStereoModel(model);
    }

    /**
     * Returns the header line of the hits of a target.
     *
     * @param hitCount   the number of hits
     * @param queryIndex the index of the query, -1 to leave it out
     */
    public static String getHitReportHeader(int hitCount, int queryIndex) {
        return "# " + hitCount + (hitCount == 1 ? " hit" : " hits")
                + (queryIndex >= 0 ? " of query " + (queryIndex + 1) : "");
    }

    /**
     * Writes a hit: its number and the target atom numbers (from 1) of the query atoms, 0 for
     * query atoms without a target atom, e.g. <code>1: 3 4 5</code>.
     */
    public static void sprintHit(int[] hit, int index, StringBuffer sb) {
        sb.append(index + 1).append(':');
        for (int a : hit) {
            sb.append(' ').append(a + 1);
        }
    }

    /**
     * Writes a hit of atom groups: its number and, for each query atom, the target atom numbers
     * (from 1) of its group in parentheses, e.g. <code>1: (3) (4 5)</code>.
     */
    public static void sprintGroupHit(int[][] hit, int index, StringBuffer sb) {
        sb.append(index + 1).append(':');
        for (int[] group : hit) {
            sb.append(" (");
            for (int k = 0; k < group.length; k++) {
                if (k > 0) {
                    sb.append(' ');
                }
                sb.append(group[k] + 1);
            }
            sb.append(')');
        }
    }
}
