package beldetia.struc;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.openscience.cdk.graph.MinimumCycleBasis;

import beldetia.core.util.BondTable;

/**
 * A graph of atoms and bonds kept in index order. Atoms and bonds added to a plain graph (or a
 * {@link Molecule}) belong to it; a {@link SelectionMolecule} only refers to atoms and bonds of
 * other graphs. Connection tables, rings, fragments and invariants are computed on demand and
 * cached until the graph changes ({@link #getGrinvCC()}).
 */
public class MoleculeGraph implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    /**
     * How the valence of atoms is checked.
     */
    public enum ValenceCheckState {
        /** No valence check. */
        OFF,
        /** Check, but leave atoms of ambiguous aromatic rings unchecked. */
        AMBIGUOUS_AROMATIC_ATOMS_IGNORED,
        /** Check every atom. */
        FULL
    }

    /** Graph invariant option: distinguish stereo (parity and cis/trans). */
    public static final int GRINV_STEREO = 1;
    /** Graph invariant option: take only the graph (atom types and bonds) into account. */
    public static final int GRINV_NOHYDROGEN = 2;
    /** Graph invariant option: leave out charge, isotope and radical. */
    public static final int GRINV_NOCHARGE = 4;

    /** Atoms in index order. */
    protected MolAtom[] theAtoms = new MolAtom[8];
    /** Number of atoms. */
    protected int atomCount;
    /** Bonds in index order. */
    protected MolBond[] theBonds = new MolBond[8];
    /** Number of bonds. */
    protected int bondCount;

    private int dim;
    private long grinvCC;
    private ValenceCheckState valenceCheckState = ValenceCheckState.AMBIGUOUS_AROMATIC_ATOMS_IGNORED;

    private transient long cacheCC = -1;
    private transient int[][] ctab;
    private transient int[][] btab;
    private transient int[][] sssr;
    private transient int[][] sssrBonds;
    private transient boolean[] ringBond;
    private transient boolean[] ringAtom;
    private transient int[] fragIds;
    private transient int fragCount;
    private transient BondTable bondTable;

    public MoleculeGraph() {
    }

    // ------------------------------------------------------------------ owning

    /**
     * True if atoms and bonds added become this graph's own (their parent is set and the atoms'
     * bond lists are kept). Selections return false.
     */
    protected boolean isOwner() {
        return true;
    }

    /**
     * Called when the graph changes: increases the change counter and drops cached tables.
     */
    public void changed() {
        grinvCC++;
    }

    /**
     * Returns a counter that changes whenever the graph changes. Callers compare two values to
     * see whether cached results are still valid.
     */
    public long getGrinvCC() {
        return grinvCC;
    }

    /**
     * Increases the change counter without other changes, so that cached results computed from
     * the graph are made again.
     */
    public void incGrinvCCOnly() {
        grinvCC++;
    }

    // ------------------------------------------------------------------ atoms and bonds

    public int getAtomCount() {
        return atomCount;
    }

    public int getBondCount() {
        return bondCount;
    }

    public MolAtom getAtom(int i) {
        if (i < 0 || i >= atomCount) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        return theAtoms[i];
    }

    public MolBond getBond(int i) {
        if (i < 0 || i >= bondCount) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        return theBonds[i];
    }

    public MolAtom[] getAtomArray() {
        int n = getAtomCount();
        MolAtom[] a = new MolAtom[n];
        for (int i = 0; i < n; i++) {
            a[i] = getAtom(i);
        }
        return a;
    }

    public MolBond[] getBondArray() {
        int n = getBondCount();
        MolBond[] a = new MolBond[n];
        for (int i = 0; i < n; i++) {
            a[i] = getBond(i);
        }
        return a;
    }

    public boolean isEmpty() {
        return getAtomCount() == 0;
    }

    public int indexOf(MolAtom a) {
        if (a == null) {
            return -1;
        }
        int h = a.indexHint;
        if (h >= 0 && h < atomCount && theAtoms[h] == a) {
            return h;
        }
        for (int i = 0; i < atomCount; i++) {
            if (theAtoms[i] == a) {
                if (a.parent == this) {
                    a.indexHint = i;
                }
                return i;
            }
        }
        return -1;
    }

    public int indexOf(MolBond b) {
        if (b == null) {
            return -1;
        }
        int h = b.indexHint;
        if (h >= 0 && h < bondCount && theBonds[h] == b) {
            return h;
        }
        for (int i = 0; i < bondCount; i++) {
            if (theBonds[i] == b) {
                if (b.parent == this) {
                    b.indexHint = i;
                }
                return i;
            }
        }
        return -1;
    }

    public boolean contains(MolAtom a) {
        return indexOf(a) >= 0;
    }

    public boolean contains(MolBond b) {
        return indexOf(b) >= 0;
    }

    /**
     * Adds an atom at the end.
     */
    public void add(MolAtom a) {
        if (atomCount == theAtoms.length) {
            theAtoms = Arrays.copyOf(theAtoms, atomCount * 2 + 1);
        }
        theAtoms[atomCount] = a;
        if (isOwner()) {
            a.parent = this;
            a.indexHint = atomCount;
        }
        atomCount++;
        changed();
    }

    /**
     * Adds a bond at the end. In an owning graph the bond is also added to its atoms.
     */
    public void add(MolBond b) {
        addBond0(b);
        changed();
    }

    /**
     * Stores the bond without other changes.
     */
    protected void addBond0(MolBond b) {
        if (bondCount == theBonds.length) {
            theBonds = Arrays.copyOf(theBonds, bondCount * 2 + 1);
        }
        theBonds[bondCount] = b;
        if (isOwner()) {
            b.parent = this;
            b.indexHint = bondCount;
            b.atom1.addBond(b);
            b.atom2.addBond(b);
        }
        bondCount++;
    }

    /**
     * Sets the i-th atom (replaces the atom there, or appends if i is the atom count).
     */
    public void setAtom(int i, MolAtom a) {
        if (i == atomCount) {
            add(a);
            return;
        }
        theAtoms[i] = a;
        if (isOwner()) {
            a.parent = this;
            a.indexHint = i;
        }
        changed();
    }

    /**
     * Sets the i-th bond (replaces the bond there, or appends if i is the bond count).
     */
    public void setBond(int i, MolBond b) {
        if (i == bondCount) {
            addBond0(b);
            changed();
            return;
        }
        MolBond old = theBonds[i];
        theBonds[i] = b;
        if (isOwner()) {
            if (old != null) {
                old.atom1.removeBond(old);
                old.atom2.removeBond(old);
            }
            b.parent = this;
            b.indexHint = i;
            b.atom1.addBond(b);
            b.atom2.addBond(b);
        }
        changed();
    }

    /**
     * Inserts an atom at an index.
     */
    public void insertAtom(int i, MolAtom a) {
        add(a);
        System.arraycopy(theAtoms, i, theAtoms, i + 1, atomCount - 1 - i);
        theAtoms[i] = a;
        for (int k = i; k < atomCount; k++) {
            if (theAtoms[k].parent == this) {
                theAtoms[k].indexHint = k;
            }
        }
    }

    /**
     * Returns the bonds of an atom in this graph.
     */
    protected MolBond[] getBonds(MolAtom atom) {
        return atom.getBondArray();
    }

    /**
     * Removes an atom and its bonds.
     */
    public void removeAtom(MolAtom a) {
        int i = indexOf(a);
        if (i >= 0) {
            removeAtom(i);
        }
    }

    /**
     * Removes the i-th atom and its bonds.
     */
    public void removeAtom(int i) {
        MolAtom a = theAtoms[i];
        for (int k = bondCount - 1; k >= 0; k--) {
            MolBond b = theBonds[k];
            if (b.atom1 == a || b.atom2 == a) {
                removeBond(k);
            }
        }
        if (isOwner()) {
            // bonds of the atom that are not in this graph
            for (int k = a.bondCount - 1; k >= 0; k--) {
                MolBond b = a.bonds[k];
                MolAtom o = b.getOtherAtom(a);
                if (o != null) {
                    o.removeBond(b);
                }
            }
            a.clearBonds();
        }
        System.arraycopy(theAtoms, i + 1, theAtoms, i, atomCount - i - 1);
        theAtoms[--atomCount] = null;
        if (a.parent == this) {
            a.parent = null;
            a.indexHint = -1;
        }
        for (int k = i; k < atomCount; k++) {
            if (theAtoms[k].parent == this) {
                theAtoms[k].indexHint = k;
            }
        }
        changed();
    }

    public void removeBond(MolBond b) {
        int i = indexOf(b);
        if (i >= 0) {
            removeBond(i);
        }
    }

    public void removeBond(int i) {
        MolBond b = theBonds[i];
        System.arraycopy(theBonds, i + 1, theBonds, i, bondCount - i - 1);
        theBonds[--bondCount] = null;
        if (isOwner()) {
            b.atom1.removeBond(b);
            b.atom2.removeBond(b);
        }
        if (b.parent == this) {
            b.parent = null;
            b.indexHint = -1;
        }
        for (int k = i; k < bondCount; k++) {
            if (theBonds[k].parent == this) {
                theBonds[k].indexHint = k;
            }
        }
        changed();
    }

    /**
     * Removes every bond.
     */
    public void removeAllBonds() {
        for (int i = bondCount - 1; i >= 0; i--) {
            removeBond(i);
        }
    }

    /**
     * Removes every atom and bond.
     */
    public void clear() {
        if (isOwner()) {
            for (int i = 0; i < atomCount; i++) {
                if (theAtoms[i].parent == this) {
                    theAtoms[i].clearBonds();
                    theAtoms[i].parent = null;
                }
            }
            for (int i = 0; i < bondCount; i++) {
                if (theBonds[i].parent == this) {
                    theBonds[i].parent = null;
                }
            }
        }
        Arrays.fill(theAtoms, 0, atomCount, null);
        Arrays.fill(theBonds, 0, bondCount, null);
        atomCount = 0;
        bondCount = 0;
        changed();
    }

    /**
     * Merges atom a1 into a2: the bonds of a1 go to a2 (except a bond between them), then a1 is
     * removed.
     */
    public void mergeAtoms(MolAtom a1, MolAtom a2) {
        MolBond[] bs = a1.getBondArray();
        for (MolBond b : bs) {
            MolAtom o = b.getOtherAtom(a1);
            if (o == a2 || a2.getBondTo(o) != null) {
                removeBond(b);
            } else {
                b.replaceAtom(a1, a2);
            }
        }
        removeAtom(a1);
    }

    /**
     * Moves the atoms and bonds of another graph into this one.
     */
    public void fuse(MoleculeGraph g) {
        fuse(g, false);
    }

    /**
     * Moves the atoms and bonds of another graph into this one.
     *
     * @param check if true, atoms and bonds already in this graph are skipped
     */
    public void fuse(MoleculeGraph g, boolean check) {
        if (g == null || g == this) {
            return;
        }
        if (atomCount == 0) {
            dim = g.getDim(); // an empty graph takes the coordinates of the one fused in
        }
        MolAtom[] atoms = g.getAtomArray();
        MolBond[] bonds = g.getBondArray();
        boolean take = g.isOwner() && isOwner();
        if (take) {
            g.releaseAll();
        }
        for (MolAtom a : atoms) {
            if (!check || !contains(a)) {
                add(a);
            }
        }
        for (MolBond b : bonds) {
            if (!check || !contains(b)) {
                if (isOwner()) {
                    b.parent = this;
                }
                if (bondCount == theBonds.length) {
                    theBonds = Arrays.copyOf(theBonds, bondCount * 2 + 1);
                }
                b.indexHint = bondCount;
                theBonds[bondCount++] = b;
                if (isOwner()) {
                    b.atom1.addBond(b);
                    b.atom2.addBond(b);
                }
            }
        }
        changed();
    }

    /**
     * Empties the graph without touching the atoms' bond lists (they move to another graph).
     */
    void releaseAll() {
        Arrays.fill(theAtoms, 0, atomCount, null);
        Arrays.fill(theBonds, 0, bondCount, null);
        atomCount = 0;
        bondCount = 0;
        changed();
    }

    // ------------------------------------------------------------------ dimension

    public int getDim() {
        return dim;
    }

    public void setDim(int d) {
        dim = d;
    }

    // ------------------------------------------------------------------ copies

    /**
     * Copies this graph into another one: new atoms and bonds in the same order.
     */
    public void clonecopy(MoleculeGraph g) {
        g.clear();
        g.setDim(getDim());
        g.valenceCheckState = valenceCheckState;
        int n = getAtomCount();
        MolAtom[] map = new MolAtom[n];
        java.util.IdentityHashMap<MolAtom, MolAtom> amap = new java.util.IdentityHashMap<MolAtom, MolAtom>();
        for (int i = 0; i < n; i++) {
            MolAtom a = getAtom(i);
            map[i] = a.cloneAtom();
            amap.put(a, map[i]);
            g.add(map[i]);
        }
        int m = getBondCount();
        for (int i = 0; i < m; i++) {
            MolBond b = getBond(i);
            MolAtom a1 = amap.get(b.atom1);
            MolAtom a2 = amap.get(b.atom2);
            if (a1 == null || a2 == null) {
                continue;
            }
            MolBond nb = b.cloneBond(a1, a2);
            b.copyCTRefs(nb, amap.get(b.ctAtom1), amap.get(b.ctAtom4));
            g.add(nb);
        }
    }

    /**
     * Copies the graph into another one; the atoms of this graph whose indices are given are
     * copied (with the bonds between them).
     */
    public void clonecopy(int[] iatoms, MoleculeGraph g) {
        g.clear();
        g.setDim(getDim());
        java.util.IdentityHashMap<MolAtom, MolAtom> amap = new java.util.IdentityHashMap<MolAtom, MolAtom>();
        for (int i : iatoms) {
            MolAtom a = getAtom(i);
            MolAtom c = a.cloneAtom();
            amap.put(a, c);
            g.add(c);
        }
        for (int i = 0; i < getBondCount(); i++) {
            MolBond b = getBond(i);
            MolAtom a1 = amap.get(b.atom1);
            MolAtom a2 = amap.get(b.atom2);
            if (a1 != null && a2 != null) {
                MolBond nb = b.cloneBond(a1, a2);
                b.copyCTRefs(nb, amap.get(b.ctAtom1), amap.get(b.ctAtom4));
                g.add(nb);
            }
        }
    }

    /**
     * Returns a new, empty graph of the same kind.
     */
    public MoleculeGraph newInstance() {
        try {
            return getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            return new MoleculeGraph();
        }
    }

    @Override
    public Object clone() {
        MoleculeGraph g = newInstance();
        clonecopy(g);
        return g;
    }

    /**
     * Returns the graph holding every atom and bond (for molecules with R-groups or reaction
     * components the union of all parts); a plain graph returns itself.
     */
    public MoleculeGraph getGraphUnion() {
        return this;
    }

    // ------------------------------------------------------------------ tables

    private void validate() {
        long cc = getGrinvCC();
        if (cc != cacheCC) {
            ctab = null;
            btab = null;
            sssr = null;
            sssrBonds = null;
            ringBond = null;
            ringAtom = null;
            fragIds = null;
            bondTable = null;
            cacheCC = cc;
        }
    }

    /**
     * Returns the connection table: for each atom the indices of its neighbours in this graph.
     */
    public int[][] getCtab() {
        validate();
        if (ctab == null) {
            buildTables();
        }
        return ctab;
    }

    /**
     * Returns for each atom the indices of its bonds in this graph (same order as
     * {@link #getCtab()}).
     */
    public int[][] getBtab() {
        validate();
        if (btab == null) {
            buildTables();
        }
        return btab;
    }

    private void buildTables() {
        int n = getAtomCount();
        int m = getBondCount();
        int[] deg = new int[n];
        int[][] ends = new int[m][];
        for (int i = 0; i < m; i++) {
            MolBond b = getBond(i);
            int i1 = indexOf(b.getAtom1());
            int i2 = indexOf(b.getAtom2());
            if (i1 >= 0 && i2 >= 0) {
                ends[i] = new int[] {i1, i2};
                deg[i1]++;
                deg[i2]++;
            }
        }
        int[][] c = new int[n][];
        int[][] bt = new int[n][];
        for (int i = 0; i < n; i++) {
            c[i] = new int[deg[i]];
            bt[i] = new int[deg[i]];
            deg[i] = 0;
        }
        for (int i = 0; i < m; i++) {
            if (ends[i] == null) {
                continue;
            }
            int i1 = ends[i][0], i2 = ends[i][1];
            c[i1][deg[i1]] = i2;
            bt[i1][deg[i1]++] = i;
            c[i2][deg[i2]] = i1;
            bt[i2][deg[i2]++] = i;
        }
        ctab = c;
        btab = bt;
    }

    /**
     * Returns the bond table: bond index by the indices of its two atoms.
     */
    public BondTable getBondTable() {
        validate();
        if (bondTable == null) {
            bondTable = new BondTable(this);
        }
        return bondTable;
    }

    // ------------------------------------------------------------------ rings

    private void findRings() {
        validate();
        if (sssr != null) {
            return;
        }
        int[][] g = getCtab();
        int n = g.length;
        int[][] bt = getBtab();
        boolean[] rb = findCyclicBonds(g, bt, getBondCount());
        boolean[] ra = new boolean[n];
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < bt[i].length; k++) {
                if (rb[bt[i][k]]) {
                    ra[i] = true;
                }
            }
        }
        int[][] paths = new MinimumCycleBasis(g).paths();
        int[][] rings = new int[paths.length][];
        int[][] ringBonds = new int[paths.length][];
        for (int r = 0; r < paths.length; r++) {
            int[] p = paths[r];
            int len = p.length - 1;
            rings[r] = Arrays.copyOf(p, len);
            ringBonds[r] = new int[len];
            for (int k = 0; k < len; k++) {
                ringBonds[r][k] = bondIndex(p[k], p[k + 1]);
            }
        }
        ringAtom = ra;
        ringBond = rb;
        sssrBonds = ringBonds;
        sssr = rings;
    }

    /**
     * Marks the bonds that are not bridges (found by an iterative depth-first search with low
     * links): exactly the bonds in rings.
     */
    private static boolean[] findCyclicBonds(int[][] g, int[][] bt, int m) {
        int n = g.length;
        int[] disc = new int[n];
        int[] low = new int[n];
        int[] parentBond = new int[n];
        int[] next = new int[n];
        int[] stack = new int[n];
        boolean[] bridge = new boolean[m];
        int time = 0;
        java.util.Arrays.fill(disc, -1);
        for (int s = 0; s < n; s++) {
            if (disc[s] >= 0) {
                continue;
            }
            int sp = 0;
            stack[sp++] = s;
            disc[s] = low[s] = time++;
            parentBond[s] = -1;
            next[s] = 0;
            while (sp > 0) {
                int v = stack[sp - 1];
                if (next[v] < g[v].length) {
                    int k = next[v]++;
                    int w = g[v][k];
                    int b = bt[v][k];
                    if (b == parentBond[v]) {
                        continue;
                    }
                    if (disc[w] < 0) {
                        disc[w] = low[w] = time++;
                        parentBond[w] = b;
                        next[w] = 0;
                        stack[sp++] = w;
                    } else {
                        low[v] = Math.min(low[v], disc[w]);
                    }
                } else {
                    sp--;
                    if (sp > 0) {
                        int u = stack[sp - 1];
                        low[u] = Math.min(low[u], low[v]);
                        if (low[v] > disc[u]) {
                            bridge[parentBond[v]] = true;
                        }
                    }
                }
            }
        }
        boolean[] cyclic = new boolean[m];
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < bt[i].length; k++) {
                cyclic[bt[i][k]] = !bridge[bt[i][k]];
            }
        }
        return cyclic;
    }

    private int bondIndex(int i, int j) {
        int[][] g = getCtab();
        int[][] bt = getBtab();
        for (int k = 0; k < g[i].length; k++) {
            if (g[i][k] == j) {
                return bt[i][k];
            }
        }
        return -1;
    }

    /**
     * Returns the smallest set of smallest rings, each as atom indices in ring order.
     */
    public int[][] getSSSR() {
        findRings();
        return sssr;
    }

    /**
     * Returns the rings of the SSSR as bond indices.
     */
    public int[][] getSSSRBonds() {
        findRings();
        return sssrBonds;
    }

    /**
     * Returns the smallest set of smallest rings; same as {@link #getSSSR()}.
     */
    public int[][] getCSSR() {
        return getSSSR();
    }

    /**
     * Returns for each atom the indices of the SSSR rings that contain it.
     */
    public int[][] getSSSRIdxesForAtoms() {
        int[][] rings = getSSSR();
        int n = getAtomCount();
        int[] cnt = new int[n];
        for (int[] r : rings) {
            for (int a : r) {
                cnt[a]++;
            }
        }
        int[][] res = new int[n][];
        for (int i = 0; i < n; i++) {
            res[i] = new int[cnt[i]];
            cnt[i] = 0;
        }
        for (int k = 0; k < rings.length; k++) {
            for (int a : rings[k]) {
                res[a][cnt[a]++] = k;
            }
        }
        return res;
    }

    /**
     * Returns true if the i-th bond is in a ring.
     */
    public boolean isRingBond(int i) {
        findRings();
        return i >= 0 && i < ringBond.length && ringBond[i];
    }

    /**
     * Returns true if the i-th atom is in a ring.
     */
    public boolean isRingAtom(int i) {
        findRings();
        return i >= 0 && i < ringAtom.length && ringAtom[i];
    }

    /**
     * Returns the size of the smallest SSSR ring that contains the atom, 0 if none.
     */
    public int getSmallestRingSizeForIdx(int i) {
        int best = 0;
        for (int[] r : getSSSR()) {
            for (int a : r) {
                if (a == i && (best == 0 || r.length < best)) {
                    best = r.length;
                }
            }
        }
        return best;
    }

    /**
     * Returns the number of SSSR rings that contain the atom.
     */
    public int getRingCountOfAtom(MolAtom a) {
        int i = indexOf(a);
        int c = 0;
        for (int[] r : getSSSR()) {
            for (int k : r) {
                if (k == i) {
                    c++;
                }
            }
        }
        return c;
    }

    // ------------------------------------------------------------------ fragments

    private void findFragIds() {
        validate();
        if (fragIds != null) {
            return;
        }
        int[][] g = getCtab();
        int n = g.length;
        int[] ids = new int[n];
        Arrays.fill(ids, -1);
        int f = 0;
        int[] stack = new int[n];
        for (int s = 0; s < n; s++) {
            if (ids[s] >= 0) {
                continue;
            }
            int sp = 0;
            stack[sp++] = s;
            ids[s] = f;
            while (sp > 0) {
                int v = stack[--sp];
                for (int w : g[v]) {
                    if (ids[w] < 0) {
                        ids[w] = f;
                        stack[sp++] = w;
                    }
                }
            }
            f++;
        }
        fragIds = ids;
        fragCount = f;
    }

    /**
     * Returns for each atom the index of its fragment (connected component), numbered by the
     * first atom of each fragment.
     */
    public int[] getFragIds() {
        findFragIds();
        return fragIds.clone();
    }

    /**
     * Returns the number of fragments (connected components).
     */
    public int getFragCount() {
        findFragIds();
        return fragCount;
    }

    /**
     * Returns the number of fragments; the option is accepted for compatibility, coordinate
     * bonds connect like other bonds.
     */
    public int getFragCount(int opt) {
        return getFragCount();
    }

    /**
     * Returns the atom indices of each fragment.
     */
    public int[][] getFragments() {
        findFragIds();
        int[] cnt = new int[fragCount];
        for (int id : fragIds) {
            cnt[id]++;
        }
        int[][] res = new int[fragCount][];
        for (int f = 0; f < fragCount; f++) {
            res[f] = new int[cnt[f]];
            cnt[f] = 0;
        }
        for (int i = 0; i < fragIds.length; i++) {
            res[fragIds[i]][cnt[fragIds[i]]++] = i;
        }
        return res;
    }

    /**
     * Puts the atoms and bonds of the fragment that contains the i-th atom into a selection.
     */
    public SelectionMolecule findFrag(int i, SelectionMolecule frag) {
        findFragIds();
        int id = fragIds[i];
        frag.clear();
        for (int k = 0; k < fragIds.length; k++) {
            if (fragIds[k] == id) {
                frag.add(getAtom(k));
            }
        }
        for (int k = 0; k < getBondCount(); k++) {
            MolBond b = getBond(k);
            int i1 = indexOf(b.getAtom1());
            if (i1 >= 0 && fragIds[i1] == id && indexOf(b.getAtom2()) >= 0) {
                frag.add(b);
            }
        }
        return frag;
    }

    /**
     * Returns copies of the fragments as graphs of the given class.
     */
    @SuppressWarnings("unchecked")
    public <C extends MoleculeGraph> C[] findFrags(Class<C> cls) {
        int[][] frags = getFragments();
        C[] res = (C[]) Array.newInstance(cls, frags.length);
        for (int f = 0; f < frags.length; f++) {
            try {
                res[f] = cls.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
            clonecopy(frags[f], res[f]);
            copyFragData(res[f], frags[f]);
        }
        return res;
    }

    /**
     * Returns copies of the fragments; the option is accepted for compatibility (coordinate
     * bonds connect like other bonds).
     */
    public <C extends MoleculeGraph> C[] findFrags(Class<C> cls, int opt) {
        return findFrags(cls);
    }

    /**
     * Hook for subclasses: copies molecule level data into a fragment.
     */
    protected void copyFragData(MoleculeGraph frag, int[] atoms) {
    }

    // ------------------------------------------------------------------ valence

    public boolean isValenceCheckEnabled() {
        return valenceCheckState != ValenceCheckState.OFF;
    }

    public void setValenceCheckEnabled(boolean b) {
        valenceCheckState = b ? ValenceCheckState.AMBIGUOUS_AROMATIC_ATOMS_IGNORED : ValenceCheckState.OFF;
    }

    public ValenceCheckState getValenceCheckState() {
        return valenceCheckState;
    }

    public void setValenceCheckState(ValenceCheckState s) {
        valenceCheckState = s;
    }

    /**
     * Checks the valence of every atom (if the check is enabled).
     */
    public void valenceCheck() {
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            if (isValenceCheckEnabled()) {
                a.valenceCheck();
            } else {
                a.setValenceError(false);
            }
        }
    }

    /**
     * Checks the valence of some atoms.
     */
    public void valenceCheck(List<MolAtom> atoms) {
        for (MolAtom a : atoms) {
            if (isValenceCheckEnabled()) {
                a.valenceCheck();
            }
        }
    }

    /**
     * Returns true if an atom has a valence error (after {@link #valenceCheck()}).
     */
    public boolean hasValenceError() {
        valenceCheck();
        for (int i = 0; i < getAtomCount(); i++) {
            if (getAtom(i).hasValenceError()) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ queries

    /**
     * Returns true if an atom or bond has query features.
     */
    public boolean isQuery() {
        for (int i = 0; i < getAtomCount(); i++) {
            if (getAtom(i).isQuery()) {
                return true;
            }
        }
        for (int i = 0; i < getBondCount(); i++) {
            if (getBond(i).isQuery()) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ invariants

    /**
     * Computes graph invariants: atoms in equivalent positions get the same number.
     *
     * @param gi array of at least atom count length to fill
     * @return the number of different invariants
     */
    public int getGrinv(int[] gi) {
        return getGrinv(gi, 0);
    }

    /**
     * Computes graph invariants with options ({@link #GRINV_STEREO},
     * {@link #GRINV_NOHYDROGEN}, {@link #GRINV_NOCHARGE}).
     */
    public int getGrinv(int[] gi, int options) {
        int n = getAtomCount();
        int[][] g = getCtab();
        int[][] bt = getBtab();
        long[] inv = new long[n];
        for (int i = 0; i < n; i++) {
            MolAtom a = getAtom(i);
            long v = a.getAtno();
            v = v * 16 + Math.min(g[i].length, 15);
            if ((options & GRINV_NOHYDROGEN) == 0) {
                v = v * 16 + Math.min(a.getImplicitHcount(), 15);
            }
            if ((options & GRINV_NOCHARGE) == 0) {
                v = v * 32 + (a.getCharge() + 16);
                v = v * 512 + a.getMassno();
                v = v * 8 + a.getRadical() % 8;
            }
            if ((options & GRINV_STEREO) != 0) {
                v = v * 4 + getLocalParity(i);
            }
            if (a.getAtno() == MolAtom.PSEUDO && a.getAliasstr() != null) {
                v = v * 31 + a.getAliasstr().hashCode();
            }
            if (a.getAtno() == MolAtom.RGROUP) {
                v = v * 128 + a.getRgroup();
            }
            inv[i] = v;
        }
        int[] rank = rank(inv);
        int classes = countClasses(rank);
        while (true) {
            long[] next = new long[n];
            for (int i = 0; i < n; i++) {
                long[] nb = new long[g[i].length];
                for (int k = 0; k < g[i].length; k++) {
                    MolBond b = getBond(bt[i][k]);
                    long bv = b.getType();
                    if ((options & GRINV_STEREO) != 0) {
                        bv = bv * 8 + ((b.getFlags() & MolBond.STEREO2_MASK) >> 6);
                    }
                    nb[k] = rank[g[i][k]] * 64L + bv;
                }
                Arrays.sort(nb);
                long h = rank[i];
                for (long x : nb) {
                    h = h * 1000003L + x;
                }
                next[i] = h;
            }
            int[] nr = rankPairs(rank, next);
            int nc = countClasses(nr);
            rank = nr;
            if (nc == classes) {
                break;
            }
            classes = nc;
        }
        System.arraycopy(rank, 0, gi, 0, n);
        return classes;
    }

    private static int countClasses(int[] rank) {
        int[] s = rank.clone();
        Arrays.sort(s);
        int c = 0;
        for (int i = 0; i < s.length; i++) {
            if (i == 0 || s[i] != s[i - 1]) {
                c++;
            }
        }
        return c;
    }

    private static int[] rank(long[] v) {
        int n = v.length;
        Integer[] idx = new Integer[n];
        for (int i = 0; i < n; i++) {
            idx[i] = i;
        }
        Arrays.sort(idx, (a, b) -> Long.compare(v[a], v[b]));
        int[] r = new int[n];
        int cur = 0;
        for (int i = 0; i < n; i++) {
            if (i > 0 && v[idx[i]] != v[idx[i - 1]]) {
                cur++;
            }
            r[idx[i]] = cur;
        }
        return r;
    }

    private static int[] rankPairs(int[] old, long[] v) {
        int n = v.length;
        Integer[] idx = new Integer[n];
        for (int i = 0; i < n; i++) {
            idx[i] = i;
        }
        Arrays.sort(idx, (a, b) -> old[a] != old[b] ? Integer.compare(old[a], old[b]) : Long.compare(v[a], v[b]));
        int[] r = new int[n];
        int cur = 0;
        for (int i = 0; i < n; i++) {
            if (i > 0 && (old[idx[i]] != old[idx[i - 1]] || v[idx[i]] != v[idx[i - 1]])) {
                cur++;
            }
            r[idx[i]] = cur;
        }
        return r;
    }

    // ------------------------------------------------------------------ stereo

    /**
     * Returns the parity of the i-th atom (1 odd, 2 even, 0 none) in the molfile convention:
     * the neighbours are taken in index order with hydrogens last. The parity comes from the
     * wedges (2D) or the coordinates (3D) if the graph has coordinates, else from the stored
     * local parity (see {@link #setLocalParity(int, int)}).
     */
    public int getParity(int i) {
        return Stereo.parity(this, i);
    }

    /**
     * Returns the parity of the i-th atom; the same as {@link #getParity(int)}.
     */
    public int getLocalParity(int i) {
        return Stereo.parity(this, i);
    }

    /**
     * Stores the parity of an atom for structures without coordinates.
     */
    public void setLocalParity(int i, int parity) {
        getAtom(i).localParity = parity;
        changed();
    }

    /**
     * Sets the parity (1 odd, 2 even) of the i-th atom: by its wedges in 2D, else as the stored
     * parity. Returns false if no wedge could be set.
     */
    public boolean setParity(int i, int parity) {
        if (getDim() == 2 && hasCoordinates()) {
            return Stereo.wedgeForParity(this, i, parity);
        }
        setLocalParity(i, parity);
        return true;
    }

    /**
     * Stores parities for structures without coordinates.
     *
     * @param idx atom indices
     * @param parities the parities (1 odd, 2 even)
     * @param set if false, only atoms without a parity get one
     */
    public boolean setLocalParity(int[] idx, int[] parities, boolean set) {
        for (int k = 0; k < idx.length; k++) {
            MolAtom a = getAtom(idx[k]);
            if (set || a.localParity == 0) {
                a.localParity = parities[k];
            }
        }
        changed();
        return true;
    }

    /**
     * True if the bond is a double bond that can have a cis/trans configuration: each end has
     * two different substituents (or one) and the bond is not in a small ring.
     */
    public boolean canBeCT(MolBond b) {
        return Stereo.isCisTransCandidate(this, b);
    }

    /**
     * Returns the CIP chirality of the i-th atom: 16 (R), 8 (S), 3 (a stereocenter without
     * given configuration) or 0 (no stereocenter).
     */
    public int getChirality(int i) {
        return Stereo.chirality(this, i);
    }

    /**
     * Sets the chirality (16 R, 8 S) of the i-th atom by changing the wedges or the stored
     * parity. Returns false if the atom is no stereocenter.
     */
    public boolean setChirality(int i, int c) {
        return Stereo.setChirality(this, i, c);
    }

    /**
     * Sets the chirality; the reference coordinates are not needed here.
     */
    public boolean setChirality(int i, int c, DPoint3[] ref) {
        return setChirality(i, c);
    }

    /**
     * Returns the cis/trans state (MolBond.CIS, TRANS, CIS|TRANS or 0) of a double bond
     * relative to the ligands a1 (of the bond's first atom) and a4 (of the second).
     */
    public int getStereo2(MolBond b, MolAtom a1, MolAtom a4, boolean grcheck) {
        if (grcheck && !Stereo.isCisTransCandidate(this, b)) {
            return 0;
        }
        return b.calcStereo2(a1, a4);
    }

    /**
     * Returns the cis/trans state of the double bond between atoms i2 and i3 relative to their
     * ligands i1 and i4.
     */
    public int getStereo2(int i1, int i2, int i3, int i4) {
        MolAtom a2 = getAtom(i2), a3 = getAtom(i3);
        MolBond b = a2.getBondTo(a3);
        if (b == null) {
            return 0;
        }
        MolAtom a1 = getAtom(i1), a4 = getAtom(i4);
        if (b.getAtom1() == a3) {
            MolAtom t = a1;
            a1 = a4;
            a4 = t;
        }
        return b.calcStereo2(a1, a4);
    }

    /**
     * Sets the hybridization state of every atom (MolAtom.HS_SP3, HS_SP2, HS_SP, HS_S).
     */
    public void calcHybridization() {
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            int doubles = 0, triples = 0, arom = 0;
            for (int k = 0; k < a.getBondCount(); k++) {
                int t = a.getBond(k).getType();
                if (t == MolBond.DOUBLE) {
                    doubles++;
                } else if (t == MolBond.TRIPLE) {
                    triples++;
                } else if (t == MolBond.AROMATIC) {
                    arom++;
                }
            }
            int hs;
            if (a.getAtno() == 1 || a.getBondCount() + a.getImplicitHcount() <= 1 && triples == 0 && doubles == 0) {
                hs = a.getAtno() == 1 ? MolAtom.HS_S : MolAtom.HS_SP3;
            } else if (triples > 0 || doubles > 1) {
                hs = MolAtom.HS_SP;
            } else if (doubles == 1 || arom > 0) {
                hs = MolAtom.HS_SP2;
            } else {
                hs = MolAtom.HS_SP3;
            }
            a.setHybridizationState(hs);
        }
    }

    // ------------------------------------------------------------------ geometry

    /**
     * Returns true if some atoms have different coordinates.
     */
    public boolean hasCoordinates() {
        int n = getAtomCount();
        for (int i = 1; i < n; i++) {
            MolAtom a = getAtom(i), b = getAtom(0);
            if (a.getX() != b.getX() || a.getY() != b.getY() || a.getZ() != b.getZ()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the geometric center of the atoms.
     */
    public DPoint3 calcCenter() {
        DPoint3 c = new DPoint3();
        int n = getAtomCount();
        for (int i = 0; i < n; i++) {
            MolAtom a = getAtom(i);
            c.x += a.getX();
            c.y += a.getY();
            c.z += a.getZ();
        }
        if (n > 0) {
            c.scale(1.0 / n);
        }
        return c;
    }

    /**
     * Returns the smallest and largest coordinates: {min, max}.
     */
    public DPoint3[] getEnclosingCube() {
        DPoint3 min = new DPoint3(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
        DPoint3 max = new DPoint3(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            min.x = Math.min(min.x, a.getX());
            min.y = Math.min(min.y, a.getY());
            min.z = Math.min(min.z, a.getZ());
            max.x = Math.max(max.x, a.getX());
            max.y = Math.max(max.y, a.getY());
            max.z = Math.max(max.z, a.getZ());
        }
        return new DPoint3[] {min, max};
    }

    /**
     * Moves every atom by a vector.
     */
    public void moveBy(DPoint3 v) {
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            a.setXYZ(a.getX() + v.x, a.getY() + v.y, a.getZ() + v.z);
        }
    }

    /**
     * Returns the average bond length, or 1.54 if there are no bonds with length.
     */
    public double getDesiredLength() {
        double s = 0;
        int c = 0;
        for (int i = 0; i < getBondCount(); i++) {
            double l = getBond(i).getLength();
            if (l > 0) {
                s += l;
                c++;
            }
        }
        return c == 0 ? 1.54 : s / c;
    }

    // ------------------------------------------------------------------ misc

    /**
     * Sets the set sequence number of every atom.
     */
    public void setAtomSetSeqs(int s) {
        for (int i = 0; i < getAtomCount(); i++) {
            getAtom(i).setSetSeq(s);
        }
    }

    /**
     * Sets the set sequence number of every bond.
     */
    public void setBondSetSeqs(int s) {
        for (int i = 0; i < getBondCount(); i++) {
            getBond(i).setSetSeq(s);
        }
    }

    /**
     * Clears the extra labels of the atoms.
     */
    public void clearExtraLabels() {
        for (int i = 0; i < getAtomCount(); i++) {
            getAtom(i).setExtraLabel(null);
        }
    }

    /**
     * Returns the atom indices of the graph's atoms in another graph.
     */
    public int[] indicesIn(MoleculeGraph g) {
        int[] r = new int[getAtomCount()];
        for (int i = 0; i < r.length; i++) {
            r[i] = g.indexOf(getAtom(i));
        }
        return r;
    }

    /**
     * Returns the ligands (as atoms) of every atom, following the connection table.
     */
    public List<MolAtom> getNeighbours(MolAtom a) {
        List<MolAtom> l = new ArrayList<MolAtom>();
        int i = indexOf(a);
        if (i >= 0) {
            for (int j : getCtab()[i]) {
                l.add(getAtom(j));
            }
        }
        return l;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getAtomCount() + " atoms, " + getBondCount() + " bonds]";
    }
}
