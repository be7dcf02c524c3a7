package beldetia.struc;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IDoubleBondStereochemistry;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtom;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.isomorphism.matchers.QueryBond;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.modeling.builder3d.AtomTetrahedralLigandPlacer3D;
import org.openscience.cdk.modeling.builder3d.ModelBuilder3D;
import org.openscience.cdk.sgroup.SgroupKey;
import org.openscience.cdk.sgroup.SgroupType;
import org.openscience.cdk.silent.Atom;
import org.openscience.cdk.silent.AtomContainer;
import org.openscience.cdk.silent.Bond;
import org.openscience.cdk.silent.PseudoAtom;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.stereo.DoubleBondStereochemistry;
import org.openscience.cdk.stereo.Stereocenters;
import org.openscience.cdk.stereo.TetrahedralChirality;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * The one bridge between the own molecule classes and CDK's {@code IAtomContainer}. Atom i of
 * the graph is atom i of the container and bond j is bond j. Special atoms become pseudo atoms,
 * parities and cis/trans flags become stereo elements (and back).
 */
public final class CDKConverter {

    private CDKConverter() {
    }

    // ------------------------------------------------------------------ to CDK

    /**
     * Converts a molecule graph to a CDK container with stereo elements.
     */
    public static IAtomContainer toCDK(MoleculeGraph g) {
        return toCDK(g, true);
    }

    /**
     * Converts a molecule graph to a CDK container.
     *
     * @param stereo if true, tetrahedral and cis/trans stereo elements are added
     */
    public static IAtomContainer toCDK(MoleculeGraph g, boolean stereo) {
        return toCDK(g, stereo, new AtomContainer());
    }

    /**
     * Converts a molecule graph to a container for the molfile writers: the V2000 writer writes query
     * bonds only from a query container. Other CDK code (rings, aromaticity, search) needs
     * the atom and bond indices of a plain container, so only the writers get this one.
     */
    public static IAtomContainer toCDKForMolfile(MoleculeGraph g) {
        boolean query = false;
        for (int i = 0; i < g.getAtomCount() && !query; i++) {
            int z = g.getAtom(i).getAtno();
            query = (z == MolAtom.LIST || z == MolAtom.NOTLIST) && g.getAtom(i).getList() != null;
        }
        for (int j = 0; j < g.getBondCount() && !query; j++) {
            int t = g.getBond(j).getType();
            query = t >= MolBond.SINGLE_OR_DOUBLE && t <= MolBond.ANY;
        }
        return toCDK(g, true, query ? new QueryAtomContainer(SilentChemObjectBuilder.getInstance()) : new AtomContainer());
    }

    private static IAtomContainer toCDK(MoleculeGraph g, boolean stereo, IAtomContainer ac) {
        int n = g.getAtomCount();
        int dim = g.getDim();
        boolean coords = dim > 0 && g.hasCoordinates();
        for (int i = 0; i < n; i++) {
            MolAtom a = g.getAtom(i);
            IAtom ca = toCDKAtom(a);
            if (coords || dim > 0) {
                if (dim == 3) {
                    ca.setPoint3d(new Point3d(a.getX(), a.getY(), a.getZ()));
                } else {
                    ca.setPoint2d(new Point2d(a.getX(), a.getY()));
                }
            }
            ac.addAtom(ca);
            int rc = a.getRadicalCount();
            for (int k = 0; k < rc && rc < 3; k++) {
                ac.addSingleElectron(i);
            }
        }
        for (int j = 0; j < g.getBondCount(); j++) {
            MolBond b = g.getBond(j);
            int i1 = g.indexOf(b.getAtom1());
            int i2 = g.indexOf(b.getAtom2());
            int bt = b.getType();
            if (bt >= MolBond.SINGLE_OR_DOUBLE && bt <= MolBond.ANY) {
                QueryBond qb = new QueryBond(ac.getAtom(i1), ac.getAtom(i2), bondExpr(b));
                qb.setOrder(IBond.Order.UNSET);
                ac.addBond(qb);
                continue;
            }
            IBond cb = new Bond(ac.getAtom(i1), ac.getAtom(i2));
            switch (b.getType()) {
                case MolBond.SINGLE:
                case MolBond.COORDINATE:
                    cb.setOrder(IBond.Order.SINGLE);
                    break;
                case MolBond.DOUBLE:
                    cb.setOrder(IBond.Order.DOUBLE);
                    break;
                case MolBond.TRIPLE:
                    cb.setOrder(IBond.Order.TRIPLE);
                    break;
                case MolBond.AROMATIC:
                    cb.setOrder(IBond.Order.UNSET);
                    cb.setIsAromatic(true);
                    cb.getBegin().setIsAromatic(true);
                    cb.getEnd().setIsAromatic(true);
                    break;
                default:
                    cb.setOrder(IBond.Order.UNSET);
            }
            int s1 = b.getFlags() & MolBond.STEREO1_MASK;
            if (s1 == MolBond.UP) {
                cb.setStereo(IBond.Stereo.UP);
            } else if (s1 == MolBond.DOWN) {
                cb.setStereo(IBond.Stereo.DOWN);
            } else if (s1 == MolBond.WAVY) {
                cb.setStereo(IBond.Stereo.UP_OR_DOWN);
            } else if (b.getType() == MolBond.DOUBLE && (b.getFlags() & MolBond.STEREO2_MASK) == MolBond.CTUNKNOWN) {
                cb.setStereo(IBond.Stereo.E_OR_Z);
            }
            ac.addBond(cb);
        }
        if (stereo) {
            addStereo(g, ac);
        }
        return ac;
    }

    private static IAtom toCDKAtom(MolAtom a) {
        int atno = a.getAtno();
        IAtom ca;
        if ((atno == MolAtom.LIST || atno == MolAtom.NOTLIST) && a.getList() != null) {
            QueryAtom q = new QueryAtom(atomExpr(a));
            q.setSymbol("L");
            q.setAtomicNumber(0);
            q.setImplicitHydrogenCount(0);
            return q;
        }
        if (atno >= 1 && atno <= PeriodicSystem.MAX_ATNO) {
            ca = new Atom(atno);
            ca.setImplicitHydrogenCount(a.getImplicitHcount());
            if (a.getMassno() > 0) {
                ca.setMassNumber(a.getMassno());
            }
        } else {
            String label;
            switch (atno) {
                case MolAtom.RGROUP:
                    label = "R" + (a.getRgroup() > 0 ? String.valueOf(a.getRgroup()) : "");
                    break;
                case MolAtom.PSEUDO:
                    label = a.getAliasstr() != null ? a.getAliasstr() : "*";
                    break;
                default:
                    label = PeriodicSystem.getSymbol(atno);
            }
            IPseudoAtom p = new PseudoAtom(label);
            p.setImplicitHydrogenCount(0);
            if (atno == MolAtom.RGROUP_ATTACHMENT) {
                p.setAttachPointNum(Math.max(1, a.getRgroupAttachmentPointOrder()));
            }
            ca = p;
        }
        ca.setFormalCharge(a.getCharge());
        if (a.getAtomMap() > 0) {
            ca.setMapIdx(a.getAtomMap());
        }
        return ca;
    }

    private static void addStereo(MoleculeGraph g, IAtomContainer ac) {
        int n = g.getAtomCount();
        Stereocenters centers = Stereocenters.of(ac);
        // 3D coordinates give every tetrahedral atom a parity, so those are kept at true centres
        // only; the parities the input gave (0D, wedges, a 0D query's orderless bonds) all stay
        boolean given = g.getDim() != 3 || !g.hasCoordinates();
        for (int i = 0; i < n; i++) {
            int p = g.getLocalParity(i);
            if ((p != 1 && p != 2) || !(given || centers.isStereocenter(i))) {
                continue;
            }
            int[] nb = g.getCtab()[i];
            if (nb.length < 3 || nb.length > 4) {
                continue;
            }
            Integer[] order = new Integer[nb.length];
            for (int k = 0; k < nb.length; k++) {
                order[k] = nb[k];
            }
            java.util.Arrays.sort(order, (x, y) -> Long.compare(key(g, x), key(g, y)));
            IAtom[] lig = new IAtom[4];
            for (int k = 0; k < nb.length; k++) {
                lig[k] = ac.getAtom(order[k]);
            }
            if (nb.length == 3) {
                lig[3] = ac.getAtom(i);
            }
            ITetrahedralChirality.Stereo st = p == 1 ? ITetrahedralChirality.Stereo.CLOCKWISE
                    : ITetrahedralChirality.Stereo.ANTI_CLOCKWISE;
            ac.addStereoElement(new TetrahedralChirality(ac.getAtom(i), lig, st));
        }
        for (int j = 0; j < g.getBondCount(); j++) {
            MolBond b = g.getBond(j);
            if (b.getType() != MolBond.DOUBLE) {
                continue;
            }
            MolAtom r1 = b.getCTAtom1(), r4 = b.getCTAtom4();
            if (r1 == null || r4 == null) {
                continue;
            }
            int ct = b.calcStereo2(r1, r4);
            if (ct != MolBond.CIS && ct != MolBond.TRANS) {
                continue;
            }
            if (!Stereo.isCisTransCandidate(g, b)) {
                continue;
            }
            IBond cb = ac.getBond(j);
            IBond l1 = ac.getBond(ac.getAtom(g.indexOf(b.getAtom1())), ac.getAtom(g.indexOf(r1)));
            IBond l2 = ac.getBond(ac.getAtom(g.indexOf(b.getAtom2())), ac.getAtom(g.indexOf(r4)));
            if (l1 == null || l2 == null) {
                continue;
            }
            ac.addStereoElement(new DoubleBondStereochemistry(cb, new IBond[] {l1, l2},
                    ct == MolBond.CIS ? IDoubleBondStereochemistry.Conformation.TOGETHER
                            : IDoubleBondStereochemistry.Conformation.OPPOSITE));
        }
    }

    private static long key(MoleculeGraph g, int j) {
        return (g.getAtom(j).getAtno() == 1 ? 1L << 40 : 0) + j;
    }

    // ------------------------------------------------------------------ from CDK

    /**
     * Converts a CDK container to a new molecule.
     */
    public static Molecule fromCDK(IAtomContainer ac) {
        Molecule m = new Molecule();
        fromCDK(ac, m);
        return m;
    }

    /**
     * Reads a CDK container into a molecule (its atoms and bonds are replaced). Coordinates set
     * the dimension; stereo elements of 0D structures become parities and cis/trans flags.
     */
    public static void fromCDK(IAtomContainer ac, Molecule m) {
        m.clear();
        int n = ac.getAtomCount();
        boolean has3d = false, has2d = false;
        for (IAtom ca : ac.atoms()) {
            if (ca.getPoint3d() != null) {
                has3d = true;
            }
            if (ca.getPoint2d() != null) {
                has2d = true;
            }
        }
        int dim = has3d && !has2d ? 3 : (has2d ? 2 : (has3d ? 3 : 0));
        if (dim == 3 && has2d) {
            dim = 2;
        }
        boolean tetra = false;
        for (IStereoElement<?, ?> se : ac.stereoElements()) {
            if (se instanceof ITetrahedralChirality) {
                tetra = true;
            }
        }
        boolean wedges = false;
        for (IBond b : ac.bonds()) {
            IBond.Stereo st = b.getStereo();
            if (st != null && st != IBond.Stereo.NONE && st != IBond.Stereo.E_Z_BY_COORDINATES
                    && st != IBond.Stereo.E_OR_Z) {
                wedges = true;
            }
        }
        Map<IAtom, MolAtom> amap = new IdentityHashMap<IAtom, MolAtom>();
        for (int i = 0; i < n; i++) {
            IAtom ca = ac.getAtom(i);
            MolAtom a = ca instanceof QueryAtom && ((QueryAtom) ca).getExpression() != null
                    ? atomFromExpr(((QueryAtom) ca).getExpression()) : fromCDKAtom(ca);
            if (dim == 2 && ca.getPoint2d() != null) {
                a.setXYZ(ca.getPoint2d().x, ca.getPoint2d().y, 0);
            } else if (dim == 3 && ca.getPoint3d() != null) {
                a.setXYZ(ca.getPoint3d().x, ca.getPoint3d().y, ca.getPoint3d().z);
            }
            m.add(a);
            amap.put(ca, a);
        }
        for (IBond cb : ac.bonds()) {
            MolAtom a1 = amap.get(cb.getBegin());
            MolAtom a2 = amap.get(cb.getEnd());
            int type;
            if (cb.isAromatic() && (cb.getOrder() == null || cb.getOrder() == IBond.Order.UNSET)) {
                type = MolBond.AROMATIC;
            } else if (cb.getOrder() == null || cb.getOrder() == IBond.Order.UNSET) {
                type = cb.isAromatic() ? MolBond.AROMATIC : MolBond.ANY;
            } else {
                switch (cb.getOrder()) {
                    case DOUBLE:
                        type = MolBond.DOUBLE;
                        break;
                    case TRIPLE:
                        type = MolBond.TRIPLE;
                        break;
                    default:
                        type = MolBond.SINGLE;
                }
            }
            if (cb instanceof QueryBond && ((QueryBond) cb).getExpression() != null) {
                int qt = bondTypeOf(((QueryBond) cb).getExpression());
                type = qt > 0 ? qt : MolBond.ANY;
            }
            int flags = type;
            IBond.Stereo st = cb.getStereo();
            if (st != null) {
                switch (st) {
                    case UP:
                        flags |= MolBond.UP;
                        break;
                    case DOWN:
                        flags |= MolBond.DOWN;
                        break;
                    case UP_INVERTED:
                        flags |= MolBond.UP;
                        MolAtom t = a1;
                        a1 = a2;
                        a2 = t;
                        break;
                    case DOWN_INVERTED:
                        flags |= MolBond.DOWN;
                        MolAtom t2 = a1;
                        a1 = a2;
                        a2 = t2;
                        break;
                    case UP_OR_DOWN:
                        flags |= MolBond.WAVY;
                        break;
                    case UP_OR_DOWN_INVERTED:
                        flags |= MolBond.WAVY;
                        MolAtom t3 = a1;
                        a1 = a2;
                        a2 = t3;
                        break;
                    case E_OR_Z:
                        if (type == MolBond.DOUBLE) {
                            flags |= MolBond.CTUNKNOWN;
                        }
                        break;
                    default:
                        break;
                }
            }
            m.add(new MolBond(a1, a2, flags));
        }
        for (int i = 0; i < n; i++) {
            int se = ac.getConnectedSingleElectronsCount(ac.getAtom(i));
            if (se == 1) {
                m.getAtom(i).setRadical(MolAtom.RAD1);
            } else if (se == 2) {
                m.getAtom(i).setRadical(MolAtom.RAD2_TRIPLET);
            } else if (se >= 3) {
                m.getAtom(i).setRadical(MolAtom.RAD3);
            }
        }
        // implicit hydrogens: keep CDK's count where the valence rules give another one, unless
        // it only leaves out the radical (CDK's count of a CXSMILES radical atom ignores it)
        for (int i = 0; i < n; i++) {
            IAtom ca = ac.getAtom(i);
            MolAtom a = m.getAtom(i);
            Integer h = ca.getImplicitHydrogenCount();
            if (h != null && !(ca instanceof IPseudoAtom) && a.getImplicitHcount() != h
                    && a.getImplicitHcount() + ac.getConnectedSingleElectronsCount(ca) != h) {
                a.setImplicitHcount(h);
            }
        }
        m.setDim(dim);
        if (dim == 0 || !m.hasCoordinates()) {
            readStereo(ac.stereoElements(), m, amap);
        } else if (dim == 2 && tetra && !wedges) {
            // coordinates without wedges (extended SMILES): wedges from the stereo elements
            readStereo(ac.stereoElements(), m, amap);
            for (int i = 0; i < n; i++) {
                int p = m.getAtom(i).localParity;
                if (p == 1 || p == 2) {
                    Stereo.wedgeForParity(m, i, p);
                }
            }
        }
        readSgroups(ac, m, amap);
        Object title = ac.getTitle();
        if (title != null) {
            m.setName(title.toString());
        }
        m.changed();
    }

    private static MolAtom fromCDKAtom(IAtom ca) {
        MolAtom a;
        if (ca instanceof IPseudoAtom) {
            String label = ((IPseudoAtom) ca).getLabel();
            if (label == null) {
                label = "*";
            }
            if (label.matches("R\\d*")) {
                a = new MolAtom(MolAtom.RGROUP);
                if (label.length() > 1) {
                    a.setRgroup(Integer.parseInt(label.substring(1)));
                }
            } else if (label.equals("A")) {
                a = new MolAtom(MolAtom.ANY);
            } else if (label.equals("Q")) {
                a = new MolAtom(MolAtom.HETERO);
            } else if (label.equals("LP")) {
                a = new MolAtom(MolAtom.LP);
            } else if (label.equals("*") && ((IPseudoAtom) ca).getAttachPointNum() > 0) {
                a = new MolAtom(MolAtom.RGROUP_ATTACHMENT);
                a.setRgroupAttachmentPointOrder(((IPseudoAtom) ca).getAttachPointNum());
            } else if (label.equals("*")) {
                a = new MolAtom(MolAtom.STAR);
            } else if (label.equals("X")) {
                a = new MolAtom(MolAtom.HALOGEN);
            } else if (label.equals("M")) {
                a = new MolAtom(MolAtom.METAL);
            } else {
                a = new MolAtom(MolAtom.PSEUDO);
                a.setAliasstr(label);
            }
        } else {
            Integer z = ca.getAtomicNumber();
            a = new MolAtom(z == null ? 0 : z);
            if (ca.getMassNumber() != null && ca.getMassNumber() > 0) {
                a.setMassno(ca.getMassNumber());
            }
        }
        Integer c = ca.getFormalCharge();
        if (c != null) {
            a.setCharge(c);
        }
        if (ca.getMapIdx() > 0) {
            a.setAtomMap(ca.getMapIdx());
        }
        return a;
    }

    private static void readStereo(Iterable<IStereoElement> elements, Molecule m, Map<IAtom, MolAtom> amap) {
        for (IStereoElement<?, ?> se : elements) {
            if (se instanceof ITetrahedralChirality) {
                ITetrahedralChirality tc = (ITetrahedralChirality) se;
                MolAtom center = amap.get(tc.getChiralAtom());
                if (center == null) {
                    continue;
                }
                IAtom[] lig = tc.getLigands();
                long[] keys = new long[4];
                for (int k = 0; k < 4; k++) {
                    if (lig[k] == tc.getChiralAtom()) {
                        keys[k] = 1L << 50;
                    } else {
                        int idx = m.indexOf(amap.get(lig[k]));
                        keys[k] = (m.getAtom(idx).getAtno() == 1 ? 1L << 40 : 0) + idx;
                    }
                }
                int inv = 0;
                for (int x = 0; x < 4; x++) {
                    for (int y = x + 1; y < 4; y++) {
                        if (keys[x] > keys[y]) {
                            inv++;
                        }
                    }
                }
                int p = tc.getStereo() == ITetrahedralChirality.Stereo.CLOCKWISE ? 1 : 2;
                if ((inv & 1) == 1) {
                    p = 3 - p;
                }
                center.localParity = p;
            } else if (se instanceof IDoubleBondStereochemistry) {
                IDoubleBondStereochemistry db = (IDoubleBondStereochemistry) se;
                IBond cb = db.getStereoBond();
                IBond[] lb = db.getBonds();
                MolAtom b1 = amap.get(cb.getBegin());
                MolAtom b2 = amap.get(cb.getEnd());
                MolBond bond = b1.getBondTo(b2);
                if (bond == null) {
                    continue;
                }
                MolAtom l1 = amap.get(lb[0].getOther(cb.getBegin()) != null && lb[0].contains(cb.getBegin())
                        ? lb[0].getOther(cb.getBegin()) : lb[0].getOther(cb.getEnd()));
                MolAtom l2 = amap.get(lb[1].contains(cb.getEnd()) ? lb[1].getOther(cb.getEnd())
                        : lb[1].getOther(cb.getBegin()));
                int ct = db.getStereo() == IDoubleBondStereochemistry.Conformation.TOGETHER ? MolBond.CIS
                        : MolBond.TRANS;
                if (bond.getAtom1() != b1) {
                    MolAtom t = l1;
                    l1 = l2;
                    l2 = t;
                }
                bond.setStereo2Flags(l1, l2, ct);
            }
        }
    }

    private static void readSgroups(IAtomContainer ac, Molecule m, Map<IAtom, MolAtom> amap) {
        List<org.openscience.cdk.sgroup.Sgroup> sgs = ac.getProperty(CDKConstants.CTAB_SGROUPS);
        if (sgs == null) {
            return;
        }
        Map<org.openscience.cdk.sgroup.Sgroup, Sgroup> map = new HashMap<org.openscience.cdk.sgroup.Sgroup, Sgroup>();
        for (org.openscience.cdk.sgroup.Sgroup cs : sgs) {
            Sgroup sg;
            SgroupType t = cs.getType();
            switch (t) {
                case CtabAbbreviation:
                    SuperatomSgroup sup = new SuperatomSgroup(m);
                    sup.setSubscript(cs.getSubscript());
                    sg = sup;
                    break;
                case CtabData:
                    DataSgroup ds = new DataSgroup(m);
                    Object fn = cs.getValue(SgroupKey.DataFieldName);
                    Object dv = cs.getValue(SgroupKey.Data);
                    ds.setFieldName(fn == null ? null : fn.toString());
                    ds.setData(dv == null ? null : dv.toString());
                    sg = ds;
                    break;
                case CtabMultipleGroup:
                    MultipleSgroup ms = new MultipleSgroup(m);
                    try {
                        ms.setMultiplier(Integer.parseInt(String.valueOf(cs.getSubscript())));
                    } catch (NumberFormatException e) {
                        // keep the default
                    }
                    sg = ms;
                    break;
                case CtabStructureRepeatUnit:
                    Object con = cs.getValue(SgroupKey.CtabConnectivity);
                    RepeatingUnitSgroup sru = new RepeatingUnitSgroup(m, con == null ? "ht" : con.toString().toLowerCase(),
                            Sgroup.ST_SRU);
                    sru.setSubscript(cs.getSubscript());
                    sg = sru;
                    break;
                default:
                    sg = new Sgroup(m, sgroupTypeOf(t));
                    sg.setSubscript(cs.getSubscript());
            }
            for (IAtom ca : cs.getAtoms()) {
                MolAtom a = amap.get(ca);
                if (a != null) {
                    sg.add(a);
                }
            }
            m.addSgroup(sg, false);
            map.put(cs, sg);
        }
        for (org.openscience.cdk.sgroup.Sgroup cs : sgs) {
            for (org.openscience.cdk.sgroup.Sgroup p : cs.getParents()) {
                if (map.containsKey(p)) {
                    map.get(p).addChildSgroup(map.get(cs));
                }
            }
        }
    }

    static int sgroupTypeOf(SgroupType t) {
        switch (t) {
            case CtabAbbreviation:
                return Sgroup.ST_SUPERATOM;
            case CtabStructureRepeatUnit:
                return Sgroup.ST_SRU;
            case CtabMonomer:
                return Sgroup.ST_MONOMER;
            case CtabMer:
                return Sgroup.ST_MER;
            case CtabCopolymer:
                return Sgroup.ST_COPOLYMER;
            case CtabCrossLink:
                return Sgroup.ST_CROSSLINK;
            case CtabModified:
                return Sgroup.ST_MODIFICATION;
            case CtabMixture:
                return Sgroup.ST_MIXTURE;
            case CtabFormulation:
                return Sgroup.ST_FORMULATION;
            case CtabData:
                return Sgroup.ST_DATA;
            case CtabAnyPolymer:
                return Sgroup.ST_ANY;
            case CtabGeneric:
                return Sgroup.ST_GENERIC;
            case CtabComponent:
                return Sgroup.ST_COMPONENT;
            case CtabGraft:
                return Sgroup.ST_GRAFT;
            case CtabMultipleGroup:
                return Sgroup.ST_MULTIPLE;
            default:
                return Sgroup.ST_GENERIC;
        }
    }

    static SgroupType cdkSgroupType(int t) {
        for (SgroupType s : SgroupType.values()) {
            if (s.name().startsWith("Ctab") && sgroupTypeOf(s) == t && !(t == Sgroup.ST_GENERIC && s != SgroupType.CtabGeneric)) {
                return s;
            }
        }
        return SgroupType.CtabGeneric;
    }

    /**
     * Adds the molecule's S-groups to a container made by {@link #toCDK(MoleculeGraph)} so that
     * the molfile writers keep them.
     */
    public static void addSgroups(Molecule m, IAtomContainer ac) {
        if (m.getSgroupCount() == 0) {
            return;
        }
        List<org.openscience.cdk.sgroup.Sgroup> list = new ArrayList<org.openscience.cdk.sgroup.Sgroup>();
        Map<Sgroup, org.openscience.cdk.sgroup.Sgroup> map = new IdentityHashMap<Sgroup, org.openscience.cdk.sgroup.Sgroup>();
        for (int i = 0; i < m.getSgroupCount(); i++) {
            Sgroup sg = m.getSgroup(i);
            org.openscience.cdk.sgroup.Sgroup cs = new org.openscience.cdk.sgroup.Sgroup();
            cs.setType(cdkSgroupType(sg.getType()));
            for (MolAtom a : sg.getAtomArray()) {
                int idx = m.indexOf(a);
                if (idx >= 0) {
                    cs.addAtom(ac.getAtom(idx));
                }
            }
            for (MolBond b : sg.findCrossingBonds()) {
                int idx = m.indexOf(b);
                if (idx >= 0) {
                    cs.addBond(ac.getBond(idx));
                }
            }
            if (sg.getSubscript() != null) {
                cs.setSubscript(sg.getSubscript());
            }
            if (sg instanceof DataSgroup) {
                DataSgroup ds = (DataSgroup) sg;
                if (ds.getFieldName() != null) {
                    cs.putValue(SgroupKey.DataFieldName, ds.getFieldName());
                }
                if (ds.getData() != null) {
                    cs.putValue(SgroupKey.Data, ds.getData());
                }
            }
            if (sg instanceof RepeatingUnitSgroup) {
                cs.putValue(SgroupKey.CtabConnectivity, ((RepeatingUnitSgroup) sg).getConnectivity());
            }
            if (sg instanceof MultipleSgroup) {
                cs.setSubscript(String.valueOf(((MultipleSgroup) sg).getMultiplier()));
            }
            list.add(cs);
            map.put(sg, cs);
        }
        for (int i = 0; i < m.getSgroupCount(); i++) {
            Sgroup sg = m.getSgroup(i);
            if (sg.getParentSgroup() != null && map.containsKey(sg.getParentSgroup())) {
                map.get(sg).addParent(map.get(sg.getParentSgroup()));
            }
        }
        ac.setProperty(CDKConstants.CTAB_SGROUPS, list);
    }

    // ------------------------------------------------------------------ queries

    /**
     * Converts a molecule graph to a CDK query container: element atoms match the element,
     * charge and isotope as given; special atoms, atom lists, query properties and query strings
     * (SMARTS atom and bond expressions) become the corresponding expressions.
     */
    public static QueryAtomContainer toQuery(MoleculeGraph g) {
        QueryAtomContainer q = new QueryAtomContainer(SilentChemObjectBuilder.getInstance());
        int n = g.getAtomCount();
        for (int i = 0; i < n; i++) {
            QueryAtom qa = new QueryAtom(atomExpr(g.getAtom(i)));
            if (g.getAtom(i).getAtomMap() > 0) {
                qa.setMapIdx(g.getAtom(i).getAtomMap());
            }
            q.addAtom(qa);
        }
        for (int j = 0; j < g.getBondCount(); j++) {
            MolBond b = g.getBond(j);
            IAtom a1 = q.getAtom(g.indexOf(b.getAtom1()));
            IAtom a2 = q.getAtom(g.indexOf(b.getAtom2()));
            q.addBond(new QueryBond(a1, a2, bondExpr(b)));
        }
        return q;
    }

    private static Expr atomExpr(MolAtom a) {
        String qs = a.getQuerystr();
        if (qs != null && qs.length() > 0) {
            String t = qs.startsWith("[") ? qs : "[" + qs + "]";
            QueryAtomContainer tmp = new QueryAtomContainer(SilentChemObjectBuilder.getInstance());
            if (Smarts.parse(tmp, t) && tmp.getAtomCount() == 1) {
                return new Expr(((QueryAtom) tmp.getAtom(0)).getExpression());
            }
        }
        Expr e;
        int atno = a.getAtno();
        switch (atno) {
            case MolAtom.ANY:
            case MolAtom.STAR:
            case MolAtom.RGROUP:
            case MolAtom.PSEUDO:
            case MolAtom.RGROUP_ATTACHMENT:
            case MolAtom.ANY_OR_H:
                return new Expr(Expr.Type.TRUE);
            case MolAtom.HETERO:
                e = new Expr(Expr.Type.IS_HETERO);
                break;
            case MolAtom.HALOGEN:
                e = new Expr(Expr.Type.ELEMENT, 9).or(new Expr(Expr.Type.ELEMENT, 17))
                        .or(new Expr(Expr.Type.ELEMENT, 35)).or(new Expr(Expr.Type.ELEMENT, 53));
                break;
            case MolAtom.LIST:
            case MolAtom.NOTLIST:
                int[] l = a.getList();
                e = null;
                if (l != null) {
                    for (int z : l) {
                        Expr x = new Expr(Expr.Type.ELEMENT, z);
                        e = e == null ? x : e.or(x);
                    }
                }
                if (e == null) {
                    e = new Expr(Expr.Type.TRUE);
                }
                if (atno == MolAtom.NOTLIST) {
                    e = e.negate();
                }
                break;
            default:
                int arom = a.getQPropAsInt("a");
                if (arom >= 0) {
                    e = new Expr(arom > 0 ? Expr.Type.AROMATIC_ELEMENT : Expr.Type.ALIPHATIC_ELEMENT, atno);
                } else if (a.hasAromaticBond()) {
                    e = new Expr(Expr.Type.AROMATIC_ELEMENT, atno);
                } else {
                    e = new Expr(Expr.Type.ELEMENT, atno);
                }
        }
        if (a.getCharge() != 0) {
            e = e.and(new Expr(Expr.Type.FORMAL_CHARGE, a.getCharge()));
        }
        if (a.getMassno() > 0) {
            e = new Expr(Expr.Type.ISOTOPE, a.getMassno()).and(e);
        }
        int h = a.getQPropAsInt("H");
        if (h >= 0) {
            e = e.and(new Expr(Expr.Type.TOTAL_H_COUNT, h));
        }
        int rb = a.getQPropAsInt("rb");
        if (rb >= 0) {
            e = e.and(new Expr(Expr.Type.RING_BOND_COUNT, rb));
        }
        int sub = a.getQPropAsInt("s");
        if (sub >= 0) {
            e = e.and(new Expr(Expr.Type.HEAVY_DEGREE, sub));
        }
        if (a.getQPropAsInt("u") == 1) {
            e = e.and(new Expr(Expr.Type.UNSATURATED));
        }
        return e;
    }

    private static Expr bondExpr(MolBond b) {
        String qs = b.getQuerystr();
        if (qs != null && qs.length() > 0) {
            QueryAtomContainer tmp = new QueryAtomContainer(SilentChemObjectBuilder.getInstance());
            if (Smarts.parse(tmp, "*" + qs + "*") && tmp.getBondCount() == 1) {
                return new Expr(((QueryBond) tmp.getBond(0)).getExpression());
            }
        }
        Expr e;
        switch (b.getType()) {
            case MolBond.SINGLE:
            case MolBond.COORDINATE:
                e = new Expr(Expr.Type.ALIPHATIC_ORDER, 1);
                break;
            case MolBond.DOUBLE:
                e = new Expr(Expr.Type.ALIPHATIC_ORDER, 2);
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
            default:
                e = new Expr(Expr.Type.TRUE);
        }
        if ((b.getFlags() & MolBond.TOPOLOGY_RING) != 0) {
            e = e.and(new Expr(Expr.Type.IS_IN_RING));
        } else if ((b.getFlags() & MolBond.TOPOLOGY_CHAIN) != 0) {
            e = e.and(new Expr(Expr.Type.IS_IN_CHAIN));
        }
        return e;
    }

    /**
     * Reads a CDK query container (for example parsed SMARTS) into a molecule: simple element
     * expressions become elements, other expressions are kept as SMARTS query strings on the
     * atoms and bonds.
     */
    public static void fromQuery(IAtomContainer q, Molecule m) {
        m.clear();
        Map<IAtom, MolAtom> amap = new IdentityHashMap<IAtom, MolAtom>();
        for (IAtom qa : q.atoms()) {
            MolAtom a;
            Expr e = qa instanceof QueryAtom ? ((QueryAtom) qa).getExpression() : null;
            if (e == null) {
                a = fromCDKAtom(qa);
            } else {
                a = atomFromExpr(e);
            }
            if (qa.getMapIdx() > 0) {
                a.setAtomMap(qa.getMapIdx());
            }
            m.add(a);
            amap.put(qa, a);
        }
        for (IBond qb : q.bonds()) {
            MolAtom a1 = amap.get(qb.getBegin());
            MolAtom a2 = amap.get(qb.getEnd());
            Expr e = qb instanceof QueryBond ? ((QueryBond) qb).getExpression() : null;
            MolBond b = new MolBond(a1, a2, MolBond.ANY);
            if (e == null) {
                IBond.Order o = qb.getOrder();
                b.setType(qb.isAromatic() ? MolBond.AROMATIC : o == IBond.Order.DOUBLE ? MolBond.DOUBLE
                        : o == IBond.Order.TRIPLE ? MolBond.TRIPLE : MolBond.SINGLE);
            } else {
                // a SMARTS double bond keeps its cis/trans configuration in its expression, read below
                int t = bondTypeOf(e.type() == Expr.Type.AND && e.right().type() == Expr.Type.STEREOCHEMISTRY ? e.left() : e);
                if (t > 0) {
                    b.setType(t);
                } else {
                    b.setQuerystr(Smarts.generateBond(e));
                }
            }
            m.add(b);
        }
        // a SMARTS centre keeps its configuration (@ or @@) in the expression of its atom, a double
        // bond its configuration (/ and \) in the expression of the bond
        List<IStereoElement> centres = new ArrayList<IStereoElement>();
        for (IStereoElement<?, ?> se : q.stereoElements()) {
            if (se instanceof IDoubleBondStereochemistry && se.getFocus() instanceof QueryBond) {
                Expr be = ((QueryBond) se.getFocus()).getExpression();
                if (be.type() == Expr.Type.AND && be.right().type() == Expr.Type.STEREOCHEMISTRY) {
                    IDoubleBondStereochemistry db = (IDoubleBondStereochemistry) se;
                    centres.add(new DoubleBondStereochemistry(db.getStereoBond(), db.getBonds(),
                            be.right().value() == IStereoElement.TOGETHER
                                    ? IDoubleBondStereochemistry.Conformation.TOGETHER
                                    : IDoubleBondStereochemistry.Conformation.OPPOSITE));
                }
            }
            if (se instanceof ITetrahedralChirality && se.getFocus() instanceof QueryAtom) {
                ITetrahedralChirality tc = (ITetrahedralChirality) se;
                List<Expr> prims = new ArrayList<Expr>();
                flattenAnd(((QueryAtom) se.getFocus()).getExpression(), prims);
                for (Expr p : prims) {
                    if (p.type() == Expr.Type.STEREOCHEMISTRY && (p.value() == 1 || p.value() == 2)) {
                        centres.add(new TetrahedralChirality(tc.getChiralAtom(), tc.getLigands(),
                                p.value() == 1 ? ITetrahedralChirality.Stereo.ANTI_CLOCKWISE
                                        : ITetrahedralChirality.Stereo.CLOCKWISE));
                    }
                }
            }
        }
        readStereo(centres, m, amap);
        m.setDim(0);
        m.changed();
    }

    private static MolAtom atomFromExpr(Expr e) {
        switch (e.type()) {
            case TRUE:
                return new MolAtom(MolAtom.ANY);
            case ELEMENT:
                return new MolAtom(e.value());
            case ALIPHATIC_ELEMENT:
            case AROMATIC_ELEMENT:
                // SMARTS "c" and "C": the query property "a" keeps the aromaticity
                MolAtom pa = new MolAtom(e.value());
                pa.setQProp("a", e.type() == Expr.Type.AROMATIC_ELEMENT ? 1 : 0);
                return pa;
            case OR:
            case NOT:
                int[] list = elementList(e.type() == Expr.Type.NOT ? e.left() : e);
                if (list != null) {
                    MolAtom la = new MolAtom(MolAtom.LIST);
                    la.setList(list, e.type() == Expr.Type.NOT);
                    return la;
                }
                break;
            case AND:
                // element and charge (or isotope) only: a plain atom
                List<Expr> prims = new ArrayList<Expr>();
                flattenAnd(e, prims);
                int atno = -1;
                int charge = 0;
                int mass = 0;
                int arom = -1;
                boolean simple = true;
                for (Expr p : prims) {
                    switch (p.type()) {
                        case ELEMENT:
                            atno = atno < 0 ? p.value() : -2;
                            break;
                        case ALIPHATIC_ELEMENT:
                        case AROMATIC_ELEMENT:
                            atno = atno < 0 ? p.value() : -2;
                            arom = p.type() == Expr.Type.AROMATIC_ELEMENT ? 1 : 0;
                            break;
                        case FORMAL_CHARGE:
                            charge = p.value();
                            break;
                        case ISOTOPE:
                            mass = p.value();
                            break;
                        default:
                            simple = false;
                    }
                }
                if (atno > 0) {
                    MolAtom a = new MolAtom(atno);
                    a.setCharge(charge);
                    a.setMassno(mass);
                    if (!simple) {
                        a.setQuerystr(stripBrackets(Smarts.generateAtom(e)));
                    } else if (arom >= 0) {
                        a.setQProp("a", arom);
                    }
                    return a;
                }
                break;
            default:
                break;
        }
        MolAtom a = new MolAtom(MolAtom.ANY);
        a.setQuerystr(stripBrackets(Smarts.generateAtom(e)));
        return a;
    }

    /**
     * Returns the elements of an OR of element expressions, null for other expressions.
     */
    private static int[] elementList(Expr e) {
        List<Integer> l = new ArrayList<Integer>();
        if (!collectElements(e, l)) {
            return null;
        }
        int[] r = new int[l.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = l.get(i);
        }
        return r;
    }

    private static boolean collectElements(Expr e, List<Integer> l) {
        if (e.type() == Expr.Type.OR) {
            return collectElements(e.left(), l) && collectElements(e.right(), l);
        }
        if (e.type() == Expr.Type.ELEMENT) {
            l.add(e.value());
            return true;
        }
        return false;
    }

    private static void flattenAnd(Expr e, List<Expr> out) {
        if (e.type() == Expr.Type.AND) {
            flattenAnd(e.left(), out);
            flattenAnd(e.right(), out);
        } else {
            out.add(e);
        }
    }

    private static String stripBrackets(String s) {
        if (s != null && s.startsWith("[") && s.endsWith("]")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    private static int bondTypeOf(Expr e) {
        switch (e.type()) {
            case ORDER:
            case ALIPHATIC_ORDER:
                return e.value() == 2 ? MolBond.DOUBLE : e.value() == 3 ? MolBond.TRIPLE : e.value() == 1 ? MolBond.SINGLE : -1;
            case IS_AROMATIC:
                return MolBond.AROMATIC;
            case SINGLE_OR_DOUBLE:
                return MolBond.SINGLE_OR_DOUBLE;
            case SINGLE_OR_AROMATIC:
                return MolBond.SINGLE_OR_AROMATIC;
            case DOUBLE_OR_AROMATIC:
                return MolBond.DOUBLE_OR_AROMATIC;
            case TRUE:
                return MolBond.ANY;
            default:
                return -1;
        }
    }

    // ------------------------------------------------------------------ chemistry

    /**
     * Aromatizes a molecule: bonds that CDK's aromaticity model finds aromatic become
     * MolBond.AROMATIC.
     */
    static void aromatize(Molecule m, int method) {
        if (m.getAtomCount() == 0) {
            return;
        }
        IAtomContainer ac = toCDK(m, false);
        for (int j = 0; j < m.getBondCount(); j++) {
            if (m.getBond(j).getType() == MolBond.SINGLE_OR_AROMATIC) {
                ac.getBond(j).setOrder(IBond.Order.SINGLE); // a query's unwritten bond, as in Kekulé forms
            }
        }
        for (IBond b : ac.bonds()) {
            if (b.getOrder() == IBond.Order.UNSET && b.isAromatic()) {
                // already aromatic: make a Kekulé form first so that the model sees pi bonds
                try {
                    Kekulization.kekulize(ac);
                } catch (CDKException e) {
                    // leave as it is
                }
                break;
            }
        }
        ElectronDonation model;
        switch (method) {
            case Molecule.AROM_BASIC:
                model = ElectronDonation.cdk();
                break;
            case Molecule.AROM_LOOSE:
                model = ElectronDonation.cdkAllowingExocyclic();
                break;
            default:
                model = ElectronDonation.daylight();
        }
        Aromaticity arom = new Aromaticity(model, Cycles.or(Cycles.all(), Cycles.all(6)));
        try {
            for (IBond b : ac.bonds()) {
                b.setIsAromatic(false);
            }
            for (IAtom a : ac.atoms()) {
                a.setIsAromatic(false);
            }
            if (method == Molecule.AROM_BASIC || method == Molecule.AROM_LOOSE) {
                // the CDK electron donation models read the atom types
                AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(ac);
            }
            arom.apply(ac);
        } catch (CDKException | IllegalArgumentException | NullPointerException e) {
            // bond orders or hydrogen counts unknown (query bonds and atoms): the bonds stay as they are
            return;
        }
        boolean changed = false;
        for (int j = 0; j < ac.getBondCount(); j++) {
            if (ac.getBond(j).isAromatic()) {
                MolBond b = m.getBond(j);
                if (b.getType() != MolBond.AROMATIC) {
                    fixH(b);
                    for (MolAtom a : new MolAtom[] {b.getAtom1(), b.getAtom2()}) {
                        if (a.getQPropAsInt("a") == 0) {
                            a.setQProp("a", 1); // a query atom written aliphatic in a Kekulé ring
                        }
                    }
                    b.setFlags(MolBond.AROMATIC, MolBond.TYPE_MASK | MolBond.STEREO2_MASK);
                    changed = true;
                }
            }
        }
        if (changed) {
            m.changed();
        }
    }

    /**
     * Gives the hydrogen back to pyrrole-type nitrogens of aromatic ring systems read from
     * files whose aromatic bonds keep no hydrogen counts (molfiles with bond type 4): in each
     * aromatic system that has no Kekulé form, the first uncharged nitrogen with two aromatic
     * bonds and no hydrogen that gives one gets a hydrogen.
     */
    public static void fixAromaticHydrogens(Molecule m) {
        boolean any = false;
        for (int j = 0; j < m.getBondCount() && !any; j++) {
            any = m.getBond(j).getType() == MolBond.AROMATIC;
        }
        if (!any || m.isQuery()) {
            return;
        }
        int n = m.getAtomCount();
        int[] comp = new int[n];
        java.util.Arrays.fill(comp, -1);
        int ncomp = 0;
        for (int i = 0; i < n; i++) {
            if (comp[i] >= 0 || !m.getAtom(i).hasAromaticBond()) {
                continue;
            }
            java.util.ArrayDeque<MolAtom> todo = new java.util.ArrayDeque<MolAtom>();
            todo.add(m.getAtom(i));
            comp[i] = ncomp;
            while (!todo.isEmpty()) {
                MolAtom a = todo.poll();
                for (int k = 0; k < a.getBondCount(); k++) {
                    MolBond b = a.getBond(k);
                    int o = m.indexOf(b.getOtherAtom(a));
                    if (b.getType() == MolBond.AROMATIC && o >= 0 && comp[o] < 0) {
                        comp[o] = ncomp;
                        todo.add(m.getAtom(o));
                    }
                }
            }
            ncomp++;
        }
        boolean changed = false;
        for (int c = 0; c < ncomp; c++) {
            // the system alone; bonds that leave it count as hydrogens of their atoms
            IAtomContainer ac = new AtomContainer();
            int[] sub = new int[n];
            java.util.Arrays.fill(sub, -1);
            for (int i = 0; i < n; i++) {
                if (comp[i] == c) {
                    MolAtom a = m.getAtom(i);
                    IAtom ca = new Atom(a.getAtno());
                    ca.setFormalCharge(a.getCharge());
                    int h = a.getImplicitHcount();
                    for (int k = 0; k < a.getBondCount(); k++) {
                        MolBond b = a.getBond(k);
                        int o = m.indexOf(b.getOtherAtom(a));
                        if (o >= 0 && comp[o] != c) {
                            h += b.getType() == MolBond.DOUBLE ? 2 : b.getType() == MolBond.TRIPLE ? 3 : 1;
                        }
                    }
                    ca.setImplicitHydrogenCount(h);
                    sub[i] = ac.getAtomCount();
                    ac.addAtom(ca);
                }
            }
            for (int j = 0; j < m.getBondCount(); j++) {
                MolBond b = m.getBond(j);
                int i1 = sub[m.indexOf(b.getAtom1())];
                int i2 = sub[m.indexOf(b.getAtom2())];
                if (i1 >= 0 && i2 >= 0) {
                    IBond cb = new Bond(ac.getAtom(i1), ac.getAtom(i2));
                    if (b.getType() == MolBond.AROMATIC) {
                        cb.setOrder(IBond.Order.UNSET);
                        cb.setIsAromatic(true);
                        cb.getBegin().setIsAromatic(true);
                        cb.getEnd().setIsAromatic(true);
                    } else {
                        cb.setOrder(b.getType() == MolBond.DOUBLE ? IBond.Order.DOUBLE : IBond.Order.SINGLE);
                    }
                    ac.addBond(cb);
                }
            }
            if (kekulizable(ac)) {
                continue;
            }
            for (int i = 0; i < n; i++) {
                MolAtom a = m.getAtom(i);
                if (sub[i] >= 0 && a.getAtno() == 7 && a.getCharge() == 0 && a.getBondCount() == 2
                        && a.getImplicitHcount() == 0) {
                    IAtom ca = ac.getAtom(sub[i]);
                    ca.setImplicitHydrogenCount(1);
                    if (kekulizable(ac)) {
                        a.setImplicitHcount(1);
                        changed = true;
                        break;
                    }
                    ca.setImplicitHydrogenCount(0);
                }
            }
        }
        if (changed) {
            m.changed();
        }
    }

    private static boolean kekulizable(IAtomContainer ac) {
        try {
            Kekulization.kekulize(ac);
            return true;
        } catch (CDKException e) {
            return false;
        }
    }

    /** Keeps the hydrogen count of the ends when a bond changes between forms. */
    private static void fixH(MolBond b) {
        for (MolAtom a : new MolAtom[] {b.getAtom1(), b.getAtom2()}) {
            if (!a.isImplicitHcountFixed()) {
                a.setImplicitHcount(a.getImplicitHcount());
            }
        }
    }

    /**
     * Converts aromatic bonds to a Kekulé form. Returns false if no Kekulé form exists.
     */
    static boolean kekulize(Molecule m) {
        boolean any = false;
        for (int j = 0; j < m.getBondCount(); j++) {
            if (m.getBond(j).getType() == MolBond.AROMATIC) {
                any = true;
                break;
            }
        }
        if (!any) {
            return true;
        }
        IAtomContainer ac = toCDK(m, false);
        try {
            Kekulization.kekulize(ac);
        } catch (CDKException e) {
            return false;
        }
        for (int j = 0; j < ac.getBondCount(); j++) {
            MolBond b = m.getBond(j);
            if (b.getType() == MolBond.AROMATIC) {
                fixH(b);
                IBond.Order o = ac.getBond(j).getOrder();
                b.setType(o == IBond.Order.DOUBLE ? MolBond.DOUBLE : o == IBond.Order.TRIPLE ? MolBond.TRIPLE
                        : MolBond.SINGLE);
            }
        }
        m.changed();
        return true;
    }

    /**
     * Calculates 2D (dim 2) or 3D (dim 3) coordinates; stereo is kept (wedges are set anew in
     * 2D). Dim 0 removes the coordinates, keeping stereo as parities.
     */
    static void clean(Molecule m, int dim) {
        if (m.getAtomCount() == 0) {
            m.setDim(dim);
            return;
        }
        if (dim == 0) {
            keepParities(m);
            for (int i = 0; i < m.getAtomCount(); i++) {
                m.getAtom(i).setXYZ(0, 0, 0);
            }
            m.setDim(0);
            return;
        }
        IAtomContainer ac = toCDK(m, true);
        if (dim == 2) {
            for (IAtom a : ac.atoms()) {
                a.setPoint2d(null);
                a.setPoint3d(null);
            }
            for (IBond b : ac.bonds()) {
                if (b.getStereo() != IBond.Stereo.E_OR_Z) {
                    b.setStereo(IBond.Stereo.NONE);
                }
            }
            StructureDiagramGenerator sdg = new StructureDiagramGenerator();
            try {
                sdg.generateCoordinates(ac);
            } catch (CDKException e) {
                throw new IllegalStateException("2D clean failed: " + e.getMessage(), e);
            }
            for (int i = 0; i < ac.getAtomCount(); i++) {
                Point2d p = ac.getAtom(i).getPoint2d();
                if (p != null) {
                    m.getAtom(i).setXYZ(p.x, p.y, 0);
                }
            }
            for (int j = 0; j < ac.getBondCount(); j++) {
                IBond cb = ac.getBond(j);
                MolBond b = m.getBond(j);
                int f = 0;
                IBond.Stereo st = cb.getStereo();
                if (st == IBond.Stereo.UP || st == IBond.Stereo.UP_INVERTED) {
                    f = MolBond.UP;
                } else if (st == IBond.Stereo.DOWN || st == IBond.Stereo.DOWN_INVERTED) {
                    f = MolBond.DOWN;
                } else if (st == IBond.Stereo.UP_OR_DOWN || st == IBond.Stereo.UP_OR_DOWN_INVERTED) {
                    f = MolBond.WAVY;
                }
                boolean inverted = st == IBond.Stereo.UP_INVERTED || st == IBond.Stereo.DOWN_INVERTED
                        || st == IBond.Stereo.UP_OR_DOWN_INVERTED;
                MolAtom begin = inverted ? b.getAtom2() : b.getAtom1();
                if (cb.getBegin() != ac.getAtom(m.indexOf(b.getAtom1()))) {
                    begin = begin == b.getAtom1() ? b.getAtom2() : b.getAtom1();
                }
                if (f != 0 && begin != b.atom1) {
                    MolAtom t = b.atom1;
                    b.atom1 = b.atom2;
                    b.atom2 = t;
                }
                b.setFlags(f, MolBond.STEREO1_MASK);
                if (b.getType() == MolBond.DOUBLE && (b.getFlags() & MolBond.STEREO2_MASK) != MolBond.CTUNKNOWN) {
                    b.setFlags(0, MolBond.STEREO2_MASK);
                }
            }
            m.setDim(2);
        } else {
            keepParities(m);
            IAtomContainer ac3 = toCDK(m, true);
            double shift = 0;
            for (IAtomContainer frag : ConnectivityChecker.partitionIntoMolecules(ac3).atomContainers()) {
                try {
                    frag = generate3D(frag);
                } catch (Exception e) {
                    throw new IllegalStateException("3D clean failed: " + e.getMessage(), e);
                }
                double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
                for (IAtom a : frag.atoms()) {
                    Point3d p = a.getPoint3d() != null ? a.getPoint3d() : new Point3d();
                    min = Math.min(min, p.x);
                    max = Math.max(max, p.x);
                }
                for (IAtom a : frag.atoms()) {
                    Point3d p = a.getPoint3d() != null ? a.getPoint3d() : new Point3d();
                    m.getAtom(ac3.indexOf(a)).setXYZ(p.x - min + shift, p.y, p.z);
                }
                shift += max - min + FRAGMENT_GAP;
            }
            for (int j = 0; j < m.getBondCount(); j++) {
                m.getBond(j).setFlags(0, MolBond.STEREO1_MASK);
            }
            m.setDim(3);
            restoreStereo3D(m);
        }
        m.changed();
    }

    /**
     * Stores the current parities and cis/trans states so that they survive a change of the
     * coordinates.
     */
    /** The system property that sets the level of CDK's standard error loggers when they are made. */
    private static final String CDK_LOGGING_LEVEL = "cdk.logging.level";

    private static boolean templatesLoaded;

    /**
     * Generates 3D coordinates with CDK's model builder. Its ring templates are loaded for the
     * first molecule with a ring, through CDK's SDF reader, whose error handler reports each
     * template's "M  ISO" line with mass -1 on the standard error; the handlers made meanwhile
     * log fatal errors only.
     */
    private static IAtomContainer generate3D(IAtomContainer ac) throws Exception {
        ModelBuilder3D mb = ModelBuilder3D.getInstance(SilentChemObjectBuilder.getInstance());
        // the builder types no atom of a fragment with one heavy atom (HCl, water) but places its
        // hydrogens by the neighbour count of the type: they take tetrahedral places
        List<IAtom> heavy = AtomContainerManipulator.getHeavyAtoms(ac);
        if (heavy.size() == 1) {
            heavy.get(0).setFormalNeighbourCount(4);
        }
        // the builder places the ligands of an atom with a double bond as sp2 ones even when it has
        // four (P=O, S(=O)=O: two land on one place) and has no type for the P=O oxygen of a phosphate;
        // it gets such bonds as single ones (the molecule keeps its own)
        for (IBond b : ac.bonds()) {
            for (IAtom x : b.atoms()) {
                if (b.getOrder() == IBond.Order.DOUBLE && x.getBondCount() + x.getImplicitHydrogenCount() == 4) {
                    b.setOrder(IBond.Order.SINGLE);
                }
            }
        }
        boolean rings = Cycles.markRingAtomsAndBonds(ac) > 0;
        synchronized (CDKConverter.class) {
            if (!templatesLoaded && rings) {
                String level = System.getProperty(CDK_LOGGING_LEVEL);
                System.setProperty(CDK_LOGGING_LEVEL, "fatal");
                try {
                    return mb.generate3DCoordinates(ac, false);
                } finally {
                    templatesLoaded = true;
                    if (level == null) {
                        System.clearProperty(CDK_LOGGING_LEVEL);
                    } else {
                        System.setProperty(CDK_LOGGING_LEVEL, level);
                    }
                }
            }
        }
        ac = mb.generate3DCoordinates(ac, false);
        if (heavy.size() == 2 && ac.getMaximumBondOrder(heavy.get(0)) == IBond.Order.DOUBLE) {
            // the builder lays the two atoms on the x axis, where its placement of sp2 hydrogens
            // without a third atom puts them on that axis; they are placed again with the axis turned
            Matrix3d tilt = new Matrix3d();
            tilt.rotY(Math.PI / 4);
            for (IAtom a : ac.atoms()) {
                tilt.transform(a.getPoint3d());
                a.setFlag(CDKConstants.ISPLACED, heavy.contains(a));
            }
            Constructor<AtomTetrahedralLigandPlacer3D> placer = AtomTetrahedralLigandPlacer3D.class.getDeclaredConstructor();
            placer.setAccessible(true);
            placer.newInstance().add3DCoordinatesForSinglyBondedLigands(ac);
        }
        return ac;
    }

    /** The space in Ångström between the fragments laid out side by side by a 3D clean. */
    private static final double FRAGMENT_GAP = 4;

    /**
     * Mirrors branches of a 3D structure where CDK's model builder, which ignores stereo, gave a
     * center or a double bond another configuration than the one kept by {@link #keepParities}.
     * A center swaps the two ligands with the smallest branch (at a ring fusion, where no branch is
     * its own, the center and its hydrogen cross the plane of its other ligands); a double bond swaps
     * the ligands of one end.
     */
    private static void restoreStereo3D(Molecule m) {
        boolean again = true;
        for (int pass = 0; again && pass <= m.getAtomCount(); pass++) {
            again = false;
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom c = m.getAtom(i);
                if (c.localParity == 0 || m.getParity(i) == c.localParity) {
                    continue;
                }
                int n = c.getBondCount();
                double[][] u = new double[4][];
                double[] h = new double[3];
                for (int k = 0; k < 4; k++) {
                    u[k] = k < n ? unit(sub3(c.getLigand(k), c)) : unit(h);
                    h = new double[] {h[0] - u[k][0], h[1] - u[k][1], h[2] - u[k][2]};
                }
                List<MolAtom> best = null;
                double[] normal = null;
                for (int j = 0; j < 4; j++) {
                    for (int k = j + 1; k < 4; k++) {
                        List<MolAtom> br = branch(c, j < n ? c.getLigand(j) : null, k < n ? c.getLigand(k) : null);
                        if (br != null && (best == null || br.size() < best.size())) {
                            best = br;
                            normal = unit(new double[] {u[j][0] - u[k][0], u[j][1] - u[k][1], u[j][2] - u[k][2]});
                        }
                    }
                }
                if (best == null) {
                    best = new ArrayList<>(List.of(c));
                    List<MolAtom> rest = new ArrayList<>();
                    for (int k = 0; k < n; k++) {
                        MolAtom l = c.getLigand(k);
                        (n == 4 && best.size() == 1 && l.getAtno() == 1 && l.getBondCount() == 1 ? best : rest).add(l);
                    }
                    double[] x = sub3(rest.get(1), rest.get(0)), y = sub3(rest.get(rest.size() - 1), rest.get(0));
                    normal = rest.size() == 3 ? unit(new double[] {x[1] * y[2] - x[2] * y[1], x[2] * y[0] - x[0] * y[2],
                        x[0] * y[1] - x[1] * y[0]}) : null;
                    c = rest.get(0);
                }
                again |= normal != null && mirror(best, c, normal);
            }
            for (int j = 0; j < m.getBondCount(); j++) {
                MolBond b = m.getBond(j);
                int ct = b.getFlags() & MolBond.STEREO2_MASK;
                if ((ct != MolBond.CIS && ct != MolBond.TRANS) || !m.canBeCT(b)
                        || b.calcStereo2() == ct) {
                    continue;
                }
                MolAtom end = b.getAtom2(), ref = b.getCTAtom4();
                List<MolAtom> br = branch(b.getAtom1(), end, null);
                if (br == null) {
                    end = b.getAtom1();
                    ref = b.getCTAtom1();
                    br = branch(b.getAtom2(), end, null);
                }
                if (br != null) {
                    double[] axis = sub3(b.getAtom2(), b.getAtom1()), r = sub3(ref, end);
                    double t = (r[0] * axis[0] + r[1] * axis[1] + r[2] * axis[2])
                            / (axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2]);
                    again |= mirror(br, end, unit(new double[] {r[0] - t * axis[0], r[1] - t * axis[1], r[2] - t * axis[2]}));
                }
            }
        }
    }

    /**
     * The atoms reached from the center's ligands x and y (null: none) without passing the
     * center, or null if they reach another ligand of the center.
     */
    private static List<MolAtom> branch(MolAtom center, MolAtom x, MolAtom y) {
        List<MolAtom> seen = new ArrayList<>();
        seen.add(center);
        for (MolAtom start : new MolAtom[] {x, y}) {
            if (start != null && !seen.contains(start)) {
                seen.add(start);
            }
        }
        for (int k = 1; k < seen.size(); k++) {
            MolAtom a = seen.get(k);
            for (int l = 0; l < a.getBondCount(); l++) {
                MolAtom b = a.getLigand(l);
                if (!seen.contains(b)) {
                    seen.add(b);
                }
            }
        }
        seen.remove(0);
        for (int l = 0; l < center.getBondCount(); l++) {
            MolAtom b = center.getLigand(l);
            if (b != x && b != y && seen.contains(b)) {
                return null;
            }
        }
        return seen;
    }

    /** Mirrors the atoms through the plane through p with the unit normal n. */
    private static boolean mirror(List<MolAtom> atoms, MolAtom p, double[] n) {
        if (atoms == null) {
            return false;
        }
        for (MolAtom a : atoms) {
            double[] v = sub3(a, p);
            double d = 2 * (v[0] * n[0] + v[1] * n[1] + v[2] * n[2]);
            a.setXYZ(a.getX() - d * n[0], a.getY() - d * n[1], a.getZ() - d * n[2]);
        }
        return true;
    }

    private static double[] sub3(MolAtom a, MolAtom b) {
        return new double[] {a.getX() - b.getX(), a.getY() - b.getY(), a.getZ() - b.getZ()};
    }

    private static double[] unit(double[] v) {
        double l = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        return l == 0 ? v : new double[] {v[0] / l, v[1] / l, v[2] / l};
    }

    private static void keepParities(Molecule m) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            m.getAtom(i).localParity = m.getLocalParity(i);
        }
        for (int j = 0; j < m.getBondCount(); j++) {
            MolBond b = m.getBond(j);
            if (b.getType() == MolBond.DOUBLE) {
                MolAtom r1 = b.getCTAtom1(), r4 = b.getCTAtom4();
                int ct = b.calcStereo2(r1, r4);
                if (ct == MolBond.CIS || ct == MolBond.TRANS) {
                    b.ctAtom1 = r1;
                    b.ctAtom4 = r4;
                    b.setFlags(ct, MolBond.STEREO2_MASK);
                }
            }
        }
    }
}
