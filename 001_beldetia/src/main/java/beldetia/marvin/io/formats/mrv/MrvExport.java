package beldetia.marvin.io.formats.mrv;

import java.util.Locale;

import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * Writes Marvin documents (MRV): a "cml" root with one "MDocument" per molecule. Molecules are
 * written with one "atom" element per atom (element, coordinates, charge, isotope, radical,
 * alias, map, R-group, parity without coordinates) and one "bond" element per bond (order,
 * query type, wedge or cis/trans); properties, R-group definitions, reactions, abbreviation and
 * data groups are kept, and so are the atom and bond sets with their colours.
 */
public class MrvExport extends MolExportModule {

    @Override
    public Object open(String fmtopts, MPropertyContainer pc) throws MolExportException {
        super.open(fmtopts, pc);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cml>\n";
    }

    @Override
    public Object close() throws MolExportException {
        return "</cml>\n";
    }

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        Molecule m = preconvert(mol);
        StringBuilder sb = new StringBuilder();
        sb.append("<MDocument");
        attr(sb, "atomSetRGB", setColors(mol.getDocument(), m, true));
        attr(sb, "bondSetRGB", setColors(mol.getDocument(), m, false));
        sb.append(">\n<MChemicalStruct>\n");
        RxnMolecule rxn = RxnMolecule.getReaction(m);
        if (rxn != null && rxn.isReaction()) {
            writeReaction(rxn, sb);
        } else {
            writeMolecule(m, "m1", sb);
        }
        sb.append("</MChemicalStruct>\n</MDocument>\n");
        return sb.toString();
    }

    /**
     * The colours of the atom or bond sets that have their own, as "set:#rrggbb" separated by commas.
     */
    private static String setColors(MDocument doc, Molecule m, boolean atoms) {
        int n = doc.getAtomSetSize();
        for (int j = 0; j < m.getBondCount(); j++) {
            n = Math.max(n, m.getBond(j).getSetSeq() + 1);
        }
        StringBuilder s = new StringBuilder();
        for (int k = 0; k < n; k++) {
            if ((atoms ? doc.getAtomSetColorMode(k) : doc.getBondSetColorMode(k)) == MDocument.COLOR_SPECIFIED) {
                int rgb = atoms ? doc.getAtomSetRGB(k) : doc.getBondSetRGB(k);
                s.append(s.length() > 0 ? "," : "").append(k).append(String.format(":#%06x", rgb & 0xffffff));
            }
        }
        return s.toString();
    }

    private void writeReaction(RxnMolecule r, StringBuilder sb) {
        sb.append("<reaction");
        attr(sb, "title", r.getName());
        sb.append(">\n");
        writeProperties(r, sb);
        String[] lists = {"reactantList", "agentList", "productList"};
        int id = 1;
        for (int t = 0; t < 3; t++) {
            sb.append('<').append(lists[t]).append(">\n");
            for (int i = 0; i < r.getComponentCount(t); i++) {
                writeMolecule(r.getComponent(t, i), "m" + id++, sb);
            }
            sb.append("</").append(lists[t]).append(">\n");
        }
        if (r.getReactionArrow() != null) {
            sb.append("<arrow type=\"DEFAULT\"");
            attr(sb, "x1", num(r.getReactionArrow()[0].x));
            attr(sb, "y1", num(r.getReactionArrow()[0].y));
            attr(sb, "x2", num(r.getReactionArrow()[1].x));
            attr(sb, "y2", num(r.getReactionArrow()[1].y));
            sb.append("/>\n");
        }
        sb.append("</reaction>\n");
    }

    private void writeMolecule(Molecule m, String id, StringBuilder sb) {
        sb.append("<molecule molID=\"").append(id).append('"');
        attr(sb, "title", m.getName());
        if (m.isAbsStereo()) {
            attr(sb, "absStereo", "true");
        }
        sb.append(">\n");
        writeProperties(m, sb);
        MoleculeGraph g = m instanceof RgMolecule ? ((RgMolecule) m).getRoot() : m;
        writeGraph(g, m.getDim(), "a", sb);
        for (int i = 0; i < m.getSgroupCount(); i++) {
            writeSgroup(m, m.getSgroup(i), i, sb);
        }
        if (m instanceof RgMolecule && ((RgMolecule) m).getRgroupCount() > 0) {
            RgMolecule rg = (RgMolecule) m;
            for (int i = 0; i < rg.getRgroupCount(); i++) {
                sb.append("<Rgroup rgroupID=\"").append(rg.getRgroupId(i)).append('"');
                int f = rg.getRlogic(i);
                if ((f & 0x8000) != 0) {
                    attr(sb, "thenR", String.valueOf((f >> 16) & 0x7fff));
                }
                if ((f & 0x80000000) != 0) {
                    attr(sb, "restH", "true");
                }
                attr(sb, "rlogicRange", rg.getRlogicRange(i));
                sb.append(">\n");
                for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                    writeMolecule(rg.getRgroupMember(i, j), id + "r" + rg.getRgroupId(i) + "m" + j, sb);
                }
                sb.append("</Rgroup>\n");
            }
        }
        sb.append("</molecule>\n");
    }

    private void writeSgroup(Molecule m, Sgroup sg, int k, StringBuilder sb) {
        sb.append("<sgroup id=\"sg").append(k + 1).append('"');
        attr(sb, "type", sg.getTypeName());
        attr(sb, "subscript", sg.getSubscript());
        if (sg instanceof DataSgroup) {
            attr(sb, "fieldName", ((DataSgroup) sg).getFieldName());
            attr(sb, "fieldData", ((DataSgroup) sg).getData());
        }
        if (sg instanceof SuperatomSgroup) {
            attr(sb, "contracted", String.valueOf(!sg.isExpanded()));
        }
        if (sg instanceof MulticenterSgroup && m.indexOf(((MulticenterSgroup) sg).getCentralAtom()) >= 0) {
            attr(sb, "center", "a" + (m.indexOf(((MulticenterSgroup) sg).getCentralAtom()) + 1));
        }
        StringBuilder refs = new StringBuilder();
        for (MolAtom a : sg.getAtomArray()) {
            int i = m.indexOf(a);
            if (i >= 0) {
                refs.append(refs.length() > 0 ? " " : "").append("a").append(i + 1);
            }
        }
        attr(sb, "atomRefs", refs.toString());
        sb.append("/>\n");
    }

    private void writeProperties(Molecule m, StringBuilder sb) {
        String[] keys = m.properties().getKeys();
        if (keys.length == 0) {
            return;
        }
        sb.append("<propertyList>\n");
        for (String k : keys) {
            String v = MPropHandler.convertToString(m.properties(), k);
            if (v == null) {
                continue;
            }
            sb.append("<property dictRef=\"").append(esc(k)).append("\" title=\"").append(esc(k))
                    .append("\"><scalar>").append(esc(v)).append("</scalar></property>\n");
        }
        sb.append("</propertyList>\n");
    }

    private void writeGraph(MoleculeGraph g, int dim, String p, StringBuilder sb) {
        int n = g.getAtomCount();
        sb.append("<atomArray>\n");
        for (int i = 0; i < n; i++) {
            MolAtom a = g.getAtom(i);
            sb.append("<atom id=\"").append(p).append(i + 1).append('"');
            attr(sb, "elementType", elementType(a));
            if (dim == 2) {
                attr(sb, "x2", num(a.getX()));
                attr(sb, "y2", num(a.getY()));
            } else if (dim == 3) {
                attr(sb, "x3", num(a.getX()));
                attr(sb, "y3", num(a.getY()));
                attr(sb, "z3", num(a.getZ()));
            }
            if (a.getCharge() != 0) {
                attr(sb, "formalCharge", String.valueOf(a.getCharge()));
            }
            if (a.getMassno() != 0) {
                attr(sb, "isotope", String.valueOf(a.getMassno()));
            }
            if (a.getRadical() != 0) {
                attr(sb, "radical", radical(a.getRadical()));
            }
            if (a.isImplicitHcountFixed()) {
                attr(sb, "hydrogenCount", String.valueOf(a.getImplicitHcount() + a.getExplicitHcount()));
            }
            if (a.getAtno() == MolAtom.PSEUDO) {
                attr(sb, "mrvPseudo", a.getAliasstr());
            } else if (a.getAliasstr() != null) {
                attr(sb, "mrvAlias", a.getAliasstr());
            }
            if (a.getAtno() == MolAtom.RGROUP) {
                attr(sb, "rgroupRef", String.valueOf(a.getRgroup()));
            }
            if (a.getAtomMap() != 0) {
                attr(sb, "mrvMap", String.valueOf(a.getAtomMap()));
            }
            if (a.getSetSeq() != 0) {
                attr(sb, "mrvSetSeq", String.valueOf(a.getSetSeq()));
            }
            if (a.getAtno() == MolAtom.RGROUP_ATTACHMENT) {
                attr(sb, "attachmentPoint", String.valueOf(a.getRgroupAttachmentPointOrder()));
            } else if (a.getAttach() != 0) {
                attr(sb, "attachmentPoint", a.getAttach() == 3 ? "both" : String.valueOf(a.getAttach()));
            }
            if (a.getAtno() == MolAtom.LIST || a.getAtno() == MolAtom.NOTLIST) {
                StringBuilder l = new StringBuilder();
                for (int z : a.getList()) {
                    l.append(l.length() > 0 ? " " : "").append(PeriodicSystem.getSymbol(z));
                }
                attr(sb, "mrvQueryList", l.toString());
            }
            if (a.getQuerystr() != null) {
                attr(sb, "mrvQueryProps", a.getQuerystr());
            } else if (a.getQPropAsInt("a") >= 0 && a.getAtno() > 0 && a.getAtno() < MolAtom.LIST) {
                // SMARTS "c" or "C": the aromaticity the query atom asks for, with its isotope and charge
                String sym = a.getQPropAsInt("a") == 1 ? a.getSymbol().toLowerCase() : a.getSymbol();
                attr(sb, "mrvQueryProps", (a.getMassno() > 0 ? String.valueOf(a.getMassno()) : "") + sym
                        + (a.getCharge() > 0 ? "+" + a.getCharge() : a.getCharge() < 0 ? String.valueOf(a.getCharge()) : ""));
            }
            if (a.getStereoGroupType() != 0) {
                String t = a.getStereoGroupType() == MolAtom.STGRP_ABS ? "abs"
                        : (a.getStereoGroupType() == MolAtom.STGRP_OR ? "or" : "and") + a.getStereoGroupNumber();
                attr(sb, "mrvStereoGroup", t);
            }
            int par = dim == 0 ? g.getLocalParity(i) : 0;
            if (par == 1 || par == 2) {
                int[] nb = g.getCtab()[i];
                Integer[] order = new Integer[nb.length];
                for (int k = 0; k < nb.length; k++) {
                    order[k] = nb[k];
                }
                java.util.Arrays.sort(order, (x, y) -> Long.compare(
                        (g.getAtom(x).getAtno() == 1 ? 1L << 40 : 0) + x, (g.getAtom(y).getAtno() == 1 ? 1L << 40 : 0) + y));
                StringBuilder refs = new StringBuilder();
                for (Integer k : order) {
                    refs.append(refs.length() > 0 ? " " : "").append(p).append(k + 1);
                }
                if (nb.length == 3) {
                    refs.append(' ').append(p).append(i + 1);
                }
                sb.append("><atomParity atomRefs4=\"").append(refs).append("\">").append(par == 1 ? -1 : 1)
                        .append("</atomParity></atom>\n");
            } else {
                sb.append("/>\n");
            }
        }
        sb.append("</atomArray>\n<bondArray>\n");
        for (int j = 0; j < g.getBondCount(); j++) {
            MolBond b = g.getBond(j);
            int i1 = g.indexOf(b.getAtom1()) + 1;
            int i2 = g.indexOf(b.getAtom2()) + 1;
            sb.append("<bond id=\"b").append(j + 1).append("\" atomRefs2=\"").append(p).append(i1).append(' ')
                    .append(p).append(i2).append('"');
            String order;
            String query = null;
            switch (b.getType()) {
                case MolBond.DOUBLE:
                    order = "2";
                    break;
                case MolBond.TRIPLE:
                    order = "3";
                    break;
                case MolBond.AROMATIC:
                    order = "A";
                    break;
                case MolBond.SINGLE_OR_DOUBLE:
                    order = "1";
                    query = "SD";
                    break;
                case MolBond.SINGLE_OR_AROMATIC:
                    order = "1";
                    query = "SA";
                    break;
                case MolBond.DOUBLE_OR_AROMATIC:
                    order = "2";
                    query = "DA";
                    break;
                case MolBond.ANY:
                    order = "1";
                    query = "Any";
                    break;
                case MolBond.COORDINATE:
                    order = "1";
                    attr(sb, "convention", "cxn:coord");
                    break;
                default:
                    order = "1";
            }
            attr(sb, "order", order);
            if (query != null) {
                attr(sb, "queryType", query);
            }
            if (b.getQuerystr() != null) {
                attr(sb, "mrvQueryProps", b.getQuerystr());
            }
            if (b.getSetSeq() != 0) {
                attr(sb, "mrvSetSeq", String.valueOf(b.getSetSeq()));
            }
            int s1 = b.getFlags() & MolBond.STEREO1_MASK;
            int ct = b.getType() == MolBond.DOUBLE ? b.getFlags() & MolBond.STEREO2_MASK : 0;
            if (s1 != 0) {
                sb.append("><bondStereo").append(s1 == MolBond.WAVY ? " convention=\"MDL\" conventionValue=\"4\">"
                        : ">" + (s1 == MolBond.UP ? "W" : "H")).append("</bondStereo></bond>\n");
            } else if (ct == MolBond.CTUNKNOWN) {
                sb.append("><bondStereo convention=\"MDL\" conventionValue=\"3\"></bondStereo></bond>\n");
            } else if (dim == 0 && (ct == MolBond.CIS || ct == MolBond.TRANS) && b.getCTAtom1() != null
                    && b.getCTAtom4() != null) {
                sb.append("><bondStereo atomRefs4=\"").append(p).append(g.indexOf(b.getCTAtom1()) + 1).append(' ')
                        .append(p).append(i1).append(' ').append(p).append(i2).append(' ').append(p)
                        .append(g.indexOf(b.getCTAtom4()) + 1).append("\">").append(ct == MolBond.CIS ? "C" : "T")
                        .append("</bondStereo></bond>\n");
            } else {
                sb.append("/>\n");
            }
        }
        sb.append("</bondArray>\n");
    }

    static String elementType(MolAtom a) {
        switch (a.getAtno()) {
            case MolAtom.RGROUP:
                return "R";
            case MolAtom.PSEUDO:
                return "R";
            case MolAtom.LIST:
            case MolAtom.NOTLIST:
                return a.getAtno() == MolAtom.LIST ? "L" : "L!";
            default:
                return a.getAtno() == 1 && a.getMassno() == 0 ? "H" : PeriodicSystem.getSymbol(a.getAtno());
        }
    }

    static String radical(int r) {
        switch (r) {
            case MolAtom.RAD1:
                return "monovalent";
            case MolAtom.RAD2_SINGLET:
                return "divalent1";
            case MolAtom.RAD2_TRIPLET:
                return "divalent3";
            case MolAtom.RAD2:
                return "divalent";
            default:
                return "trivalent";
        }
    }

    private static String num(double d) {
        return String.format(Locale.US, "%.4f", d);
    }

    private static void attr(StringBuilder sb, String name, String value) {
        if (value != null && value.length() > 0) {
            sb.append(' ').append(name).append("=\"").append(esc(value)).append('"');
        }
    }

    static String esc(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\n':
                    sb.append("&#10;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public boolean isCleanable() {
        return true;
    }
}
