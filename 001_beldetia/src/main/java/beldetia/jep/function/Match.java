package beldetia.jep.function;

import beldetia.common.util.IntVector;
import beldetia.jchem.db.FingerprintHandler;
import beldetia.jep.MatchFunction;
import beldetia.nfunk.jep.ParseException;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.ConfigTools;
import beldetia.util.SearchAttributes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Match function. Types 0 and 3 return a <code>Boolean</code>,
 * types 1 and 2 return the match count as a <code>Double</code>.
 */
public class Match extends MatchFunction {

    /**
     * Cache entry stored as a property of the target and tied to its graph invariant checksum. It
     * starts at 0. isMatched is true for any positive value, so a cached count above zero also
     * reads as matched.
     */
    static class Data extends MoleculeData {
        private int result = 0;

        public Data(long grinvCC) {
            super(grinvCC);
        }

        public void setMatched(boolean matched) {
            result = 1;
        }

        public boolean isMatched() {
            return (0 < result);
        }

        public void setCount(int count) {
            result = count;
        }

        public int getCount() {
            return result;
        }
    }

    /**
     * The searcher.
     */
    private MolSearch searcher = null;
    /**
     * The query string.
     */
    private String qstr = null;
    /**
     * The query.
     */
    private Molecule query = null;
    /**
     * Holds the indices of the query molecule atoms to begin search.
     */
    private int[] qindices = null;
    /**
     * Stores the query molecule fingerprint.
     */
    private int[] qfingerprint = null;
    /**
     * The standardizer used for standardizing query molecules.
     */
    private Standardizer standardizer = null;

    /**
     * Constructs a <code>match</code> function object.
     */
    public Match() {
        // Type 0 returns a Boolean and uses no search attributes.
        super(null, 0, null);
    }

    /**
     * Constructs a match function object.
     *
     * @param type       the match function type.
     * @param attributes the search attributes.
     */
    public Match(int type, SearchAttributes attributes) {
        super(null, type, attributes);
    }

    /**
     * Sets the standardizer to be used for standardizing
     * query molecules. The default value is no standardizer.
     *
     * @param standardizer the standardizer to set with either
     *                     the default or custom actions. Specify <code>null</code> to disable
     *                     standardizing.
     */
    @Override
    public void setStandardizer(beldetia.jep.Standardizer standardizer) {
        // Any implementation other than the reaction Standardizer throws ClassCastException here.
        // It only takes effect if set before the searcher is built on the first run.
        this.standardizer = (Standardizer) standardizer;
    }

    /**
     * Runs the match function. The arguments may be a query (molecule or string),
     * a target molecule, a target atom or target atom index, and map numbers of
     * the query atoms to match the target atom with.
     *
     * @param s the stack (operand stack)
     */
    @Override
    public void run(Stack s) throws ParseException {

        Molecule target = null;
        int index = -1;
        beldetia.struc.MolAtom atom = null;
        ArrayList list = new ArrayList(curNumberOfParameters);

        // loop: go through all of the parameters
        int t = 0;
        // Pops all arguments and drops nulls, leaving the list in reverse argument order. t counts
        // molecule and string arguments; only when there are exactly two is one of them taken as
        // the target.
        for (int i = curNumberOfParameters - 1; i >= 0; i--) {
            Object p = s.pop();
            if (p instanceof Molecule || p instanceof String)
                t++;
            if (p != null)
                list.add(p);
        }

        // loop: store parameters in local variables
        boolean qset = false;
        // Walks the arguments in their original order. The first number before any query argument
        // becomes the target atom index; later numbers stay in the list as query map numbers. With
        // t == 2 the first Molecule is the target.
        for (int i = list.size() - 1; i >= 0; i--) {
            Object p = list.get(i);
            if (p instanceof Number) {
                if (qset || index != -1)
                    continue;
                index = getInt(p);
                list.remove(i);
            } else if (p instanceof Molecule) {
                if (t == 2 && target == null) {
                    target = (Molecule) p;
                    list.remove(i);
                } else
                    qset = true;
            } else if (p instanceof beldetia.struc.MolAtom) {
                atom = (beldetia.struc.MolAtom) p;
                list.remove(i);
            } else if (p instanceof String) {
                qset = true;
            }
        }

        // set the query from the arguments unless a query string is already stored
        if (qstr == null) {
            query = null;
            qindices = null;
            if (!list.isEmpty())
                setQueryData(list);
        }

        // set target/query when not specified
        if (atom == null) {
            if (target == null)
                target = (Molecule) callback("mol", null);
            if (index == -1) {
                Object p = callback("atom", null);
                if (p != null)
                    index = getInt(p);
            }
        } else {
            if (target == null)
                target = (Molecule) atom.getParent();
            index = target.indexOf(atom);
        }
        if (query == null)
            query = (Molecule) callback("query", null);

        // get local cache
        Data data = null;
        // Cached results are keyed by function instance and atom index. They are discarded when the
        // target's graph invariant checksum no longer matches.
        if (isCached() && target != null) {
            String mid = getMID(index);
            data = (Data) target.getPropertyObject(mid);
            long grinvCC = target.getGrinvCC();
            if (data == null || data.getGrinvCC() != grinvCC) {
                // create new entry
                data = new Data(grinvCC);
                target.setPropertyObject(mid, data);
            } else {
                // return cached result
                switch (type) {
                    case 0:
                    case 3:
                        s.push(data.isMatched() ? TRUE : FALSE);
                        break;
                    case 1:
                    case 2:
                        s.push(new Double(data.getCount()));
                        break;
                }
                return;
            }
        }

        // get target fingerprint
        int[] tfingerprint = (int[]) callback("fingerprint", target);

        // test whether tfingerprint contains qfingerprint
        if (tfingerprint != null) {

            // get query fingerprint
            if (qstr != null) {
                // A string query never changes between calls, so its fingerprint is computed once
                // and reused.
                if (qfingerprint == null && fingerprintGenerator != null)
                    qfingerprint = fingerprintGenerator.getFingerprint(query);
            } else {
                qfingerprint = (int[]) callback("qfingerprint", query);
            }

            // filter out so easily
            if (qfingerprint != null) {
                // If a query fingerprint bit is missing from the target, no match is possible. No
                // match (FALSE or 0.0) is returned without searching.
                if (!FingerprintHandler.targetContainsQuery(qfingerprint, tfingerprint)) {
                    // return no match
                    s.push(type == 0 || type == 3 ? FALSE : new Double(0.0));
                    return;
                }

                // return undecided
                if (query == null || target == null) {
                    s.push(UNDECIDED);
                    return;
                }
            }
        }

        // initialize searcher
        if (searcher == null) {
            if (query == null)
                throw new ParseException("No query specified for match function.");
            searcher = new MolSearch();
            searcher.setLicenseEnvironment(licenseEnvironment);
            searcher.setStandardizer(standardizer, true, true);
            setSearchAttributes();
            searcher.setQuery(query);
        } else if (qstr == null) {
            if (query == null)
                throw new ParseException("No query specified for match function.");
            searcher.setQuery(query);
        }
        if (target == null)
            throw new ParseException("No target specified for match function.");
        searcher.setTarget(target);

        // set target atom
        int count = 0;
        try {
            // With a target atom, each selected query atom in turn is pinned to it. qindices comes
            // from setQueryData, or else covers every query atom.
            if (index != -1) {
                if (qindices == null) {
                    qindices = new int[query.getAtomCount()];
                    for (int i = 0; i < qindices.length; i++) {
                        qindices[i] = i;
                    }
                    qindices = removeRepetitions(qindices, query);
                }
                for (int i = 0; i < qindices.length; i++) {
                    // match the query atom with the target atom
                    searcher.clearMatch();
                    searcher.addMatch(qindices[i], index);
                    // check matching
                    switch (type) {
                        case 0:
                        case 3:
                            if (searcher.isMatching()) {
                                // return match
                                if (data != null)
                                    data.setMatched(true);
                                s.push(TRUE);
                                return;
                            }
                            break;
                        case 1:
                            // match count
                            count += searcher.getMatchCount();
                            break;
                        case 2:
                            // atom match count
                            if (searcher.isMatching())
                                count = 1;
                            break;
                    }
                    if (type == 2 && 0 < count)
                        break;
                }
            } else {
                switch (type) {
                    case 0:
                    case 3:
                        if (searcher.isMatching()) {
                            // return match
                            if (data != null)
                                data.setMatched(true);
                            s.push(TRUE);
                            return;
                        }
                        break;
                    case 1:
                        // match count
                        count += searcher.getMatchCount();
                        break;
                    case 2: {
                        // find number of query in target
                        Molecule q = null;
                        // Counts copies of the query by fusing one more copy in after each match.
                        // E.g. a target holding three copies matches queries of 1, 2 and 3 copies
                        // but not 4, giving 3. The original query is restored afterwards.
                        while (searcher.isMatching()) {
                            count++;
                            if (q == null)
                                q = query.cloneMolecule();
                            q.fuse(query.cloneMolecule());
                            searcher.setQuery(q);
                        }
                        searcher.setQuery(query);
                    }
                    break;
                }
            }
        } catch (SearchException e) {
            throw new ParseException(e);
        }
        // The cache entry was created with result 0, so leaving it untouched records a no-match;
        // only counts are written.
        switch (type) {
            case 0:
            case 3:
                // no match
                s.push(FALSE);
                break;
            case 1:
            case 2:
                // match count
                if (data != null)
                    data.setCount(count);
                s.push(new Double(count));
                break;
        }
    }

    /**
     * Sets the query from the last molecule or string argument.
     * The remaining arguments are atom map numbers selecting the query atoms
     * that are matched with the target atom; if none of them selects an atom,
     * all query atoms are used.
     */
    private void setQueryData(List list) throws ParseException {
        int size = list.size();
        if (size == 0)
            return;

        try {
            // get query string or molecule
            for (int i = size - 1; i >= 0; i--) {
                Object q = list.get(i);
                if (q instanceof Molecule) {
                    query = (Molecule) q;
                    list.remove(i);
                    break;
                } else if (q instanceof String) {
                    qstr = (String) q;
                    query = ConfigTools.getQueryMolecule((String) q, null, dir);
                    list.remove(i);
                    break;
                }
            }
            // Without a query argument, qindices stays null and every query atom is used.
            if (query == null)
                return;

            // the query has been removed from the list
            size--;

            // collect the query atoms with the given map numbers
            int[] qmaps = null;
            qindices = null;
            // Only atoms carrying a listed map number are used, collected in descending index
            // order. If no atom matches, every atom is used; e.g. maps 1 and 2 on a query lacking
            // them select all atoms.
            if (0 < size) {
                qmaps = new int[size];
                for (int j = 0; j < size; j++) {
                    qmaps[j] = getInt(list.get(j));
                }
                IntVector qatoms = new IntVector(size);
                for (int j = query.getAtomCount() - 1; j >= 0; --j) {
                    if (isQueryAtom(query.getAtom(j), qmaps))
                        qatoms.addElement(j);
                }
                if (!qatoms.isEmpty())
                    qindices = qatoms.toArray();
            }
            if (qindices == null) {
                qindices = new int[query.getAtomCount()];
                for (int i = 0; i < qindices.length; i++) {
                    qindices[i] = i;
                }
            }
            // Atoms with equal graph invariants are treated as one, keeping the first; e.g.
            // indices [0,1,2] with invariants [5,7,5] become [0,1].
            qindices = removeRepetitions(qindices, query);
        } catch (IOException e) {
            throw new ParseException(e);
        }
    }

    /**
     * Applies the search attributes stored in <code>this.attributes</code>.
     * The following properties are set:
     * <ul>
     * <li>stereo search type,
     * <li>double bond stereo matching mode,
     * <li>subgraph search,
     * <li>atom charge matching (exact, ignore),
     * <li>atom radical matching (exact, ignore),
     * <li>atom isotope matching (exact, ignore),
     * <li>exact query atom matching.
     * </ul>
     */
    private void setSearchAttributes() {
        // Without attributes the searcher keeps its existing options.
        if (attributes != null) {
            MolSearchOptions mso = searcher.getSearchOptions();
            // stereo search type
            mso.setStereoSearchType(attributes.isStereoSearch() ?
                    0 : 1);
            // double bond matching mode
            mso.setDoubleBondStereoMatchingMode(attributes.getDoubleBondStereoMatchingMode());
            // subgraph search
            mso.setSubgraphSearch(attributes.isSubgraphSearch());
            // atom matching type
            boolean exact = attributes.isExactAtomMatching();
            if (exact) {
                mso.setRadicalMatching(1);
                mso.setChargeMatching(1);
                mso.setIsotopeMatching(1);
            } else {
                mso.setRadicalMatching(0);
                mso.setChargeMatching(0);
                mso.setIsotopeMatching(0);
            }
            mso.setExactQueryAtomMatching(exact);
            // exact stereo matching
            mso.setStereoSearchType(attributes.isExactStereoMatching() ?
                    2 :
                    mso.getStereoSearchType() ==
                            2 ?
                                    0 :
                                    mso.getStereoSearchType());
            searcher.setSearchOptions(mso);
        }
    }

    /**
     * Drops the query atom indices whose graph invariant equals that of an earlier one.
     */
    private static int[] removeRepetitions(int[] qindices, Molecule query) {
        // Zero or one index cannot repeat, so the array is returned as is.
        if (qindices.length <= 1)
            return qindices;
        int[] grinv = new int[query.getAtomCount()];
        query.getGrinv(grinv);
        IntVector v = new IntVector(qindices.length);
        v.addElement(qindices[0]);
        for (int i = 1; i < qindices.length; i++) {
            if (isRepeatedGrinv(i, qindices, grinv))
                continue;
            v.addElement(qindices[i]);
        }
        return v.toArray();
    }

    private static boolean isRepeatedGrinv(int t, int[] qindices, int[] grinv) {
        int gi = grinv[qindices[t]];
        for (int i = t - 1; i >= 0; --i) {
            if (grinv[qindices[i]] == gi)
                return true;
        }
        return false;
    }

    /**
     * Checks if the given atom is mapped with one of <code>qmaps</code>
     *
     * @param atom  the atom to check
     * @param qmaps array of mapping to check atom against
     */
    private static boolean isQueryAtom(beldetia.struc.MolAtom atom, int[] qmaps) {
        // Null maps accept every atom.
        if (qmaps == null)
            return true;
        int map = atom.getAtomMap();
        for (int i = 0; i < qmaps.length; i++) {
            if (map == qmaps[i])
                return true;
        }
        return false;
    }

    /**
     * The key includes this function object's identity hash code. An
     * index of -1 stands for the whole target.
     */
    private String getMID(int index) {
        return "JEP_MATCH(" + System.identityHashCode(this) + "," + index + ")";
    }
}
