package beldetia.struc;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import beldetia.formats.MolExporter;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.sgroup.MulticenterSgroup;

/**
 * A molecule: a graph of atoms and bonds with a name, a comment, named properties (such as SDF
 * data fields), S-groups and a document for graphical objects. Chemistry (aromaticity,
 * hydrogens, coordinates, formula) is done here, the heavy parts through {@link CDKConverter}.
 */
public class Molecule extends MoleculeGraph {
    private static final long serialVersionUID = 1L;

    /** Option of {@link #aromatize(int)}: the general aromaticity model (as SMILES writes it). */
    public static final int AROM_GENERAL = 0;
    /** Option of {@link #aromatize(int)}: basic aromaticity (six-membered rings and the like). */
    public static final int AROM_BASIC = 1;
    /** Option of {@link #aromatize(int)}: loose aromaticity. */
    public static final int AROM_LOOSE = 2;

    /** Option of {@link #implicitizeHydrogens(int)}: also isotopes. */
    public static final int ISOTOPE_H = 1;
    /** Option of {@link #implicitizeHydrogens(int)}: also mapped hydrogens. */
    public static final int MAPPED_H = 2;

    private String name = "";
    private String comment;
    private MPropertyContainer props = new MPropertyContainer();
    private List<Sgroup> sgroups = new ArrayList<Sgroup>();
    private transient MDocument document;
    private String inputFormat;
    private boolean absStereo;

    public Molecule() {
    }

    // ------------------------------------------------------------------ name, comment

    public String getName() {
        return name;
    }

    public void setName(String s) {
        name = s == null ? "" : s;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String s) {
        comment = s;
    }

    public boolean isAbsStereo() {
        return absStereo;
    }

    public void setAbsStereo(boolean b) {
        absStereo = b;
    }

    public String getInputFormat() {
        return inputFormat;
    }

    public void setInputFormat(String f) {
        inputFormat = f;
    }

    /**
     * Returns false for a plain molecule; reactions return true.
     */
    public boolean isReaction() {
        return false;
    }

    // ------------------------------------------------------------------ properties

    public MPropertyContainer properties() {
        return props;
    }

    /**
     * Returns a property as a string, or null.
     */
    public String getProperty(String key) {
        return props.getString(key);
    }

    /**
     * Sets a string property; null removes it.
     */
    public void setProperty(String key, String value) {
        props.set(key, value);
    }

    public Object getPropertyObject(String key) {
        return props.getObject(key);
    }

    public void setPropertyObject(String key, Object value) {
        props.set(key, value);
    }

    public int getPropertyCount() {
        return props.size();
    }

    public String getPropertyKey(int i) {
        return props.getKey(i);
    }

    public String[] getPropertyKeys() {
        return props.getKeys();
    }

    public void clearProperties() {
        props.clear();
    }

    // ------------------------------------------------------------------ document

    /**
     * Returns the document holding this molecule and its graphical objects; made on first use.
     */
    public MDocument getDocument() {
        if (document == null) {
            document = new MDocument(this);
        }
        return document;
    }

    public void setDocument(MDocument d) {
        document = d;
    }

    // ------------------------------------------------------------------ S-groups

    public int getSgroupCount() {
        return sgroups.size();
    }

    public Sgroup getSgroup(int i) {
        return sgroups.get(i);
    }

    public Sgroup[] getSgroupArray() {
        return sgroups.toArray(new Sgroup[sgroups.size()]);
    }

    public int indexOf(Sgroup sg) {
        return sgroups.indexOf(sg);
    }

    public void addSgroup(Sgroup sg) {
        addSgroup(sg, true);
    }

    /**
     * Makes this molecule hold the S-group list of another one (an R-group molecule holds
     * those of its root).
     */
    void useSgroupsOf(Molecule m) {
        sgroups = m.sgroups;
    }

    /**
     * Adds an S-group.
     *
     * @param sg the S-group
     * @param addAtoms if true, the atoms of the S-group not yet in the molecule are added too
     */
    public void addSgroup(Sgroup sg, boolean addAtoms) {
        if (!sgroups.contains(sg)) {
            sgroups.add(sg);
        }
        sg.setParentMolecule(this);
        if (addAtoms) {
            for (MolAtom a : sg.getAtomArray()) {
                if (!contains(a)) {
                    add(a);
                }
            }
        }
    }

    public void removeSgroup(Sgroup sg) {
        sgroups.remove(sg);
        for (Sgroup c : sg.getChildSgroups()) {
            c.setParentSgroup(null);
        }
        if (sg.getParentSgroup() != null) {
            sg.getParentSgroup().removeChildSgroup(sg);
        }
    }

    /**
     * Adds an atom to an S-group, adding the S-group to the molecule if it is not in it yet
     * (or removes the atom from the S-group).
     */
    public void setSgroupParent(MolAtom a, Sgroup sg, boolean add) {
        if (add) {
            if (!contains(a)) {
                add(a);
            }
            if (!sgroups.contains(sg)) {
                addSgroup(sg, false);
            }
            sg.add(a);
        } else {
            sg.remove(a);
        }
    }

    /**
     * Removes an S-group, keeping its atoms.
     */
    public void ungroupSgroup(Sgroup sg) {
        removeSgroup(sg);
    }

    public void ungroupSgroup(int i) {
        removeSgroup(sgroups.get(i));
    }

    /**
     * Removes every S-group, keeping the atoms.
     */
    public void ungroupSgroups() {
        for (int i = sgroups.size() - 1; i >= 0; i--) {
            removeSgroup(sgroups.get(i));
        }
    }

    /**
     * Removes the S-groups of the given types, keeping the atoms.
     */
    public void ungroupSgroups(int[] types) {
        for (int i = sgroups.size() - 1; i >= 0; i--) {
            for (int t : types) {
                if (sgroups.get(i).getType() == t) {
                    removeSgroup(sgroups.get(i));
                    break;
                }
            }
        }
    }

    /**
     * Expands every contracted S-group (abbreviation).
     */
    public void expandSgroups() {
        for (Sgroup sg : sgroups) {
            sg.expand(0);
        }
    }

    /**
     * Expands the S-groups with options; the options are not needed here.
     */
    public void expandSgroups(int opts) {
        expandSgroups();
    }

    /**
     * Contracts every S-group that can be contracted.
     */
    public void contractSgroups() {
        for (Sgroup sg : sgroups) {
            sg.contract(0);
        }
    }

    /**
     * Sets the contracted display state of the S-groups that can be contracted.
     */
    public void setGUIContracted(boolean b) {
        for (Sgroup sg : sgroups) {
            if (sg.isExpandable()) {
                sg.setXState(b ? Sgroup.XSTATE_C : Sgroup.XSTATE_X);
            }
        }
    }

    /**
     * Returns the multicenter S-group whose central atom is the given atom, or null.
     */
    public MulticenterSgroup findContainingMulticenterSgroup(MolAtom a) {
        for (Sgroup sg : sgroups) {
            if (sg instanceof MulticenterSgroup) {
                MulticenterSgroup m = (MulticenterSgroup) sg;
                if (m.getCentralAtom() == a || m.contains(a)) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Returns the S-group that contains the atom (the innermost one), or null.
     */
    public Sgroup findSmallestSgroupContaining(MolAtom a) {
        Sgroup best = null;
        for (Sgroup sg : sgroups) {
            if (sg.contains(a) && (best == null || sg.getAtomCount() < best.getAtomCount())) {
                best = sg;
            }
        }
        return best;
    }

    @Override
    public void removeAtom(int i) {
        MolAtom a = getAtom(i);
        super.removeAtom(i);
        for (int k = sgroups.size() - 1; k >= 0; k--) {
            Sgroup sg = sgroups.get(k);
            sg.remove(a);
        }
    }

    // ------------------------------------------------------------------ copies

    @Override
    public void clonecopy(MoleculeGraph g) {
        super.clonecopy(g);
        if (g instanceof Molecule) {
            copyMoleculeData((Molecule) g, null);
        }
    }

    @Override
    public void clonecopy(int[] iatoms, MoleculeGraph g) {
        super.clonecopy(iatoms, g);
        if (g instanceof Molecule) {
            Molecule m = (Molecule) g;
            m.name = name;
            m.comment = comment;
            m.props = props.clone();
            m.absStereo = absStereo;
            m.inputFormat = inputFormat;
        }
    }

    /**
     * Copies name, properties and S-groups into a copy that has the atoms in the same order.
     */
    void copyMoleculeData(Molecule m, IdentityHashMap<MolAtom, MolAtom> amap) {
        m.name = name;
        m.comment = comment;
        m.props = props.clone();
        m.absStereo = absStereo;
        m.inputFormat = inputFormat;
        m.sgroups.clear();
        if (amap == null) {
            amap = new IdentityHashMap<MolAtom, MolAtom>();
            int n = Math.min(getAtomCount(), m.getAtomCount());
            for (int i = 0; i < n; i++) {
                amap.put(getAtom(i), m.getAtom(i));
            }
        }
        IdentityHashMap<Sgroup, Sgroup> smap = new IdentityHashMap<Sgroup, Sgroup>();
        for (Sgroup sg : sgroups) {
            Sgroup c = sg.cloneSgroup(m, amap);
            smap.put(sg, c);
            m.sgroups.add(c);
        }
        for (Sgroup sg : sgroups) {
            if (sg.getParentSgroup() != null && smap.containsKey(sg.getParentSgroup())) {
                smap.get(sg.getParentSgroup()).addChildSgroup(smap.get(sg));
            }
        }
    }

    @Override
    protected void copyFragData(MoleculeGraph frag, int[] atoms) {
        if (frag instanceof Molecule) {
            Molecule m = (Molecule) frag;
            m.name = name;
            m.props = props.clone();
            m.absStereo = absStereo;
        }
    }

    /**
     * Returns a copy of the molecule (atoms, bonds, properties, S-groups), without the
     * document.
     */
    public Molecule cloneMolecule() {
        Molecule m = (Molecule) newInstance();
        clonecopy(m);
        return m;
    }

    /**
     * Returns a copy of the molecule together with a copy of its document.
     */
    public Molecule cloneMoleculeWithDocument() {
        Molecule m = cloneMolecule();
        if (document != null) {
            MDocument d = new MDocument(m);
            for (int i = 0; i < document.getObjectCount(); i++) {
                Object o = document.getObject(i);
                if (o != this) {
                    d.addObject(o);
                }
            }
            m.document = d;
        }
        return m;
    }

    @Override
    public Object clone() {
        return cloneMolecule();
    }

    /**
     * Moves the molecule's atoms and bonds into one new molecule per fragment, which it returns;
     * the molecule is left empty.
     */
    public Molecule[] convertToFrags() {
        int[] ids = getFragIds();
        Molecule[] frags = new Molecule[getFragCount()];
        for (int f = 0; f < frags.length; f++) {
            frags[f] = new Molecule();
            frags[f].setDim(getDim());
            copyFragData(frags[f], null);
        }
        for (int i = 0; i < getAtomCount(); i++) {
            frags[ids[i]].add(getAtom(i));
        }
        for (int j = 0; j < getBondCount(); j++) {
            frags[ids[indexOf(getBond(j).getAtom1())]].add(getBond(j));
        }
        clear();
        return frags;
    }

    // ------------------------------------------------------------------ import support

    /**
     * Prepares the molecule for reading a new structure into it: removes atoms, bonds,
     * properties and S-groups and records the format.
     */
    public void clearForImport(String fmt) {
        clear();
        sgroups.clear();
        props.clear();
        name = "";
        comment = null;
        absStereo = false;
        document = null;
        inputFormat = fmt;
        setDim(0);
    }

    /**
     * Returns the i-th atom set to the given atomic number, reusing the atom there or adding a
     * new one. Used by importers that read a series of structures into one molecule.
     */
    public MolAtom reuseAtom(int atno, int i) {
        if (i < getAtomCount()) {
            MolAtom a = getAtom(i);
            a.setAtno(atno);
            return a;
        }
        MolAtom a = new MolAtom(atno);
        add(a);
        return a;
    }

    /**
     * Removes the atoms after the first n after reuse.
     */
    public void endReuse(int n) {
        for (int i = getAtomCount() - 1; i >= n; i--) {
            removeAtom(i);
        }
    }

    // ------------------------------------------------------------------ formats

    /**
     * Returns the molecule in a text format such as "smiles", "mol" or "sdf", with options
     * after a colon. Throws IllegalArgumentException if the format is not known or the export
     * fails.
     */
    public String toFormat(String fmt) {
        try {
            return MolExporter.exportToFormat(this, fmt);
        } catch (MolExportException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Returns the molecule in a binary format such as "png".
     */
    public byte[] toBinFormat(String fmt) {
        try {
            return MolExporter.exportToBinFormat(this, fmt);
        } catch (MolExportException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Returns the molecule in the object the format's exporter makes (a string, bytes or an
     * image).
     */
    public Object toObject(String fmt) {
        try {
            return MolExporter.exportToObject(this, fmt);
        } catch (MolExportException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Returns the molecule in a text format; throws MolExportException if that fails.
     */
    public String exportToFormat(String fmt) throws MolExportException {
        return MolExporter.exportToFormat(this, fmt);
    }

    public byte[] exportToBinFormat(String fmt) throws MolExportException {
        return MolExporter.exportToBinFormat(this, fmt);
    }

    public Object exportToObject(String fmt) throws MolExportException {
        return MolExporter.exportToObject(this, fmt);
    }

    // ------------------------------------------------------------------ chemistry

    /**
     * Converts the molecule to aromatic form with the general model.
     */
    public void aromatize() {
        aromatize(AROM_GENERAL);
    }

    /**
     * Converts to aromatic form (true) or to Kekulé form (false).
     */
    public void aromatize(boolean b) {
        if (b) {
            aromatize();
        } else {
            dearomatize();
        }
    }

    /**
     * Converts the molecule to aromatic form.
     *
     * @param method {@link #AROM_GENERAL}, {@link #AROM_BASIC} or {@link #AROM_LOOSE}
     */
    public void aromatize(int method) {
        CDKConverter.aromatize(this, method);
    }

    /**
     * Converts aromatic bonds to alternating single and double bonds. Returns false if that is
     * not possible.
     */
    public boolean dearomatize() {
        return CDKConverter.kekulize(this);
    }

    /**
     * Adds explicit hydrogens (true) or makes them implicit (false).
     */
    public boolean hydrogenize(boolean add) {
        if (add) {
            addExplicitHydrogens(0);
        } else {
            implicitizeHydrogens(0);
        }
        return true;
    }

    /**
     * Adds an explicit hydrogen atom for every implicit hydrogen.
     */
    public void addExplicitHydrogens(int f) {
        addExplicitHydrogens(f, null);
    }

    /**
     * Adds explicit hydrogens to the given atoms (all atoms if null).
     */
    public void addExplicitHydrogens(int f, MolAtom[] atoms) {
        MolAtom[] targets = atoms != null ? atoms : getAtomArray();
        for (MolAtom a : targets) {
            int h = a.getImplicitHcount();
            if (h <= 0 || a.getAtno() >= MolAtom.LIST) {
                continue;
            }
            boolean fixed = a.isImplicitHcountFixed();
            int parity = getDim() == 2 ? getParity(indexOf(a)) : 0;
            for (int k = 0; k < h; k++) {
                MolAtom ha = new MolAtom(1);
                add(ha);
                add(new MolBond(a, ha, MolBond.SINGLE));
                if (getDim() > 0) {
                    placeHydrogen(a, ha, k, h);
                }
            }
            if (fixed) {
                a.setImplicitHcount(0);
            }
            if (parity != 0 && getParity(indexOf(a)) != parity) {
                // a hydrogen drawn beyond the centre's other plain bonds turns the wedges' meaning
                Stereo.wedgeForParity(this, indexOf(a), parity);
            }
        }
        changed();
    }

    private void placeHydrogen(MolAtom a, MolAtom h, int k, int n) {
        double dx = 0, dy = 0, dz = 0;
        int c = 0;
        for (int i = 0; i < a.getBondCount(); i++) {
            MolAtom l = a.getLigand(i);
            if (l == h || (l.getAtno() == 1 && l.getX() == a.getX() && l.getY() == a.getY())) {
                continue;
            }
            double lx = l.getX() - a.getX(), ly = l.getY() - a.getY(), lz = l.getZ() - a.getZ();
            double len = Math.sqrt(lx * lx + ly * ly + lz * lz);
            if (len > 0) {
                dx += lx / len;
                dy += ly / len;
                dz += lz / len;
                c++;
            }
        }
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double ux, uy, uz;
        if (c == 0 || len < 1e-6) {
            ux = 1;
            uy = 0;
            uz = 0;
        } else {
            ux = -dx / len;
            uy = -dy / len;
            uz = -dz / len;
        }
        double ang = n > 1 ? (k - (n - 1) / 2.0) * Math.PI / 3 : 0;
        double rx = ux * Math.cos(ang) - uy * Math.sin(ang);
        double ry = ux * Math.sin(ang) + uy * Math.cos(ang);
        double bl = 1.09;
        h.setXYZ(a.getX() + rx * bl, a.getY() + ry * bl, a.getZ() + (getDim() == 3 ? uz * bl : 0));
    }

    /**
     * Removes the hydrogen atoms that can be implicit.
     *
     * @param f options: {@link #ISOTOPE_H}, {@link #MAPPED_H}
     */
    public void implicitizeHydrogens(int f) {
        implicitizeHydrogens(f, null);
    }

    /**
     * Removes the implicitizable hydrogens bonded to the given atoms (all atoms if null).
     */
    public void implicitizeHydrogens(int f, MolAtom[] atoms) {
        List<MolAtom> remove = new ArrayList<MolAtom>();
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            if (!a.isImplicitizableH(f)) {
                continue;
            }
            MolAtom heavy = a.getLigand(0);
            if (atoms != null) {
                boolean found = false;
                for (MolAtom t : atoms) {
                    if (t == heavy) {
                        found = true;
                    }
                }
                if (!found) {
                    continue;
                }
            }
            if (isStereoH(heavy, a)) {
                continue;
            }
            remove.add(a);
        }
        for (MolAtom h : remove) {
            MolAtom heavy = h.getLigand(0);
            int parity = getDim() == 2 ? getParity(indexOf(heavy)) : 0;
            int implicitH = heavy.getImplicitHcount() + 1;
            removeAtom(h);
            // the hydrogen count is kept where the standard valence would give another one
            if (heavy.isImplicitHcountFixed() || heavy.getImplicitHcount() != implicitH) {
                heavy.setImplicitHcount(implicitH);
            }
            if (parity != 0 && getParity(indexOf(heavy)) != parity) {
                Stereo.wedgeForParity(this, indexOf(heavy), parity);
            }
        }
    }

    /**
     * A hydrogen with a wedge at a 2D stereocenter keeps the stereo information: it stays.
     */
    private boolean isStereoH(MolAtom heavy, MolAtom h) {
        if (getDim() != 2) {
            return false;
        }
        MolBond b = heavy.getBondTo(h);
        if (b == null || b.getAtom1() != heavy || (b.getFlags() & MolBond.STEREO1_MASK) == 0) {
            return false;
        }
        for (int i = 0; i < heavy.getBondCount(); i++) {
            MolBond o = heavy.getBond(i);
            if (o != b && o.getAtom1() == heavy && (o.getFlags() & MolBond.STEREO1_MASK) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Calculates new coordinates.
     *
     * @param dim 2 or 3 (0 removes the coordinates)
     * @param opts clean options (not needed by this implementation, may be null)
     */
    public void clean(int dim, String opts) {
        CDKConverter.clean(this, dim);
    }

    /**
     * Calculates new coordinates; the monitor is not used.
     */
    public void clean(int dim, String opts, Object monitor) {
        clean(dim, opts);
    }

    /**
     * Returns the molecular formula in Hill order (C, H, then the other elements
     * alphabetically; alphabetically if there is no carbon), with the charge if not zero.
     */
    public String getFormula() {
        java.util.TreeMap<String, Integer> counts = new java.util.TreeMap<String, Integer>();
        int charge = 0;
        int h = 0;
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            charge += a.getCharge();
            h += a.getImplicitHcount();
            if (a.getAtno() >= MolAtom.LIST || a.getAtno() == 0) {
                continue;
            }
            String s = a.getAtno() == 1 && a.getMassno() == 2 ? "D" : a.getAtno() == 1 && a.getMassno() == 3 ? "T"
                    : PeriodicSystem.getSymbol(a.getAtno());
            counts.merge(s, 1, Integer::sum);
        }
        if (h > 0) {
            counts.merge("H", h, Integer::sum);
        }
        StringBuilder sb = new StringBuilder();
        boolean carbon = counts.containsKey("C");
        if (carbon) {
            append(sb, "C", counts.remove("C"));
            Integer hc = counts.remove("H");
            if (hc != null) {
                append(sb, "H", hc);
            }
        }
        for (java.util.Map.Entry<String, Integer> e : counts.entrySet()) {
            append(sb, e.getKey(), e.getValue());
        }
        if (charge != 0) {
            sb.append(charge > 0 ? "+" : "-");
            if (Math.abs(charge) > 1) {
                sb.append(Math.abs(charge));
            }
        }
        return sb.toString();
    }

    private static void append(StringBuilder sb, String s, int n) {
        sb.append(s);
        if (n > 1) {
            sb.append(n);
        }
    }

    /**
     * Returns the molecular weight (standard atomic weights, isotopes as given).
     */
    public double getMass() {
        double m = 0;
        double hm = PeriodicSystem.getMass(1);
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            m += a.getMass() + a.getImplicitHcount() * hm;
        }
        return m;
    }

    /**
     * Returns the monoisotopic mass (most frequent isotopes, isotopes as given).
     */
    public double getExactMass() {
        double m = 0;
        double hm = PeriodicSystem.getMostFrequentNaturalIsotopeMass(1);
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            if (a.getAtno() >= MolAtom.LIST || a.getAtno() == 0) {
                continue;
            }
            m += a.getExactMass() + a.getImplicitHcount() * hm;
        }
        return m;
    }

    /**
     * Returns the height of the molecule: the extent of the atom y coordinates.
     */
    public double calcHeight() {
        if (getAtomCount() == 0) {
            return 0;
        }
        DPoint3[] c = getEnclosingCube();
        return c[1].y - c[0].y;
    }

    /**
     * Returns the width of the molecule: the extent of the atom x coordinates.
     */
    public double calcWidth() {
        if (getAtomCount() == 0) {
            return 0;
        }
        DPoint3[] c = getEnclosingCube();
        return c[1].x - c[0].x;
    }

    /**
     * Returns the number of hydrogen atoms.
     */
    public int getExplicitHcount() {
        int n = 0;
        for (int i = 0; i < getAtomCount(); i++) {
            if (getAtom(i).getAtno() == 1) {
                n++;
            }
        }
        return n;
    }
}
