package beldetia.marvin.io.formats.skc.skcexport;

import beldetia.marvin.io.formats.skc.utils.ChemUtil;
import beldetia.marvin.io.formats.skc.utils.Coordinate;
import beldetia.marvin.io.formats.skc.utils.MolBondInfo;
import beldetia.marvin.io.formats.skc.utils.PropConstant;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MEllipse;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a molecule with its document's graphics as an skc file, in the record layout that
 * {@link beldetia.marvin.io.formats.skc.skcimport.SkcImportHelper} reads (see
 * {@link ChemUtil}): atoms and bonds, reaction arrow and components, R-group definitions and
 * logic, S-groups, enhanced stereo, the chiral flag, atom and bond set colors and fonts, and
 * lines, polylines, polygons, arcs, rectangles, ellipses and text boxes.
 */
public class SkcExportHelper {
    /** The file version written: text blocks without spare bytes. */
    private static final int VERSION = 3;
    private static final int BITS = 5;

    /** Object kinds of record 3. */
    private static final int OBJ_RECTANGLE = 2;
    private static final int OBJ_ROUNDED_RECTANGLE = 3;
    private static final int OBJ_LINE = 4;
    private static final int OBJ_POLYGON = 5;
    private static final int OBJ_ELLIPSE = 6;
    private static final int OBJ_POLYLINE = 8;
    private static final int OBJ_TEXT = 9;
    private static final int OBJ_GROUP = 12;
    private static final int OBJ_ARROW = 14;
    private static final int OBJ_RGROUP = 17;
    private static final int OBJ_CHIRAL = 19;
    private static final int OBJ_ARC = 24;
    private static final int OBJ_BOND = 32;
    private static final int OBJ_ATOM = 33;
    private static final int OBJ_SGROUP = 34;
    private static final int OBJ_DATA_SGROUP = 35;

    /** Atom codes that are no element. */
    private static final int TYPE_LIST = 270;
    private static final int TYPE_NOTLIST = 271;
    private static final int TYPE_RGROUP = 275;

    private static final int[] DATA_LENGTH = dataLengths();

    private MDocument document;

    private static int[] dataLengths() {
        int[] index = ChemUtil.getSkcDataSectionArray();
        int[] len = new int[index.length];
        for (int i = 0; i < index.length; i++) {
            len[i] = index[i] < 0 ? ChemUtil.VARIABLE : ChemUtil.skcDataArray[index[i] + 1];
        }
        return len;
    }

    /**
     * Returns the skc file of a molecule.
     */
    public ByteArrayOutputStream write(Molecule mol) {
        document = mol.getDocument();
        Section top = new Section();

        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        RgMolecule rg = mol instanceof RgMolecule ? (RgMolecule) mol : null;
        if (rg != null && rg.getRgroupCount() > 0) {
            writeRlogic(top, rg);
        }

        List<Molecule> parts = new ArrayList<Molecule>();
        if (rxn != null) {
            addAll(parts, rxn.getReactants());
            addAll(parts, rxn.getAgents());
            addAll(parts, rxn.getProducts());
        } else if (rg != null) {
            parts.add(rg.getRoot());
        } else {
            parts.add(mol);
        }
        for (Molecule part : parts) {
            writeStructure(top, part);
        }
        writeSgroups(top, mol);
        if (mol.isAbsStereo()) {
            top.object(OBJ_CHIRAL);
            top.record(13, words(0, 0, 0, 0));
        }
        if (rxn != null) {
            writeReactionArrow(top, rxn);
        }
        if (rg != null) {
            writeRgroups(top, rg);
        }
        if (document != null) {
            for (int i = 0; i < document.getObjectCount(); i++) {
                Object o = document.getObject(i);
                if (o instanceof MPolyline && !(o instanceof MBracket)) {
                    writeGraphics(top, (MPolyline) o);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        top.end(out, true);
        return out;
    }

    private static void addAll(List<Molecule> l, Molecule[] ms) {
        for (Molecule m : ms) {
            l.add(m);
        }
    }

    // ------------------------------------------------------------------ atoms and bonds

    private void writeStructure(Section s, Molecule m) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            writeAtom(s, m.getAtom(i));
        }
        for (int i = 0; i < m.getBondCount(); i++) {
            writeBond(s, m.getBond(i));
        }
    }

    private void writeAtom(Section s, MolAtom a) {
        s.object(OBJ_ATOM, a);
        int atno = a.getAtno();
        if (atno == MolAtom.LIST || atno == MolAtom.NOTLIST) {
            s.record(23, words(atno == MolAtom.LIST ? TYPE_LIST : TYPE_NOTLIST));
            int[] list = a.getList();
            Bytes b = new Bytes().b(list.length);
            for (int e : list) {
                b.w(e);
            }
            s.record(24, b.get());
        } else if (atno == MolAtom.RGROUP) {
            s.record(23, words(TYPE_RGROUP, 1, a.getRgroup()));
        } else {
            s.record(232, new Bytes().str(symbolOf(a)).get());
        }
        s.record(22, new Bytes().f(Coordinate.getXOfSkc(a.getX())).f(Coordinate.getYOfSkc(a.getY())).get());
        if (a.getCharge() != 0) {
            s.record(27, bytes(a.getCharge() + 16));
        }
        int d = a.getMassno() - 2 * atno;
        if (a.getMassno() > 0 && d + 19 >= 1 && d + 19 <= 255) {
            s.record(29, bytes(d == 0 ? 0 : d + 19));
        }
        int rad = a.getRadical() == MolAtom.RAD2 ? 1 : a.getRadical() == MolAtom.RAD1 ? 2
                : a.getRadical() == MolAtom.RAD2_TRIPLET ? 3 : 0;
        if (rad != 0) {
            s.record(28, bytes(rad));
        }
        if (a.getValenceProp() >= 0) {
            s.record(30, bytes(a.getValenceProp() == 0 ? 15 : a.getValenceProp()));
        }
        Object rb = a.getQProp("rb");
        if (rb instanceof Integer) {
            int v = (Integer) rb;
            s.record(31, bytes(v == -4 ? 255 : v == 0 ? 2 : v + 3));
        }
        Object sub = a.getQProp("s");
        if (sub instanceof Integer) {
            int v = (Integer) sub;
            s.record(32, bytes(v == 0 ? 2 : v + 3));
        }
        if (Integer.valueOf(0).equals(a.getQProp("h"))) {
            s.record(34, new byte[0]);
        }
        if (Integer.valueOf(1).equals(a.getQProp("u"))) {
            s.record(35, new byte[0]);
        }
        if (a.getAliasstr() != null && atno != MolAtom.PSEUDO && atno != MolAtom.STAR) {
            s.record(25, new Bytes().str(a.getAliasstr()).get());
        }
        if (a.getExtraLabel() != null) {
            s.record(36, new Bytes().str(a.getExtraLabel()).get());
        }
        if (a.getAtomMap() != 0) {
            s.record(96, words(a.getAtomMap()));
        }
        if (a.getReactionStereo() != 0) {
            s.record(80, bytes(a.getReactionStereo()));
        }
        if (document != null && a.getSetSeq() > 0) {
            MFont font = document.getAtomSetFont(a.getSetSeq());
            if (font != null) {
                s.record(11, new Bytes().str(font.getFamily()).w((int) Math.round(font.getSize() * 10))
                        .b(font.getStyle() & (Font.BOLD | Font.ITALIC)).get());
            }
            int rgb = document.getAtomSetRGB(a.getSetSeq());
            if (rgb != 0) {
                s.record(88, color(new Color(rgb)));
            }
        }
    }

    /**
     * Returns the symbol record of an atom that is no list or R-group atom.
     */
    private static String symbolOf(MolAtom a) {
        switch (a.getAtno()) {
            case MolAtom.LP:
                return "LP";
            case MolAtom.STAR:
                return "*";
            case MolAtom.ANY:
                return "A";
            case MolAtom.HETERO:
                return "Q";
            case MolAtom.PSEUDO:
                return a.getAliasstr() != null ? a.getAliasstr() : "*";
            default:
                return ChemUtil.getAtomSymbolByType(a.getAtno()) != null ? ChemUtil.getAtomSymbolByType(a.getAtno())
                        : a.getSymbol();
        }
    }

    private void writeBond(Section s, MolBond b) {
        Integer p1 = s.positions.get(b.getAtom1());
        Integer p2 = s.positions.get(b.getAtom2());
        if (p1 == null || p2 == null) {
            return;
        }
        s.object(OBJ_BOND, b);
        s.record(39, words(p1, p2));
        s.record(40, bytes(b.getType()));
        int f = b.getFlags();
        if ((f & MolBond.STEREO1_MASK) != 0) {
            s.record(41, bytes((f & MolBond.STEREO1_MASK) >> MolBondInfo.STEREO_SHIFT));
        }
        if ((f & MolBond.TOPOLOGY_MASK) != 0) {
            s.record(43, bytes((f & MolBond.TOPOLOGY_MASK) >> MolBondInfo.TOPOLOGY_SHIFT));
        }
        if ((f & MolBond.REACTING_CENTER_MASK) != 0) {
            s.record(44, bytes((f & MolBond.REACTING_CENTER_MASK) >> MolBondInfo.REACTING_CENTER_SHIFT));
        }
        if ((f & MolBond.STEREO_CARE) != 0) {
            s.record(45, new byte[0]);
        }
        if (b.getType() == MolBond.DOUBLE && (f & MolBond.STEREO2_MASK) == MolBond.CTUNKNOWN) {
            s.record(81, new byte[0]);
        }
        if (document != null && b.getSetSeq() > 0) {
            double t = document.getBondSetThickness(b.getSetSeq());
            if (t > 0) {
                s.record(5, bytes(penWidth(t)));
            }
            int rgb = document.getBondSetRGB(b.getSetSeq());
            if (rgb != 0) {
                s.record(88, color(new Color(rgb)));
            }
        }
    }

    // ------------------------------------------------------------------ S-groups

    private void writeSgroups(Section s, Molecule mol) {
        for (Sgroup sg : mol.getSgroupArray()) {
            if (sg instanceof DataSgroup) {
                DataSgroup d = (DataSgroup) sg;
                String text = (d.getTag() != ' ' ? d.getTag() + " = " : "")
                        + (d.getQueryOp() != null ? d.getQueryOp() + " " : "")
                        + (d.getData() != null ? d.getData() : "");
                writeDataSgroup(s, d.getAtomArray(), d.getFieldName(), text, d.getAbsoluteXY());
                continue;
            }
            int code = sgroupCode(sg);
            if (code < 0) {
                continue;
            }
            s.object(OBJ_SGROUP);
            s.record(54, bytes(code));
            if (sg instanceof MultipleSgroup) {
                s.record(244, words(((MultipleSgroup) sg).getMultiplier()));
            }
            if (sg.getType() == Sgroup.ST_SUPERATOM) {
                if (sg.getSubscript() != null) {
                    s.record(52, new Bytes().str(sg.getSubscript()).get());
                }
                if (sg.getXState() == Sgroup.XSTATE_C) {
                    s.record(61, new byte[0]);
                }
            }
            if (sg instanceof RepeatingUnitSgroup && ((RepeatingUnitSgroup) sg).getConnectivity() != null) {
                String c = ((RepeatingUnitSgroup) sg).getConnectivity();
                s.record(241, bytes(PropConstant.SKC_SGROUP_CONNECTIVITY_HH.equals(c) ? 1
                        : PropConstant.SKC_SGROUP_CONNECTIVITY_EU.equals(c) ? 2 : 0));
            }
            if (sg.getType() == Sgroup.ST_SRU && sg.getSubscript() != null) {
                s.record(248, new Bytes().str(sg.getSubscript()).get());
            }
            if (sg.getType() == Sgroup.ST_COMPONENT && sg.getSubscript() != null && sg.getSubscript().startsWith("c")) {
                String n = sg.getSubscript().substring(1);
                s.record(245, words(n.length() == 0 ? 0 : Integer.parseInt(n)));
            }
            writeMembers(s, sg.getAtomArray(), sg.findCrossingBonds());
            writeBrackets(s, sg.getBrackets());
        }
        for (MolAtom a : s.atoms()) {
            if (a.isLinkNode()) {
                s.object(OBJ_SGROUP);
                s.record(54, bytes(1));
                s.record(244, words(a.getMaxRepetitions()));
                writeMembers(s, new MolAtom[] {a}, new MolBond[0]);
            }
            int st = a.getStereoGroupType();
            if (st == MolAtom.STGRP_ABS) {
                writeDataSgroup(s, new MolAtom[] {a}, PropConstant.ATOM_STEREO_PRE_NAME
                        + PropConstant.ATOM_STEREO_ABS_NAME, PropConstant.ATOM_STEREO_ABS_SYMBOL, null);
            } else if (st == MolAtom.STGRP_OR || st == MolAtom.STGRP_AND) {
                writeDataSgroup(s, new MolAtom[] {a}, PropConstant.ATOM_STEREO_PRE_NAME
                        + (st == MolAtom.STGRP_OR ? PropConstant.ATOM_STEREO_OR_NAME : PropConstant.ATOM_STEREO_AND_NAME)
                        + a.getStereoGroupNumber(),
                        st == MolAtom.STGRP_OR ? PropConstant.ATOM_STEREO_OR_SYMBOL : PropConstant.ATOM_STEREO_AND_SYMBOL, null);
            }
        }
    }

    /**
     * Returns the file's group code of an S-group, -1 if the file has none for it.
     */
    private static int sgroupCode(Sgroup sg) {
        switch (sg.getType()) {
            case Sgroup.ST_SUPERATOM:
                return 2;
            case Sgroup.ST_SRU:
                return 3;
            case Sgroup.ST_MONOMER:
                return 4;
            case Sgroup.ST_MER:
                return 5;
            case Sgroup.ST_COPOLYMER:
                return "alternating".equals(sg.getSubType()) ? 7 : "random".equals(sg.getSubType()) ? 8
                        : "block".equals(sg.getSubType()) ? 9 : 6;
            case Sgroup.ST_CROSSLINK:
                return 10;
            case Sgroup.ST_GRAFT:
                return 11;
            case Sgroup.ST_MODIFICATION:
                return 12;
            case Sgroup.ST_COMPONENT:
                return 13;
            case Sgroup.ST_MIXTURE:
                return 14;
            case Sgroup.ST_FORMULATION:
                return 15;
            case Sgroup.ST_MULTIPLE:
                return 16;
            case Sgroup.ST_GENERIC:
                return 17;
            case Sgroup.ST_ANY:
                return 18;
            default:
                return -1;
        }
    }

    /**
     * Writes the members of an S-group: each crossing bond with its inner atom, then each atom.
     */
    private static void writeMembers(Section s, MolAtom[] atoms, MolBond[] crossing) {
        Bytes b = new Bytes();
        int n = 0;
        for (MolBond bond : crossing) {
            Integer bp = s.positions.get(bond);
            MolAtom inner = contains(atoms, bond.getAtom1()) ? bond.getAtom1() : bond.getAtom2();
            Integer ap = s.positions.get(inner);
            if (bp != null && ap != null) {
                b.w(bp).w(ap).b(0).b(0).b(0);
                n++;
            }
        }
        for (MolAtom a : atoms) {
            Integer ap = s.positions.get(a);
            if (ap != null) {
                b.w(0).w(ap).b(0).b(0).b(1);
                n++;
            }
        }
        s.record(164, new Bytes().b(n).b(0).bytes(b.get()).get());
    }

    private static boolean contains(MolAtom[] atoms, MolAtom a) {
        for (MolAtom x : atoms) {
            if (x == a) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes brackets of four points (p0, p1, p2, p3) as the point pairs (p0, p3) and (p2, p1),
     * and brackets of two points as the pairs (p0, p0) and (p1, p1).
     */
    private static void writeBrackets(Section s, List<MBracket> brackets) {
        if (brackets.isEmpty()) {
            return;
        }
        Bytes b = new Bytes().b(brackets.size() * 2);
        for (MBracket br : brackets) {
            MPoint[] p = br.getPoints();
            if (p.length >= 4) {
                b.point(p[0]).point(p[3]).point(p[2]).point(p[1]);
            } else {
                b.point(p[0]).point(p[0]).point(p[p.length - 1]).point(p[p.length - 1]);
            }
        }
        s.record(242, b.get());
        MBracket first = brackets.get(0);
        if (first.getType() != MBracket.T_ROUND) {
            s.record(247, bytes(1));
        }
        s.record(5, bytes(penWidth(first.getThickness())));
        if (first.getLineColor() != null) {
            s.record(88, color(first.getLineColor()));
        }
    }

    private static void writeDataSgroup(Section s, MolAtom[] atoms, String field, String text, DPoint3 at) {
        s.object(OBJ_DATA_SGROUP);
        Bytes members = new Bytes();
        int n = 0;
        for (MolAtom a : atoms) {
            Integer p = s.positions.get(a);
            if (p != null) {
                members.w(p);
                n++;
            }
        }
        s.record(250, words(n));
        s.record(251, members.get());
        if (field != null) {
            s.record(252, new Bytes().str(field).get());
        }
        if (at != null) {
            int x = word(Coordinate.getXOfSkc(at.x));
            int y = word(Coordinate.getYOfSkc(at.y));
            s.record(13, words(x, y, x, y));
        }
        writeText(s, new String[] {text}, new MTextAttributes[] {null}, 0, false);
    }

    // ------------------------------------------------------------------ reactions and R-groups

    /**
     * Writes the arrow so that the reader gives back the arrow type: regular (0) and the
     * double-shafted kind (2) point toward the head, 1 points both ways and 3 is the
     * equilibrium direction.
     */
    private static void writeReactionArrow(Section s, RxnMolecule rxn) {
        DPoint3[] arrow = rxn.getReactionArrow();
        if (arrow == null) {
            arrow = placeArrow(rxn);
        }
        s.object(OBJ_ARROW);
        s.record(13, words(word(Coordinate.getXOfSkc(arrow[0].x)), word(Coordinate.getYOfSkc(arrow[0].y)),
                word(Coordinate.getXOfSkc(arrow[1].x)), word(Coordinate.getYOfSkc(arrow[1].y))));
        int type = rxn.getReactionArrowType();
        s.record(56, bytes(type == 1 ? PropConstant.SKC_LINE_TOWARD_BOTH
                : type == 3 ? PropConstant.SKC_LINE_EQUILIBRIUM_TOWARD_BOTH : PropConstant.SKC_LINE_TOWARD_HEAD));
        s.record(57, bytes(type == 2 ? PropConstant.SKC_EQUILIBRIUM_ARROW_FIRST : 1));
    }

    /**
     * Returns an arrow for a reaction that has none: from past the reactants to before the
     * products, at the atoms' mean height.
     */
    private static DPoint3[] placeArrow(RxnMolecule rxn) {
        double right = -Double.MAX_VALUE;
        double left = Double.MAX_VALUE;
        double y = 0;
        int n = 0;
        for (int t = RxnMolecule.REACTANTS; t <= RxnMolecule.PRODUCTS; t++) {
            for (int i = 0; i < rxn.getComponentCount(t); i++) {
                Molecule m = rxn.getComponent(t, i);
                for (int k = 0; k < m.getAtomCount(); k++) {
                    MolAtom a = m.getAtom(k);
                    if (t == RxnMolecule.REACTANTS) {
                        right = Math.max(right, a.getX());
                    } else if (t == RxnMolecule.PRODUCTS) {
                        left = Math.min(left, a.getX());
                    }
                    y += a.getY();
                    n++;
                }
            }
        }
        double x1 = right == -Double.MAX_VALUE ? 0 : right + 1;
        double x2 = left == Double.MAX_VALUE || left - 1 <= x1 ? x1 + 2 : left - 1;
        y = n == 0 ? 0 : y / n;
        return new DPoint3[] {new DPoint3(x1, y, 0), new DPoint3(x2, y, 0)};
    }

    /**
     * Writes the R-group logic before the definitions: one entry per member, in the order of
     * the definitions, which the reader matches by position. The logic is the packed value the
     * reader sets: R-group number in bits 0-14, then-R flag at bit 15, then-R number in bits
     * 16-30, rest-H at bit 31.
     */
    private static void writeRlogic(Section s, RgMolecule rg) {
        Bytes b = new Bytes();
        int n = 0;
        for (int i = 0; i < rg.getRgroupCount(); i++) {
            int f = rg.getRlogic(i);
            String range = rg.getRlogicRange(i);
            for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                b.b(rg.getRgroupId(i)).str(range == null ? "" : range).b((f & 0x80000000) != 0 ? 1 : 0)
                        .b((f & 0x8000) != 0 ? (f >> 16) & 0x7fff : 0);
                n++;
            }
        }
        s.record(50, new Bytes().b(n).bytes(b.get()).get());
    }

    /**
     * Writes each member of each R-group as a definition of its own: a group object whose
     * section holds the member (as a child group) and the definition.
     */
    private void writeRgroups(Section s, RgMolecule rg) {
        for (int i = 0; i < rg.getRgroupCount(); i++) {
            for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                Section member = new Section();
                writeStructure(member, rg.getRgroupMember(i, j));
                writeSgroups(member, rg.getRgroupMember(i, j));
                Section def = new Section();
                def.object(OBJ_GROUP);
                def.nested(member);
                def.object(OBJ_RGROUP);
                def.record(49, bytes(rg.getRgroupId(i)));
                s.object(OBJ_GROUP);
                s.nested(def);
            }
        }
    }

    // ------------------------------------------------------------------ graphics

    private void writeGraphics(Section s, MPolyline p) {
        if (p instanceof MTextBox) {
            MTextBox box = (MTextBox) p;
            s.object(OBJ_TEXT);
            s.record(13, corners(box));
            s.record(88, color(box.getColor() != null ? box.getColor() : Color.black));
            MTextBox.TextDocument doc = box.getTextDocument();
            int n = doc == null ? 0 : doc.getRunCount();
            String[] texts = new String[n];
            MTextAttributes[] attrs = new MTextAttributes[n];
            for (int i = 0; i < n; i++) {
                texts[i] = doc.getRunText(i);
                attrs[i] = doc.getRunAttributes(i);
            }
            int h = box.getHorizontalAlignment();
            int v = box.getVerticalAlignment();
            int align = (h == 1 ? 0x02 : h == 2 ? 0x04 : 0x01) | (v == 1 ? 0x20 : v == 2 ? 0x40 : 0x10);
            writeText(s, texts, attrs, align, !box.isAutoSize());
            return;
        }
        if (p instanceof MRectangle) {
            MRectangle r = (MRectangle) p;
            int kind = p instanceof MRoundedRectangle ? OBJ_ROUNDED_RECTANGLE
                    : p instanceof MEllipse ? OBJ_ELLIPSE : OBJ_RECTANGLE;
            s.object(kind);
            s.record(13, corners(r));
            if (p instanceof MRoundedRectangle) {
                MRoundedRectangle rr = (MRoundedRectangle) p;
                s.record(15, words(word(rr.getArcWidth() * Coordinate.SCALE), word(rr.getArcHeight() * Coordinate.SCALE)));
            }
            writePen(s, p);
            if (r.getBackground() != null) {
                s.record(89, color(r.getBackground()));
            }
            return;
        }
        MPoint[] pts = p.getPoints();
        if (pts.length < 2) {
            return;
        }
        if (pts.length == 2 && p.getArcAngle() != 0) {
            s.object(OBJ_ARC);
            s.record(205, arc(pts[0], pts[1], p.getArcAngle()));
        } else if (pts.length == 2) {
            s.object(OBJ_LINE);
            s.record(13, new Bytes().point(pts[0]).point(pts[1]).get());
        } else {
            boolean closed = pts.length > 3 && pts[0].getX() == pts[pts.length - 1].getX()
                    && pts[0].getY() == pts[pts.length - 1].getY();
            int n = closed ? pts.length - 1 : pts.length;
            s.object(closed ? OBJ_POLYGON : OBJ_POLYLINE);
            Bytes b = new Bytes().b(0).b(0).b(n).b(0);
            for (int i = 0; i < n; i++) {
                b.point(pts[i]);
            }
            s.record(17, b.get());
        }
        writePen(s, p);
        writeArrow(s, p);
    }

    private static void writePen(Section s, MPolyline p) {
        s.record(5, bytes(penWidth(p.getThickness())));
        s.record(88, color(p.getColor() != null ? p.getColor() : Color.black));
    }

    /**
     * Writes the arrow heads: the direction from the ends that have a length, the style full
     * or half (a half head at the head end), and the size of the head (or tail) end.
     */
    private static void writeArrow(Section s, MPolyline p) {
        boolean head = p.getArrowLength(MPolyline.HEAD) > 0;
        boolean tail = p.getArrowLength(MPolyline.TAIL) > 0;
        if (!head && !tail) {
            return;
        }
        int end = head ? MPolyline.HEAD : MPolyline.TAIL;
        boolean half = (p.getArrowFlags(MPolyline.HEAD) & MPolyline.ARROW_HALF_LEFT) != 0
                || (p.getArrowFlags(MPolyline.TAIL) & MPolyline.ARROW_HALF_LEFT) != 0;
        s.record(56, bytes(head && tail ? PropConstant.SKC_LINE_TOWARD_BOTH
                : head ? PropConstant.SKC_LINE_TOWARD_HEAD : PropConstant.SKC_LINE_TOWARD_END));
        s.record(57, bytes(half ? PropConstant.SKC_HALF_ARROW_TYPE : 1));
        // the reader divides tenths by these proportions
        int length = (int) Math.round(p.getArrowLength(end) * PropConstant.SKC_ARROW_LENGTH_PROPORTION * 10);
        int width = (int) Math.round(p.getArrowWidth(end) * PropConstant.SKC_ARROW_WIDTH_PROPORTION * 10);
        s.record(229, new Bytes().w(length).w(width).b(0).b(0).get());
    }

    /**
     * Returns the arc record: end, start, the middle point of the arc and its center. The
     * angle's sign picks the side of the chord that the arc bulges to, as the reader tells it
     * from the points.
     */
    private static byte[] arc(MPoint start, MPoint end, double angleDeg) {
        double theta = Math.toRadians(Math.abs(angleDeg));
        double mx = (start.getX() + end.getX()) / 2;
        double my = (start.getY() + end.getY()) / 2;
        double cx = end.getX() - start.getX();
        double cy = end.getY() - start.getY();
        double chord = Math.hypot(cx, cy);
        double nx = -cy / chord;
        double ny = cx / chord;
        double radius = chord / 2 / Math.sin(theta / 2);
        // distance from the chord's middle to the center (negative past a half circle)
        double dc = radius * Math.cos(theta / 2);
        byte[] best = null;
        for (int side = 1; side >= -1; side -= 2) {
            double ox = mx - side * nx * dc;
            double oy = my - side * ny * dc;
            double px = ox + side * nx * radius;
            double py = oy + side * ny * radius;
            MPoint center = new MPoint(ox, oy);
            MPoint mid = new MPoint(px, py);
            byte[] rec = new Bytes().point(end).point(start).point(mid).point(center).get();
            if (best == null) {
                best = rec;
            }
            if (arcSign(start, end, mid, center) == (angleDeg > 0)) {
                return rec;
            }
        }
        return best;
    }

    /**
     * The sign the reader gives an arc: true for a positive angle.
     */
    private static boolean arcSign(MPoint start, MPoint end, MPoint mid, MPoint center) {
        double sx = Coordinate.getXOfMrv(word(Coordinate.getXOfSkc(start.getX())));
        double ex = Coordinate.getXOfMrv(word(Coordinate.getXOfSkc(end.getX())));
        double mx = Coordinate.getXOfMrv(word(Coordinate.getXOfSkc(mid.getX())));
        double cx = Coordinate.getXOfMrv(word(Coordinate.getXOfSkc(center.getX())));
        double my = Coordinate.getYOfMrv(word(Coordinate.getYOfSkc(mid.getY())));
        double cy = Coordinate.getYOfMrv(word(Coordinate.getYOfSkc(center.getY())));
        if (my - cy >= 0) {
            return sx < ex || (sx == ex && mx < cx);
        }
        return sx > ex;
    }

    /**
     * Writes a text block of runs; a null attribute stands for the default font.
     */
    private static void writeText(Section s, String[] texts, MTextAttributes[] attrs, int align, boolean fixed) {
        List<String> fontNames = new ArrayList<String>();
        List<Integer> fontBits = new ArrayList<Integer>();
        List<Integer> fontScales = new ArrayList<Integer>();
        Bytes chars = new Bytes();
        int count = 0;
        for (int i = 0; i < texts.length; i++) {
            MTextAttributes a = attrs[i];
            MFont f = a == null ? null : a.getFont();
            String name = f == null ? PropConstant.SKC_DEFAULT_FONT_NAME : f.getFamily();
            int scale = f == null ? PropConstant.SKC_DEFAULT_FONT_DECIPOINT_SIZE : (int) Math.round(f.getSize() * 10);
            int bits = (f != null && f.isBold() ? 1 : 0) | (f != null && f.isItalic() ? 2 : 0)
                    | (a != null && a.isSuperscript() ? 8 : 0) | (a != null && a.isSubscript() ? 16 : 0);
            int style = -1;
            for (int k = 0; k < fontNames.size(); k++) {
                if (fontNames.get(k).equals(name) && fontBits.get(k) == bits && fontScales.get(k) == scale) {
                    style = k;
                }
            }
            if (style < 0) {
                style = fontNames.size();
                fontNames.add(name);
                fontBits.add(bits);
                fontScales.add(scale);
            }
            for (char c : texts[i].toCharArray()) {
                chars.b(c < 0x80 ? c : '?').b(style);
                count++;
            }
        }
        Bytes fonts = new Bytes();
        for (int k = 0; k < fontNames.size(); k++) {
            byte[] name = new byte[32];
            byte[] given = fontNames.get(k).getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(given, 0, name, 0, Math.min(given.length, 31));
            fonts.bytes(name).b(fontBits.get(k)).w(fontScales.get(k));
        }
        Bytes block = new Bytes().bytes(new byte[12]).w(count).w(0).w(fontNames.size()).w(0)
                .i(fixed ? 8192 : 0).w(align).bytes(fonts.get()).bytes(chars.get());
        byte[] body = block.get();
        s.record(21, new Bytes().w(body.length).bytes(body).get());
    }

    // ------------------------------------------------------------------ values

    private static int penWidth(double thickness) {
        return Math.max(PropConstant.SKC_MIN_THICKNESS, Math.min(PropConstant.SKC_MAX_THICKNESS,
                (int) Math.round(thickness / PropConstant.THICKNESS_MODULUS)));
    }

    private static byte[] corners(MRectangle r) {
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (MPoint p : r.getPoints()) {
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
        }
        return words(word(Coordinate.getXOfSkc(minX)), word(Coordinate.getYOfSkc(maxY)),
                word(Coordinate.getXOfSkc(maxX)), word(Coordinate.getYOfSkc(minY)));
    }

    /**
     * Rounds a file coordinate to the unsigned word it is stored in.
     */
    private static int word(double v) {
        return (int) Math.max(0, Math.min(0xffff, Math.round(v)));
    }

    private static byte[] color(Color c) {
        return new Bytes().b(c.getRed()).b(c.getGreen()).b(c.getBlue()).get();
    }

    private static byte[] bytes(int v) {
        return new Bytes().b(v).get();
    }

    private static byte[] words(int... vs) {
        Bytes b = new Bytes();
        for (int v : vs) {
            b.w(v);
        }
        return b.get();
    }

    /**
     * Little-endian data of a record.
     */
    private static final class Bytes {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Bytes b(int v) {
            out.write(v);
            return this;
        }

        Bytes w(int v) {
            return b(v & 0xff).b((v >> 8) & 0xff);
        }

        Bytes i(int v) {
            return w(v & 0xffff).w((v >> 16) & 0xffff);
        }

        Bytes f(double v) {
            return i(Float.floatToIntBits((float) v));
        }

        Bytes point(MPoint p) {
            return w(word(Coordinate.getXOfSkc(p.getX()))).w(word(Coordinate.getYOfSkc(p.getY())));
        }

        Bytes str(String s) {
            byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
            int n = Math.min(b.length, 255);
            b(n);
            out.write(b, 0, n);
            return this;
        }

        Bytes bytes(byte[] b) {
            out.write(b, 0, b.length);
            return this;
        }

        byte[] get() {
            return out.toByteArray();
        }
    }

    /**
     * A section being written: its records, the number of objects in it and the position of
     * each atom and bond among them.
     */
    private static final class Section {
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private final Map<Object, Integer> positions = new IdentityHashMap<Object, Integer>();
        private final List<MolAtom> atoms = new ArrayList<MolAtom>();
        private int objects;

        void object(int kind) {
            object(kind, null);
        }

        void object(int kind, Object o) {
            if (o != null) {
                positions.put(o, objects);
                if (o instanceof MolAtom) {
                    atoms.add((MolAtom) o);
                }
            }
            objects++;
            record(3, bytes(kind));
        }

        List<MolAtom> atoms() {
            return atoms;
        }

        /**
         * Writes a record: its code (codes from 256 on after an escape byte), length and data.
         */
        void record(int code, byte[] data) {
            if (code < DATA_LENGTH.length && DATA_LENGTH[code] != ChemUtil.VARIABLE && DATA_LENGTH[code] != data.length) {
                throw new IllegalStateException("record " + code + " takes " + DATA_LENGTH[code] + " bytes");
            }
            int escape = ChemUtil.getMinContrastValue(BITS, 1);
            if (code > escape && code < ChemUtil.getMinContrastValue(BITS, 2)) {
                body.write(code);
            } else {
                body.write(escape);
                body.write(code - ChemUtil.getMinContrastValue(BITS, 2));
            }
            int len = data.length + 2;
            body.write(len & 0xff);
            body.write((len >> 8) & 0xff);
            body.write(data, 0, data.length);
        }

        /**
         * Writes a nested section after the current object.
         */
        void nested(Section inner) {
            record(19, new byte[0]);
            inner.end(body, false);
        }

        /**
         * Writes the section: the version record if it is the file's top section, its start
         * (with the number of objects), its records and its end.
         */
        void end(ByteArrayOutputStream out, boolean top) {
            Section head = new Section();
            if (top) {
                head.record(1, bytes(VERSION));
            }
            head.record(2, words(objects));
            head.body.write(body.toByteArray(), 0, body.size());
            head.record(20, new byte[0]);
            out.write(head.body.toByteArray(), 0, head.body.size());
        }
    }
}
