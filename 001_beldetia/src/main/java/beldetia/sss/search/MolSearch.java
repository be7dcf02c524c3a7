package beldetia.sss.search;

import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.marvin.plugin.PluginException;
import beldetia.nfunk.jep.ParseException;
import beldetia.reaction.Standardizer;
import beldetia.sss.SearchConstants;
import beldetia.struc.CDKConverter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RgMolecule;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.isomorphism.Pattern;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtom;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.isomorphism.matchers.QueryBond;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.Smarts;

/**
 * Atom-by-atom search of one query structure in one target structure. The search type and
 * matching rules come from the {@link MolSearchOptions}: substructure, full, full fragment,
 * duplicate (exact) and superstructure search; charge, isotope and radical matching; stereo;
 * implicit and explicit hydrogens; vague bonds; tautomers. Query features (atom lists, any
 * atoms, query properties, SMARTS expressions of atoms and bonds) are kept.
 * <p>
 * Hits are arrays indexed by query atom that give the matching target atom (-1 for a query
 * hydrogen that matches an implicit hydrogen); in superstructure search the roles are swapped.
 */
public class MolSearch implements SearchConstants {

    /** The maximum number of hydrogens an atom can carry. */
    private static final int MAX_H = 8;

    private MolSearchOptions options = new MolSearchOptions(SUBSTRUCTURE);
    private Molecule query;
    private Molecule target;
    private Molecule searchedQuery;
    private Molecule searchedTarget;
    private Standardizer standardizer;
    private boolean standardizeQuery;
    private boolean standardizeTarget;
    private String filter;
    private File filterConfig;
    private ChemJEP filterJep;
    private MolContext filterContext;
    private String licenseEnvironment = "";
    private boolean origTargetMayBeMarkush = false;
    private final List<int[]> fixedMatches = new ArrayList<int[]>();
    private volatile boolean stopped = false;

    /** The prepared pattern, built on demand and dropped when the query or options change. */
    private Pattern pattern;
    private QueryAtomContainer queryContainer;
    /** Query atom index of each pattern atom. */
    private int[] patternAtoms;
    private String preparedFor;

    public MolSearch() {
    }

    /**
     * Returns the options; changes made to them take effect at the next search.
     */
    public MolSearchOptions getSearchOptions() {
        return options;
    }

    /**
     * Sets the options: options of this class are used as they are, others are copied.
     */
    public void setSearchOptions(SearchOptions so) {
        if (so instanceof MolSearchOptions) {
            options = (MolSearchOptions) so;
        } else {
            MolSearchOptions mso = new MolSearchOptions(so.getSearchType());
            so.clonecopy(mso);
            options = mso;
        }
        pattern = null;
        searchedQuery = null;
        searchedTarget = null;
    }

    public void setQuery(Molecule query) {
        this.query = query;
        this.searchedQuery = null;
        this.pattern = null;
    }

    public Molecule getQuery() {
        return query;
    }

    /**
     * Sets the target. A target standardizer given with
     * {@link #setStandardizer(Standardizer, boolean, boolean)} standardizes it in place.
     */
    public void setTarget(Molecule target) {
        this.target = target;
        this.searchedTarget = null;
        if (options.isSuperstructureSearch()) {
            pattern = null;
        }
    }

    public Molecule getTarget() {
        return target;
    }

    /**
     * Sets the standardizer of query and target.
     *
     * @param standardizer      the standardizer, or null for none
     * @param standardizeQuery  whether the query is standardized (a copy of it)
     * @param standardizeTarget whether the target is standardized (in place)
     */
    public void setStandardizer(Standardizer standardizer, boolean standardizeQuery,
                                boolean standardizeTarget) {
        this.standardizer = standardizer;
        this.standardizeQuery = standardizeQuery;
        this.standardizeTarget = standardizeTarget;
        this.searchedQuery = null;
        this.searchedTarget = null;
        this.pattern = null;
        this.filterJep = null;
    }

    /**
     * Sets a Chemical Terms expression that hits must fulfil besides the structure match.
     *
     * @param expression the expression, or null for none
     * @throws SearchException if the expression cannot be compiled
     */
    public void setFilter(String expression) throws SearchException {
        this.filter = expression;
        this.filterJep = null;
        if (expression != null) {
            compileFilter();
        }
    }

    /**
     * Sets the Chemical Terms configuration the filter is compiled with.
     */
    public void setFilterConfig(File config) throws SearchException {
        this.filterConfig = config;
        this.filterJep = null;
        if (filter != null) {
            compileFilter();
        }
    }

    private void compileFilter() throws SearchException {
        try {
            Evaluator ev = new Evaluator(filterConfig == null ? null : filterConfig.getPath(), standardizer);
            filterJep = ev.compile(filter, MolContext.class);
            filterContext = new MolContext();
        } catch (ParseException e) {
            throw new SearchException("Error in Chemical Terms expression " + filter + ": " + e.getMessage(), e);
        }
    }

    public void setLicenseEnvironment(String env) {
        this.licenseEnvironment = env == null ? "" : env;
    }

    /**
     * Records whether the original of the target (before generic tautomer forming) may be a
     * Markush structure.
     */
    public void setOrigTargetMayBeMarkush(boolean b) {
        this.origTargetMayBeMarkush = b;
    }

    /**
     * Requires that the query atom matches the target atom in every hit.
     */
    public void addMatch(int queryAtom, int targetAtom) {
        fixedMatches.add(new int[]{queryAtom, targetAtom});
    }

    /**
     * Removes the pairs set by {@link #addMatch(int, int)}.
     */
    public void clearMatch() {
        fixedMatches.clear();
    }

    /**
     * Stops a search running in another thread; it returns as if there were no more hits.
     */
    public void stop() {
        stopped = true;
    }

    // ------------------------------------------------------------------------ searching

    /**
     * Tells whether the query matches the target.
     */
    public boolean isMatching() throws SearchException {
        return findFirst() != null;
    }

    /**
     * Returns the first hit, or null if there is none.
     */
    public int[] findFirst() throws SearchException {
        Iterator<int[]> it = hits();
        return it.hasNext() ? it.next() : null;
    }

    /**
     * Returns all hits that differ in their target atom sets, or null if there is none.
     */
    public int[][] findAll() throws SearchException {
        List<int[]> l = new ArrayList<int[]>();
        Iterator<int[]> it = hits();
        while (it.hasNext()) {
            l.add(it.next());
        }
        return l.isEmpty() ? null : l.toArray(new int[l.size()][]);
    }

    /**
     * Returns the number of hits that differ in their target atom sets.
     */
    public int getMatchCount() throws SearchException {
        int n = 0;
        Iterator<int[]> it = hits();
        while (it.hasNext()) {
            it.next();
            n++;
        }
        return n;
    }

    /**
     * Tells whether the number of hits lies between two limits.
     */
    public boolean isMatchCountBetween(int low, boolean lowInclusive, int high,
                                       boolean highInclusive) throws SearchException {
        int n = countUpTo(highInclusive ? high + 1 : high);
        return MatchCountOptions.isBetween(n, low, lowInclusive, high, highInclusive);
    }

    /**
     * Tells whether the number of hits stands in a relation ("&lt;", "&lt;=", "=", "&gt;=",
     * "&gt;") with a limit.
     */
    public boolean isMatchCountInRelation(String relation, int limit) throws SearchException {
        if (!MatchCountOptions.isRelation(relation)) {
            throw new SearchException("Illegal match count relation: " + relation);
        }
        return MatchCountOptions.inRelation(countUpTo(limit + 1), relation, limit);
    }

    /**
     * Counts hits, stopping at the given number.
     */
    private int countUpTo(int max) throws SearchException {
        int n = 0;
        Iterator<int[]> it = hits();
        while (n < max && it.hasNext()) {
            it.next();
            n++;
        }
        return n;
    }

    /**
     * Iterates over the hits that pass every check, distinct by target atom set.
     */
    private Iterator<int[]> hits() throws SearchException {
        if (query == null) {
            throw new SearchException("No query is set.");
        }
        if (target == null) {
            throw new SearchException("No target is set.");
        }
        stopped = false;
        prepareMolecules();
        if (filter != null && filterJep == null) {
            compileFilter(); // dropped by a later configuration or standardizer setting
        }
        if (filterJep != null) {
            filterContext.setMolecule(searchedTarget);
            try {
                if (!filterJep.evaluate_boolean(filterContext)) {
                    return new ArrayList<int[]>().iterator();
                }
            } catch (ParseException e) {
                throw new SearchException("Error evaluating Chemical Terms filter: " + e.getMessage(), e);
            }
        }
        boolean superSearch = options.isSuperstructureSearch();
        Molecule q = superSearch ? searchedTarget : searchedQuery;
        Molecule t = superSearch ? searchedQuery : searchedTarget;
        if (!superSearch && q instanceof RgMolecule && ((RgMolecule) q).getRgroupCount() > 0
                && !RgSearch.enumerationModeDisabled) {
            List<Molecule> definite = RgSearch.enumerate((RgMolecule) q);
            if (definite != null) {
                // the hits of the first definite structure that matches
                for (Molecule d : definite) {
                    Iterator<int[]> it = hitsOf(d, t, false);
                    if (it.hasNext()) {
                        return it;
                    }
                }
                return new ArrayList<int[]>().iterator();
            }
        }
        return hitsOf(q, t, true);
    }

    /**
     * Iterates over the hits of a query in a target.
     *
     * @param cache whether the pattern of the query is kept for the next search
     */
    private Iterator<int[]> hitsOf(final Molecule q, final Molecule t, boolean cache) throws SearchException {
        if (q.getAtomCount() == 0) {
            // an empty query matches every target once
            List<int[]> one = new ArrayList<int[]>();
            one.add(new int[0]);
            return one.iterator();
        }
        if (!sizeFits(q, t)) {
            return new ArrayList<int[]>().iterator();
        }
        if (cache) {
            preparePattern(q);
        } else {
            pattern = null;
            queryContainer = buildQuery(q);
            pattern = Pattern.findSubstructure(queryContainer);
            preparedFor = null;
        }
        final int[] qAtoms = patternAtoms;
        final IAtomContainer tc = toTarget(t);
        final Iterator<int[]> raw = pattern.matchAll(tc).iterator();
        if (!cache) {
            pattern = null;
        }
        final int qn = q.getAtomCount();
        return new Iterator<int[]>() {
            private final Set<Set<Integer>> seen = new HashSet<Set<Integer>>();
            private int[] next = advance();

            private int[] advance() {
                while (!stopped && raw.hasNext()) {
                    int[] m = raw.next();
                    int[] hit = new int[qn];
                    java.util.Arrays.fill(hit, -1);
                    for (int i = 0; i < m.length; i++) {
                        hit[qAtoms[i]] = m[i];
                    }
                    if (!accept(q, t, hit)) {
                        continue;
                    }
                    Set<Integer> atoms = new HashSet<Integer>();
                    for (int a : hit) {
                        atoms.add(a);
                    }
                    if (seen.add(atoms)) {
                        return hit;
                    }
                }
                return null;
            }

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public int[] next() {
                int[] r = next;
                next = advance();
                return r;
            }
        };
    }

    /**
     * Standardizes the query (a copy) and the target (in place) once for each setting.
     */
    private void prepareMolecules() throws SearchException {
        if (searchedQuery == null) {
            Molecule q = query;
            if (standardizer != null && standardizeQuery) {
                q = query.cloneMolecule();
                standardizer.standardize(q);
            }
            if (options.getTautomerSearch() == SearchOptions.TAUTOMER_SEARCH_ON) {
                q = genericTautomer(q);
            }
            searchedQuery = q;
            pattern = null;
        }
        if (searchedTarget == null) {
            Molecule t = target;
            if (standardizer != null && standardizeTarget) {
                standardizer.standardize(t);
            }
            if (options.getTautomerSearch() == SearchOptions.TAUTOMER_SEARCH_ON) {
                t = genericTautomer(t);
            }
            searchedTarget = t;
            if (options.isSuperstructureSearch()) {
                pattern = null;
            }
        }
    }

    private Molecule genericTautomer(Molecule m) throws SearchException {
        try {
            return TautomerUtil.createGenericTautomer(m, true, false,
                    options.getIsotopeMatching() == SearchOptions.MATCHING_IGNORE);
        } catch (PluginException e) {
            throw new SearchException(e.getMessage(), e);
        }
    }

    /**
     * A quick check that the target is large enough for the query.
     */
    private boolean sizeFits(Molecule q, Molecule t) {
        int qh = heavyAtomCount(q);
        int th = heavyAtomCount(t);
        if (isWholeMatch()) {
            return qh == th && heavyBondCount(q) == heavyBondCount(t);
        }
        return qh <= th;
    }

    /**
     * Counts the bonds between two atoms other than hydrogen.
     */
    public static int heavyBondCount(Molecule m) {
        int n = 0;
        for (int j = 0; j < m.getBondCount(); j++) {
            MolBond b = m.getBond(j);
            if (b.getAtom1().getAtno() != 1 && b.getAtom2().getAtno() != 1) {
                n++;
            }
        }
        return n;
    }

    /**
     * Counts the atoms other than hydrogen.
     */
    public static int heavyAtomCount(Molecule m) {
        int n = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (m.getAtom(i).getAtno() != 1) {
                n++;
            }
        }
        return n;
    }

    /**
     * Tells whether the search type requires the query to cover the whole target.
     */
    private boolean isWholeMatch() {
        int t = options.getSearchType();
        return t == FULL || t == DUPLICATE || t == EXACT;
    }

    private boolean isExactAtoms() {
        int t = options.getSearchType();
        return t == DUPLICATE || t == EXACT;
    }

    /**
     * Checks a hit against the rules that the pattern does not express.
     */
    private boolean accept(Molecule q, Molecule t, int[] hit) {
        boolean superSearch = options.isSuperstructureSearch();
        for (int[] fm : fixedMatches) {
            int qi = superSearch ? fm[1] : fm[0];
            int ti = superSearch ? fm[0] : fm[1];
            if (qi >= hit.length || hit[qi] != ti) {
                return false;
            }
        }
        int radical = options.getRadicalMatching();
        if (radical != SearchOptions.MATCHING_IGNORE) {
            for (int i = 0; i < hit.length; i++) {
                if (hit[i] < 0) {
                    continue;
                }
                int qr = q.getAtom(i).getRadicalCount();
                int tr = t.getAtom(hit[i]).getRadicalCount();
                if ((qr != 0 || radical == SearchOptions.MATCHING_EXACT || isExactAtoms()) && qr != tr) {
                    return false;
                }
            }
        }
        int type = options.getSearchType();
        if (isWholeMatch() || type == FULL_FRAGMENT) {
            boolean[] covered = new boolean[t.getAtomCount()];
            for (int a : hit) {
                if (a >= 0) {
                    covered[a] = true;
                }
            }
            int[] frag = t.getFragIds();
            boolean[] touched = new boolean[t.getAtomCount()];
            for (int a : hit) {
                if (a >= 0) {
                    touched[frag[a]] = true;
                }
            }
            // a deuterium or tritium is left out only where isotopes need not match exactly
            int im = options.getIsotopeMatching();
            boolean exactIsotopes = im != SearchOptions.MATCHING_IGNORE && (isExactAtoms() || im == SearchOptions.MATCHING_EXACT);
            for (int i = 0; i < covered.length; i++) {
                if (covered[i] || (t.getAtom(i).getAtno() == 1 && (t.getAtom(i).getMassno() == 0 || !exactIsotopes))) {
                    continue;
                }
                if (type != FULL_FRAGMENT || touched[frag[i]]) {
                    return false;
                }
            }
        }
        for (DataSgroupComparator c : options.getUserComparators()) {
            if (!c.accept(q, t, hit)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts the target for matching: ring membership set, aromaticity from the bond types.
     */
    private IAtomContainer toTarget(Molecule t) {
        IAtomContainer tc = CDKConverter.toCDK(t, options.getStereoSearchType() != SearchOptions.STEREO_IGNORE);
        Cycles.markRingAtomsAndBonds(tc);
        for (IAtom a : tc.atoms()) {
            if (a.getImplicitHydrogenCount() == null) {
                a.setImplicitHydrogenCount(0);
            }
        }
        return tc;
    }

    // ------------------------------------------------------------------------ query building

    /**
     * Builds the pattern of the query unless it is built for the current options already.
     */
    private void preparePattern(Molecule q) throws SearchException {
        String key = System.identityHashCode(q) + options.toString();
        if (pattern != null && key.equals(preparedFor)) {
            return;
        }
        queryContainer = buildQuery(q);
        pattern = Pattern.findSubstructure(queryContainer);
        preparedFor = key;
    }

    /**
     * Makes the CDK query of a molecule. Explicit hydrogens of the query become minimum hydrogen
     * counts of their neighbours unless implicit hydrogen matching is switched off.
     */
    private QueryAtomContainer buildQuery(Molecule q) throws SearchException {
        int hMode = options.getImplicitHMatching();
        boolean foldH = hMode != SearchOptions.IMPLICIT_H_MATCHING_DISABLED;
        boolean dropH = hMode == SearchOptions.IMPLICIT_H_MATCHING_IGNORE;
        int n = q.getAtomCount();
        boolean[] skip = new boolean[n];
        int[] minH = new int[n];
        for (int i = 0; i < n; i++) {
            MolAtom a = q.getAtom(i);
            if (foldH && isPlainH(a) && a.getBondCount() == 1) {
                MolAtom nb = a.getLigand(0);
                if (nb.getAtno() != 1) {
                    skip[i] = true;
                    minH[q.indexOf(nb)]++;
                }
            }
        }
        QueryAtomContainer qc = new QueryAtomContainer(SilentChemObjectBuilder.getInstance());
        List<Integer> atoms = new ArrayList<Integer>();
        Map<Integer, IAtom> byIndex = new HashMap<Integer, IAtom>();
        IAtomContainer plain = CDKConverter.toCDK(q, options.getStereoSearchType() != SearchOptions.STEREO_IGNORE);
        Cycles.markRingAtomsAndBonds(plain);
        for (int i = 0; i < n; i++) {
            if (skip[i]) {
                continue;
            }
            Expr e = atomExpr(q, i, plain.getAtom(i));
            if (minH[i] > 0 && !dropH) {
                Expr h = null;
                for (int k = minH[i]; k <= MAX_H; k++) {
                    Expr hk = new Expr(Expr.Type.TOTAL_H_COUNT, k);
                    h = h == null ? hk : new Expr(Expr.Type.OR, h, hk);
                }
                e = and(e, h);
            }
            QueryAtom qa = new QueryAtom(e);
            qc.addAtom(qa);
            byIndex.put(i, qc.getAtom(qc.getAtomCount() - 1));
            atoms.add(i);
        }
        for (int j = 0; j < q.getBondCount(); j++) {
            MolBond b = q.getBond(j);
            int i1 = q.indexOf(b.getAtom1());
            int i2 = q.indexOf(b.getAtom2());
            if (skip[i1] || skip[i2]) {
                continue;
            }
            qc.addBond(new QueryBond(byIndex.get(i1), byIndex.get(i2), bondExpr(b, plain.getBond(j))));
        }
        if (options.getStereoSearchType() != SearchOptions.STEREO_IGNORE) {
            addQueryStereo(q, plain, qc, byIndex);
        }
        patternAtoms = new int[atoms.size()];
        for (int i = 0; i < patternAtoms.length; i++) {
            patternAtoms[i] = atoms.get(i);
        }
        return qc;
    }

    private static boolean isPlainH(MolAtom a) {
        return a.getAtno() == 1 && a.getMassno() == 0 && a.getCharge() == 0 && a.getQuerystr() == null;
    }

    private static Expr and(Expr a, Expr b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return new Expr(Expr.Type.AND, a, b);
    }

    private static Expr or(Expr a, Expr b) {
        return a == null ? b : new Expr(Expr.Type.OR, a, b);
    }

    /**
     * Parses a SMARTS atom or bond expression.
     */
    private static Expr smartsExpr(String s, boolean atom) throws SearchException {
        QueryAtomContainer tmp = new QueryAtomContainer(SilentChemObjectBuilder.getInstance());
        String text = s.trim();
        String smarts;
        if (atom) {
            smarts = text.startsWith("[") ? text : "[" + text + "]";
        } else {
            smarts = "*" + text + "*";
        }
        if (!Smarts.parse(tmp, smarts)) {
            throw new SearchException("Invalid query expression: " + s + " (" + Smarts.getLastErrorMesg() + ")");
        }
        if (atom) {
            return new Expr(((QueryAtom) tmp.getAtom(0)).getExpression());
        }
        return new Expr(((QueryBond) tmp.getBond(0)).getExpression());
    }

    /**
     * Makes the expression of a query atom.
     */
    private Expr atomExpr(Molecule q, int i, IAtom plainAtom) throws SearchException {
        MolAtom a = q.getAtom(i);
        boolean exact = isExactAtoms();
        Expr e;
        if (a.getQuerystr() != null && a.getQuerystr().length() > 0) {
            e = smartsExpr(a.getQuerystr(), true);
        } else {
            int atno = a.getAtno();
            switch (atno) {
                case MolAtom.LIST:
                case MolAtom.NOTLIST: {
                    Expr l = null;
                    int[] list = a.getList();
                    if (list != null) {
                        for (int el : list) {
                            l = or(l, new Expr(Expr.Type.ELEMENT, el));
                        }
                    }
                    if (l == null) {
                        l = new Expr(Expr.Type.FALSE);
                    }
                    e = atno == MolAtom.NOTLIST ? new Expr(l).negate() : l;
                    break;
                }
                case MolAtom.ANY:
                    e = new Expr(Expr.Type.ELEMENT, 1).negate();
                    break;
                case MolAtom.ANY_OR_H:
                case MolAtom.STAR:
                case MolAtom.RGROUP:
                case MolAtom.PSEUDO:
                    e = new Expr(Expr.Type.TRUE);
                    break;
                case MolAtom.HETERO:
                    e = new Expr(Expr.Type.IS_HETERO);
                    break;
                case MolAtom.HALOGEN: {
                    Expr l = null;
                    for (int el : new int[]{9, 17, 35, 53, 85}) {
                        l = or(l, new Expr(Expr.Type.ELEMENT, el));
                    }
                    e = l;
                    break;
                }
                case MolAtom.METAL: {
                    Expr l = null;
                    for (int el = 3; el <= 103; el++) {
                        if (PeriodicSystem.isMetal(el)) {
                            l = or(l, new Expr(Expr.Type.ELEMENT, el));
                        }
                    }
                    e = l;
                    break;
                }
                default:
                    e = atno > 0 && atno < MolAtom.LIST ? new Expr(Expr.Type.ELEMENT, atno)
                            : new Expr(Expr.Type.TRUE);
            }
            e = and(e, qpropExpr(a));
        }
        // charge
        int cm = options.getChargeMatching();
        if ((exact && cm != SearchOptions.MATCHING_IGNORE) || cm == SearchOptions.MATCHING_EXACT
                || (cm == SearchOptions.MATCHING_DEFAULT && a.getCharge() != 0)) {
            e = and(e, new Expr(Expr.Type.FORMAL_CHARGE, a.getCharge()));
        }
        // isotope
        int im = options.getIsotopeMatching();
        if (im != SearchOptions.MATCHING_IGNORE) {
            if (a.getMassno() > 0) {
                e = and(e, new Expr(Expr.Type.ISOTOPE, a.getMassno()));
            } else if (exact || im == SearchOptions.MATCHING_EXACT) {
                e = and(e, new Expr(Expr.Type.HAS_UNSPEC_ISOTOPE));
            }
        }
        // ignored implicit H, or ignored charge (--charge:i forces --implicitHMatching:i), leaves H out
        if (exact && cm != SearchOptions.MATCHING_IGNORE && options.getImplicitHMatching() != SearchOptions.IMPLICIT_H_MATCHING_IGNORE
                && a.getAtno() < MolAtom.LIST && a.getQuerystr() == null) {
            e = and(e, new Expr(Expr.Type.TOTAL_H_COUNT, a.getHcount()));
        }
        return e;
    }

    /**
     * Makes the expression of the query properties of an atom (MDL query features).
     */
    private static Expr qpropExpr(MolAtom a) {
        Expr e = null;
        int v;
        if ((v = a.getQPropAsInt("H")) >= 0) {
            e = and(e, new Expr(Expr.Type.TOTAL_H_COUNT, v));
        }
        if ((v = a.getQPropAsInt("X")) >= 0 || (v = a.getQPropAsInt("D")) >= 0) {
            e = and(e, new Expr(Expr.Type.HEAVY_DEGREE, v));
        }
        if ((v = a.getQPropAsInt("R")) >= 0) {
            e = and(e, v == 0 ? new Expr(Expr.Type.IS_IN_CHAIN) : new Expr(Expr.Type.RING_COUNT, v));
        }
        if ((v = a.getQPropAsInt("r")) >= 0) {
            e = and(e, new Expr(Expr.Type.RING_SMALLEST, v));
        }
        if ((v = a.getQPropAsInt("rb")) > 0) {
            e = and(e, new Expr(Expr.Type.RING_BOND_COUNT, v));
        }
        if ((v = a.getQPropAsInt("s")) > 0) {
            e = and(e, new Expr(Expr.Type.HEAVY_DEGREE, v));
        }
        if (a.getQPropAsInt("u") > 0) {
            e = and(e, new Expr(Expr.Type.UNSATURATED));
        }
        if ((v = a.getQPropAsInt("a")) >= 0) {
            e = and(e, new Expr(v > 0 ? Expr.Type.IS_AROMATIC : Expr.Type.IS_ALIPHATIC));
        }
        return e;
    }

    /**
     * Makes the expression of a query bond.
     */
    private Expr bondExpr(MolBond b, IBond plainBond) throws SearchException {
        Expr e;
        if (b.getQuerystr() != null && b.getQuerystr().length() > 0) {
            return smartsExpr(b.getQuerystr(), false);
        }
        int vague = options.getVagueBondLevel();
        boolean ring = plainBond.isInRing();
        boolean toAromatic = vague >= SearchOptions.VAGUE_BOND_LEVEL2
                || (vague >= SearchOptions.VAGUE_BOND_LEVEL1 && ring);
        switch (b.getType()) {
            case MolBond.SINGLE:
                e = toAromatic ? new Expr(Expr.Type.SINGLE_OR_AROMATIC)
                        : new Expr(Expr.Type.ALIPHATIC_ORDER, 1);
                break;
            case MolBond.DOUBLE:
                e = toAromatic ? new Expr(Expr.Type.DOUBLE_OR_AROMATIC)
                        : new Expr(Expr.Type.ALIPHATIC_ORDER, 2);
                break;
            case MolBond.TRIPLE:
                e = new Expr(Expr.Type.ALIPHATIC_ORDER, 3);
                break;
            case MolBond.AROMATIC:
                e = new Expr(Expr.Type.IS_AROMATIC);
                break;
            case MolBond.SINGLE_OR_DOUBLE:
                e = new Expr(Expr.Type.SINGLE_OR_DOUBLE);
                break;
            case MolBond.SINGLE_OR_AROMATIC:
                e = new Expr(Expr.Type.SINGLE_OR_AROMATIC);
                break;
            case MolBond.DOUBLE_OR_AROMATIC:
                e = new Expr(Expr.Type.DOUBLE_OR_AROMATIC);
                break;
            case MolBond.COORDINATE:
                e = new Expr(Expr.Type.ORDER, 1);
                break;
            default:
                e = new Expr(Expr.Type.TRUE);
        }
        if (vague >= SearchOptions.VAGUE_BOND_LEVEL4) {
            e = new Expr(Expr.Type.TRUE);
        }
        int topo = b.getFlags() & MolBond.TOPOLOGY_MASK;
        if (topo == MolBond.TOPOLOGY_RING) {
            e = and(e, new Expr(Expr.Type.IS_IN_RING));
        } else if (topo == MolBond.TOPOLOGY_CHAIN) {
            e = and(e, new Expr(Expr.Type.IS_IN_CHAIN));
        }
        return e;
    }

    /**
     * Copies the stereo elements of the query onto the pattern, as the options select them.
     */
    private void addQueryStereo(Molecule q, IAtomContainer plain, QueryAtomContainer qc,
                                Map<Integer, IAtom> byIndex) {
        int dbMode = options.getDoubleBondStereoMatchingMode();
        boolean anyMarked = false;
        for (int j = 0; j < q.getBondCount(); j++) {
            if ((q.getBond(j).getFlags() & MolBond.STEREO_CARE) != 0) {
                anyMarked = true;
            }
        }
        Map<IAtom, IAtom> atomMap = new HashMap<IAtom, IAtom>();
        for (Map.Entry<Integer, IAtom> en : byIndex.entrySet()) {
            atomMap.put(plain.getAtom(en.getKey()), en.getValue());
        }
        Map<IBond, IBond> bondMap = new HashMap<IBond, IBond>();
        for (IBond b : plain.bonds()) {
            IAtom a1 = atomMap.get(b.getBegin());
            IAtom a2 = atomMap.get(b.getEnd());
            if (a1 != null && a2 != null) {
                bondMap.put(b, qc.getBond(a1, a2));
            }
        }
        for (IStereoElement se : plain.stereoElements()) {
            boolean db = se.getFocus() instanceof IBond;
            if (db) {
                if (dbMode == SearchOptions.DBS_NONE || options.isIgnoreDoubleBondStereo()) {
                    continue;
                }
                int bi = plain.indexOf((IBond) se.getFocus());
                if (dbMode == SearchOptions.DBS_MARKED && anyMarked
                        && (q.getBond(bi).getFlags() & MolBond.STEREO_CARE) == 0) {
                    continue;
                }
            } else if (options.isIgnoreTetrahedralStereo()) {
                continue;
            }
            Map<IAtom, IAtom> am = new HashMap<IAtom, IAtom>(atomMap);
            boolean complete = true;
            for (Object o : se.getCarriers()) {
                if (o instanceof IAtom && !am.containsKey(o)) {
                    // a carrier that was folded into a hydrogen count: the implicit hydrogen
                    // stands for it, i.e. the focus atom
                    IAtom focus = se.getFocus() instanceof IAtom ? (IAtom) se.getFocus() : null;
                    if (focus != null && am.containsKey(focus)) {
                        am.put((IAtom) o, am.get(focus));
                    } else {
                        complete = false;
                    }
                }
            }
            if (!complete) {
                continue;
            }
            IStereoElement me = se.map(am, bondMap);
            qc.addStereoElement(me);
            // the pattern checks the configuration given by the expression of the focus
            Expr conf = new Expr(Expr.Type.STEREOCHEMISTRY, me.getConfigOrder());
            if (me.getFocus() instanceof QueryAtom) {
                QueryAtom fa = (QueryAtom) me.getFocus();
                fa.setExpression(and(fa.getExpression(), conf));
            } else if (me.getFocus() instanceof QueryBond) {
                QueryBond fb = (QueryBond) me.getFocus();
                fb.setExpression(and(fb.getExpression(), conf));
            }
        }
    }
}
