package beldetia.marvin.io.formats.mrv;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * Reads Marvin documents (MRV) and plain CML molecules: atoms given one element each or as
 * arrays of attributes, bonds, properties, R-groups, reactions and simple S-groups.
 */
public class MrvImport extends MolImportModule {

    @Override
    public Molecule createMol() {
        return new RxnMolecule();
    }

    @Override
    public boolean readMol(Molecule m) throws MolFormatException, IOException {
        String text = molInputStream.readAll();
        if (text.trim().length() == 0) {
            return false;
        }
        Element root = parse(text);
        Element e = findFirst(root, "reaction");
        Element mol = findFirst(root, "molecule");
        m.clearForImport("mrv");
        if (e != null && (mol == null || isAncestor(e, mol))) {
            readReaction(e, m);
        } else if (mol != null) {
            readMolecule(mol, m);
        } else {
            return false;
        }
        return true;
    }

    static Element parse(String text) throws MolFormatException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(false);
            f.setExpandEntityReferences(false);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder b = f.newDocumentBuilder();
            return b.parse(new InputSource(new StringReader(text))).getDocumentElement();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new MolFormatException("Error in MRV: " + e.getMessage(), e);
        }
    }

    private static boolean isAncestor(Element a, Element d) {
        for (Node n = d.getParentNode(); n != null; n = n.getParentNode()) {
            if (n == a) {
                return true;
            }
        }
        return false;
    }

    static Element findFirst(Element e, String name) {
        if (name.equals(e.getTagName())) {
            return e;
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element r = findFirst((Element) n, name);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    private static List<Element> children(Element e, String name) {
        List<Element> l = new ArrayList<Element>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(((Element) n).getTagName()))) {
                l.add((Element) n);
            }
        }
        return l;
    }

    private static Element child(Element e, String name) {
        List<Element> l = children(e, name);
        return l.isEmpty() ? null : l.get(0);
    }

    private void readReaction(Element e, Molecule m) throws MolFormatException {
        RxnMolecule r = m instanceof RxnMolecule ? (RxnMolecule) m : null;
        String[] lists = {"reactantList", "agentList", "productList"};
        int[] types = {RxnMolecule.REACTANTS, RxnMolecule.AGENTS, RxnMolecule.PRODUCTS};
        int dim = 0;
        for (int t = 0; t < 3; t++) {
            Element l = child(e, lists[t]);
            if (l == null) {
                continue;
            }
            for (Element me : children(l, "molecule")) {
                Molecule c = new Molecule();
                readMolecule(me, c);
                dim = Math.max(dim, c.getDim());
                if (r != null) {
                    r.addComponent(c, types[t]);
                } else {
                    m.fuse(c);
                }
            }
        }
        Element arrow = child(e, "arrow");
        if (arrow != null && r != null && arrow.hasAttribute("x1")) {
            r.setReactionArrow(new DPoint3(d(arrow, "x1"), d(arrow, "y1"), 0), new DPoint3(d(arrow, "x2"), d(arrow, "y2"), 0));
        }
        m.setName(e.getAttribute("title"));
        readProperties(e, m);
        m.setDim(dim);
    }

    private static double d(Element e, String a) {
        try {
            return Double.parseDouble(e.getAttribute(a));
        } catch (NumberFormatException x) {
            return 0;
        }
    }

    private void readProperties(Element e, Molecule m) {
        Element pl = child(e, "propertyList");
        if (pl == null) {
            return;
        }
        for (Element p : children(pl, "property")) {
            String key = p.hasAttribute("title") ? p.getAttribute("title") : p.getAttribute("dictRef");
            Element sc = child(p, "scalar");
            m.setProperty(key, sc == null ? p.getTextContent() : sc.getTextContent());
        }
    }

    /**
     * Reads a "molecule" element into m; its "Rgroup" children become R-group definitions if m
     * is an {@link RgMolecule}.
     */
    void readMolecule(Element e, Molecule m) throws MolFormatException {
        readProperties(e, m);
        m.setName(e.getAttribute("title"));
        m.setAbsStereo("true".equals(e.getAttribute("absStereo")));
        Map<String, MolAtom> ids = new HashMap<String, MolAtom>();
        Element aa = child(e, "atomArray");
        int dim = 0;
        List<Object[]> parities = new ArrayList<Object[]>();
        List<Object[]> hcounts = new ArrayList<Object[]>();
        if (aa != null) {
            List<Element> atoms = children(aa, "atom");
            if (atoms.isEmpty() && aa.hasAttribute("atomID")) {
                atoms = expandArrays(aa);
            }
            for (Element ae : atoms) {
                MolAtom a = atom(ae);
                if (ae.hasAttribute("x3")) {
                    a.setXYZ(d(ae, "x3"), d(ae, "y3"), d(ae, "z3"));
                    dim = 3;
                } else if (ae.hasAttribute("x2")) {
                    a.setXYZ(d(ae, "x2"), d(ae, "y2"), 0);
                    dim = Math.max(dim, 2);
                }
                m.add(a);
                ids.put(ae.getAttribute("id"), a);
                Element par = child(ae, "atomParity");
                if (par != null) {
                    parities.add(new Object[] {a, par.getAttribute("atomRefs4"), par.getTextContent().trim()});
                }
                if (ae.hasAttribute("hydrogenCount")) {
                    hcounts.add(new Object[] {a, ae.getAttribute("hydrogenCount")});
                }
            }
        }
        Element ba = child(e, "bondArray");
        if (ba != null) {
            for (Element be : children(ba, "bond")) {
                String[] refs = be.getAttribute("atomRefs2").trim().split("\\s+");
                MolAtom a1 = ids.get(refs[0]);
                MolAtom a2 = refs.length > 1 ? ids.get(refs[1]) : null;
                if (a1 == null || a2 == null) {
                    throw new MolFormatException("Error in MRV: bond with unknown atom " + be.getAttribute("atomRefs2"));
                }
                MolBond b = new MolBond(a1, a2, bondType(be));
                if (be.hasAttribute("mrvQueryProps")) {
                    b.setQuerystr(be.getAttribute("mrvQueryProps"));
                }
                if (be.hasAttribute("mrvSetSeq")) {
                    b.setSetSeq(Integer.parseInt(be.getAttribute("mrvSetSeq").trim()));
                }
                m.add(b);
                Element st = child(be, "bondStereo");
                if (st != null) {
                    String v = st.getTextContent().trim();
                    String cv = st.getAttribute("conventionValue");
                    if (v.equals("W")) {
                        b.setFlags(MolBond.UP, MolBond.STEREO1_MASK);
                    } else if (v.equals("H")) {
                        b.setFlags(MolBond.DOWN, MolBond.STEREO1_MASK);
                    } else if (cv.equals("4")) {
                        b.setFlags(MolBond.WAVY, MolBond.STEREO1_MASK);
                    } else if (cv.equals("3")) {
                        b.setFlags(MolBond.CTUNKNOWN, MolBond.STEREO2_MASK);
                    } else if ((v.equals("C") || v.equals("T")) && st.hasAttribute("atomRefs4")) {
                        String[] r4 = st.getAttribute("atomRefs4").trim().split("\\s+");
                        MolAtom l1 = ids.get(r4[0]);
                        MolAtom l4 = ids.get(r4[3]);
                        if (ids.get(r4[1]) != b.getAtom1()) {
                            MolAtom t = l1;
                            l1 = l4;
                            l4 = t;
                        }
                        b.setStereo2Flags(l1, l4, v.equals("C") ? MolBond.CIS : MolBond.TRANS);
                    }
                }
            }
        }
        m.setDim(dim);
        for (Object[] h : hcounts) {
            MolAtom a = (MolAtom) h[0];
            try {
                a.setImplicitHcount(Math.max(0, Integer.parseInt((String) h[1]) - a.getExplicitHcount()));
            } catch (NumberFormatException x) {
                // ignore a wrong count
            }
        }
        for (Object[] p : parities) {
            MolAtom c = (MolAtom) p[0];
            String[] refs = ((String) p[1]).trim().split("\\s+");
            if (refs.length != 4) {
                continue;
            }
            long[] keys = new long[4];
            for (int k = 0; k < 4; k++) {
                MolAtom l = ids.get(refs[k]);
                int idx = m.indexOf(l);
                keys[k] = l == c ? 1L << 50 : (l != null && l.getAtno() == 1 ? 1L << 40 : 0) + idx;
            }
            int inv = 0;
            for (int x = 0; x < 4; x++) {
                for (int y = x + 1; y < 4; y++) {
                    if (keys[x] > keys[y]) {
                        inv++;
                    }
                }
            }
            int v;
            try {
                v = Integer.parseInt((String) p[2]);
            } catch (NumberFormatException x) {
                continue;
            }
            int par = v < 0 ? 1 : 2;
            if ((inv & 1) == 1) {
                par = 3 - par;
            }
            m.setLocalParity(m.indexOf(c), par);
        }
        for (Element sge : children(e, "sgroup")) {
            readSgroup(sge, m, ids);
        }
        if (m instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) m;
            for (Element r : children(e, "Rgroup")) {
                int id = Integer.parseInt(r.getAttribute("rgroupID").trim());
                int idx = -1;
                for (Element me : children(r, "molecule")) {
                    Molecule mem = new Molecule();
                    readMolecule(me, mem);
                    idx = rg.addRgroup(id, mem);
                }
                if (idx >= 0) {
                    int f = 0;
                    if (r.hasAttribute("thenR")) {
                        f |= 0x8000 | (Integer.parseInt(r.getAttribute("thenR").trim()) & 0x7fff) << 16;
                    }
                    if ("true".equals(r.getAttribute("restH"))) {
                        f |= 0x80000000;
                    }
                    if (f != 0) {
                        rg.setRlogic(idx, (id & 0x7fff) | f);
                    }
                    if (r.hasAttribute("rlogicRange")) {
                        rg.setRlogicRange(idx, r.getAttribute("rlogicRange"));
                    }
                }
            }
        }
    }

    private static void readSgroup(Element e, Molecule m, Map<String, MolAtom> ids) {
        String type = e.getAttribute("type");
        Sgroup sg;
        if (type.equals("SUP") || "SuperatomSgroup".equals(e.getAttribute("role"))) {
            sg = new SuperatomSgroup(m, "true".equals(e.getAttribute("contracted")));
        } else if (type.equals("DAT")) {
            DataSgroup ds = new DataSgroup(m);
            ds.setFieldName(e.getAttribute("fieldName"));
            ds.setData(e.getAttribute("fieldData"));
            sg = ds;
        } else if (type.equals("MULTICENTER") || "MulticenterSgroup".equals(e.getAttribute("role"))) {
            MulticenterSgroup mc = new MulticenterSgroup(m);
            mc.setCentralAtom(ids.get(e.getAttribute("center")));
            if (mc.getCentralAtom() != null) {
                mc.getCentralAtom().setAtno(MolAtom.MULTICENTER);
            }
            sg = mc;
        } else {
            int t = Sgroup.ST_GENERIC;
            for (int k = 0; k <= Sgroup.ST_MULTIPLE; k++) {
                if (new Sgroup(null, k).getTypeName().equals(type)) {
                    t = k;
                }
            }
            sg = new Sgroup(m, t);
        }
        if (e.hasAttribute("subscript")) {
            sg.setSubscript(e.getAttribute("subscript"));
        }
        for (String r : e.getAttribute("atomRefs").trim().split("\\s+")) {
            MolAtom a = ids.get(r);
            if (a != null) {
                sg.add(a);
            }
        }
        m.addSgroup(sg, false);
    }

    /**
     * Turns the array form ("atomID", "elementType", "x2" ... as space separated lists) into
     * one element per atom.
     */
    private static List<Element> expandArrays(Element aa) {
        List<Element> l = new ArrayList<Element>();
        String[] ids = aa.getAttribute("atomID").trim().split("\\s+");
        org.w3c.dom.NamedNodeMap attrs = aa.getAttributes();
        for (int i = 0; i < ids.length; i++) {
            Element a = aa.getOwnerDocument().createElement("atom");
            a.setAttribute("id", ids[i]);
            for (int k = 0; k < attrs.getLength(); k++) {
                Node at = attrs.item(k);
                if (at.getNodeName().equals("atomID")) {
                    continue;
                }
                String[] vals = at.getNodeValue().trim().split("\\s+");
                if (i < vals.length && !vals[i].equals("0") || at.getNodeName().startsWith("x")
                        || at.getNodeName().startsWith("y") || at.getNodeName().startsWith("z")
                        || at.getNodeName().equals("elementType")) {
                    if (i < vals.length) {
                        a.setAttribute(at.getNodeName(), vals[i]);
                    }
                }
            }
            l.add(a);
        }
        return l;
    }

    private static MolAtom atom(Element e) {
        String el = e.getAttribute("elementType");
        MolAtom a;
        if (e.hasAttribute("mrvPseudo")) {
            a = new MolAtom(MolAtom.PSEUDO);
            a.setAliasstr(e.getAttribute("mrvPseudo"));
        } else if (e.hasAttribute("rgroupRef") || el.equals("R")) {
            a = new MolAtom(MolAtom.RGROUP);
            if (e.hasAttribute("rgroupRef")) {
                a.setRgroup(Integer.parseInt(e.getAttribute("rgroupRef").trim()));
            }
        } else if (el.equals("L") || el.equals("L!")) {
            a = new MolAtom(MolAtom.LIST);
            String[] syms = e.getAttribute("mrvQueryList").trim().split("\\s+");
            int[] l = new int[syms.length];
            for (int k = 0; k < syms.length; k++) {
                l[k] = PeriodicSystem.getAtomicNumber(syms[k]);
            }
            a.setList(l, el.equals("L!"));
        } else if (e.hasAttribute("attachmentPoint") && (el.equals("*") || el.equals("_R"))) {
            a = new MolAtom(MolAtom.RGROUP_ATTACHMENT);
            a.setRgroupAttachmentPointOrder(Integer.parseInt(e.getAttribute("attachmentPoint").trim()));
        } else {
            int z = MolAtom.numOf(el);
            if (z == 0 && el.equals("*")) {
                z = MolAtom.STAR;
            }
            a = new MolAtom(z);
            if (el.equals("D")) {
                a.setMassno(2);
            } else if (el.equals("T")) {
                a.setMassno(3);
            }
        }
        if (e.hasAttribute("formalCharge")) {
            a.setCharge(Integer.parseInt(e.getAttribute("formalCharge").trim()));
        }
        if (e.hasAttribute("isotope")) {
            a.setMassno(Integer.parseInt(e.getAttribute("isotope").trim()));
        }
        if (e.hasAttribute("radical")) {
            String r = e.getAttribute("radical");
            a.setRadical(r.equals("monovalent") ? MolAtom.RAD1 : r.equals("divalent1") ? MolAtom.RAD2_SINGLET
                    : r.equals("divalent3") ? MolAtom.RAD2_TRIPLET : r.equals("divalent") ? MolAtom.RAD2
                    : r.startsWith("tri") ? MolAtom.RAD3 : 0);
        }
        if (e.hasAttribute("mrvAlias")) {
            a.setAliasstr(e.getAttribute("mrvAlias"));
        }
        if (e.hasAttribute("attachmentPoint") && a.getAtno() != MolAtom.RGROUP_ATTACHMENT) {
            String ap = e.getAttribute("attachmentPoint").trim();
            a.setAttach(ap.equals("both") ? 3 : Integer.parseInt(ap));
        }
        if (e.hasAttribute("mrvSetSeq")) {
            a.setSetSeq(Integer.parseInt(e.getAttribute("mrvSetSeq").trim()));
        }
        if (e.hasAttribute("mrvMap")) {
            a.setAtomMap(Integer.parseInt(e.getAttribute("mrvMap").trim()));
        }
        if (e.hasAttribute("mrvQueryProps")) {
            a.setQuerystr(e.getAttribute("mrvQueryProps"));
        }
        if (e.hasAttribute("mrvStereoGroup")) {
            String g = e.getAttribute("mrvStereoGroup");
            if (g.startsWith("abs")) {
                a.setStereoGroupType(MolAtom.STGRP_ABS);
            } else if (g.startsWith("or") || g.startsWith("and")) {
                a.setStereoGroupType(g.startsWith("or") ? MolAtom.STGRP_OR : MolAtom.STGRP_AND);
                try {
                    a.setStereoGroupNumber(Integer.parseInt(g.replaceAll("\\D", "")));
                } catch (NumberFormatException x) {
                    a.setStereoGroupNumber(1);
                }
            }
        }
        return a;
    }

    private static int bondType(Element be) {
        String q = be.getAttribute("queryType");
        if (q.equals("SD")) {
            return MolBond.SINGLE_OR_DOUBLE;
        }
        if (q.equals("SA")) {
            return MolBond.SINGLE_OR_AROMATIC;
        }
        if (q.equals("DA")) {
            return MolBond.DOUBLE_OR_AROMATIC;
        }
        if (q.equalsIgnoreCase("Any")) {
            return MolBond.ANY;
        }
        if ("cxn:coord".equals(be.getAttribute("convention"))) {
            return MolBond.COORDINATE;
        }
        String o = be.getAttribute("order").trim();
        switch (o) {
            case "2":
                return MolBond.DOUBLE;
            case "3":
                return MolBond.TRIPLE;
            case "A":
                return MolBond.AROMATIC;
            default:
                return MolBond.SINGLE;
        }
    }
}
