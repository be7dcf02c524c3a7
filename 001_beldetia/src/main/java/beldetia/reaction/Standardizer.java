package beldetia.reaction;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.struc.CDKConverter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.isomorphism.Transform;
import org.openscience.cdk.smirks.Smirks;
import org.openscience.cdk.smirks.SmirksOption;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Standardizes molecules by a configured list of actions, applied in order. The configuration is
 * either an XML document
 * <pre>
 * &lt;StandardizerConfiguration&gt;
 *   &lt;Actions&gt;
 *     &lt;Aromatize ID="aromatize" Type="general"/&gt;
 *     &lt;RemoveExplicitH ID="removeexplicith" Groups="target"/&gt;
 *   &lt;/Actions&gt;
 * &lt;/StandardizerConfiguration&gt;
 * </pre>
 * or an action string such as <code>aromatize..removeexplicitH</code>: action names separated by
 * "..", each optionally followed by ":" and a parameter (e.g. <code>clean:3</code>,
 * <code>aromatize:basic</code>, <code>removefragment:keepLargest</code>,
 * <code>transform:[C:1][OH:2]&gt;&gt;[C:1][O-:2]</code>).
 * <p>
 * The actions: Aromatize (Type general, basic or loose), Dearomatize, RemoveExplicitH (also
 * ImplH, Dehydrogenize; Isotopic and Mapped remove those hydrogens too), AddExplicitH (also
 * Hydrogenize), Clean (Dim 2 or 3), Removal (Method keepLargest, keepSmallest, removeLargest,
 * removeSmallest or rgroups; Measure atomCount or molMass), ClearStereo (Type All, Chirality,
 * DoubleBond, SingleUpOrDownBond), ClearIsotopes, Neutralize, Transformation (also Reaction;
 * Structure is a reaction SMARTS), Sgroups (Act Expand, Ungroup or Contract), Expand,
 * AbsoluteStereo (Act Set or Clear), Unmap (also UnmapReaction), RemoveAtomValues,
 * RemoveAttachedData, RemoveStereoCareBox, AliasToAtom (atoms whose alias is an element symbol
 * become that element), ConvertToEnhancedStereo (stereocentres get the absolute group, or the
 * DefaultNonAbsStereoGroup "and" or "or" group when AbsStereo is false and the molecule is not
 * absolute), ConvertDoubleBonds (Type Wiggly or Crossed: double bonds of unknown configuration
 * drawn with a wiggly single bond or as crossed double bonds), AliasToGroup (atoms whose alias is
 * a default abbreviation become that contracted group), CreateGroup (the groups of the
 * GroupDefinition children, abbreviation in <code>abbr</code> and structure with the attachment
 * point <code>*</code> as text, else the default abbreviations, are contracted where they occur
 * as end groups), ConvertWedgeInterpretation (a wedge whose wide end is at a stereocentre and
 * whose narrow end is at none is turned round, so that the narrow end marks the centre),
 * WedgeClean (the wedges are set anew from the configurations), Map (atoms without a map number
 * get the next ones), MapReaction (product atoms take the map numbers of reactant atoms of the
 * same element, preferring those with the same neighbours) and Tautomerize (handed to the
 * tautomerization plug-in, which needs its licence). Mesomerize is not supported.
 * <p>
 * An action with a <code>Groups</code> attribute runs only when one of its groups is active
 * (see {@link #setActiveGroup(String)}); an action can be switched off by its ID (the
 * <code>ID</code> attribute, else the lower case action name).
 */
public class Standardizer implements beldetia.jep.Standardizer {

    /**
     * One action of the configuration.
     */
    private static final class Task {
        final String name;
        final String id;
        final Set<String> groups = new HashSet<String>();
        final Element element;
        final String param;

        Task(String name, String id, Element element, String param) {
            this.name = name;
            this.id = id;
            this.element = element;
            this.param = param;
        }

        String attr(String key, String def) {
            if (element != null && element.hasAttribute(key)) {
                return element.getAttribute(key);
            }
            return def;
        }
    }

    private static final String[] ACTIONS = {
        "aromatize", "dearomatize", "removeexplicith", "implh", "dehydrogenize", "addexplicith",
        "hydrogenize", "clean", "removal", "removefragment", "clearstereo", "clearisotopes",
        "neutralize", "transformation", "transform", "reaction", "sgroups", "expand",
        "absolutestereo", "unmap", "unmapreaction", "removeatomvalues", "removeattacheddata",
        "removestereocarebox", "aliastoatom", "converttoenhancedstereo", "convertdoublebonds",
        "aliastogroup", "creategroup", "convertwedgeinterpretation", "wedgeclean", "map",
        "mapreaction", "tautomerize"
    };

    private final List<Task> tasks = new ArrayList<Task>();
    private final Set<String> inactive = new HashSet<String>();
    private String activeGroup = null;
    private final List<String> appliedTaskIDs = new ArrayList<String>();

    /**
     * Creates a standardizer from an XML configuration or an action string.
     *
     * @throws StandardizerException if the configuration is wrong
     */
    public Standardizer(String config) throws StandardizerException {
        String s = config == null ? "" : config.trim();
        if (s.startsWith("<")) {
            readXml(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)));
        } else {
            readActionString(s);
        }
    }

    /**
     * Creates a standardizer from a configuration file (XML or action string).
     *
     * @throws StandardizerException if the file cannot be read or the configuration is wrong
     */
    public Standardizer(File file) throws StandardizerException {
        this(readAll(file));
    }

    /**
     * Creates a standardizer from an XML configuration stream.
     *
     * @throws StandardizerException if the stream cannot be read or the configuration is wrong
     */
    public Standardizer(InputStream in) throws StandardizerException {
        this(readAll(in));
    }

    private static String readAll(File file) throws StandardizerException {
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        } catch (IOException e) {
            throw new StandardizerException("Cannot read standardizer configuration " + file, e);
        }
    }

    private static String readAll(InputStream in) throws StandardizerException {
        if (in == null) {
            throw new StandardizerException("No standardizer configuration.");
        }
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new StandardizerException("Cannot read standardizer configuration: " + e.getMessage(), e);
        }
    }

    private void readXml(InputStream in) throws StandardizerException {
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setExpandEntityReferences(false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            doc = f.newDocumentBuilder().parse(in);
        } catch (Exception e) {
            throw new StandardizerException("Invalid standardizer configuration: " + e.getMessage(), e);
        }
        Element root = doc.getDocumentElement();
        if (!"StandardizerConfiguration".equalsIgnoreCase(root.getNodeName())) {
            throw new StandardizerException("Invalid standardizer configuration: root element "
                    + root.getNodeName());
        }
        NodeList nl = root.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n instanceof Element && "Actions".equalsIgnoreCase(n.getNodeName())) {
                NodeList acts = n.getChildNodes();
                for (int k = 0; k < acts.getLength(); k++) {
                    if (acts.item(k) instanceof Element) {
                        Element e = (Element) acts.item(k);
                        String name = e.getNodeName().toLowerCase(Locale.ENGLISH);
                        String id = e.hasAttribute("ID") ? e.getAttribute("ID") : name;
                        Task t = new Task(check(name), id, e, null);
                        String groups = e.getAttribute("Groups");
                        if (groups.length() > 0) {
                            t.groups.addAll(Arrays.asList(groups.trim().split("\\s*,\\s*")));
                        }
                        tasks.add(t);
                    }
                }
            }
        }
    }

    private void readActionString(String s) throws StandardizerException {
        if (s.length() == 0) {
            return;
        }
        for (String part : s.split("\\.\\.")) {
            String p = part.trim();
            if (p.length() == 0) {
                continue;
            }
            int ci = p.indexOf(':');
            String name = (ci < 0 ? p : p.substring(0, ci)).toLowerCase(Locale.ENGLISH);
            String param = ci < 0 ? null : p.substring(ci + 1);
            tasks.add(new Task(check(name), name, null, param));
        }
    }

    private static String check(String name) throws StandardizerException {
        for (String a : ACTIONS) {
            if (a.equals(name)) {
                return name;
            }
        }
        throw new StandardizerException("Unsupported standardizer action: " + name);
    }

    // ------------------------------------------------------------------------ settings

    /**
     * Sets the active group: actions that belong to groups run only if the active group is one
     * of them. Null activates every group.
     */
    public void setActiveGroup(String group) {
        this.activeGroup = group;
    }

    /**
     * Switches off exactly the tasks of the given IDs (comma separated); all others are on.
     *
     * @throws StandardizerException if an ID names no task of another kind
     */
    public void setInactiveTasks(String ids) throws StandardizerException {
        inactive.clear();
        addInactiveTasks(ids);
    }

    /**
     * Switches off the tasks of the given IDs (comma separated).
     */
    public void addInactiveTasks(String ids) throws StandardizerException {
        for (String id : split(ids)) {
            inactive.add(id);
        }
    }

    /**
     * Switches on again the tasks of the given IDs (comma separated).
     */
    public void removeInactiveTasks(String ids) throws StandardizerException {
        for (String id : split(ids)) {
            inactive.remove(id);
        }
    }

    private static List<String> split(String ids) {
        List<String> l = new ArrayList<String>();
        if (ids != null) {
            for (String s : ids.split(",")) {
                if (s.trim().length() > 0) {
                    l.add(s.trim().toLowerCase(Locale.ENGLISH));
                }
            }
        }
        return l;
    }

    /**
     * Tells whether the last action is a clean.
     */
    public boolean isLastTaskClean() {
        return !tasks.isEmpty() && tasks.get(tasks.size() - 1).name.equals("clean");
    }

    /**
     * Adds a 2D clean as the last action.
     *
     * @throws StandardizerException never for this action
     */
    public void setFinalClean() throws StandardizerException {
        tasks.add(new Task("clean", "finalclean", null, "2"));
    }

    /**
     * Returns the aromatization method of the first aromatize action:
     * {@link Molecule#AROM_GENERAL}, {@link Molecule#AROM_BASIC} or {@link Molecule#AROM_LOOSE}.
     */
    public int getAromatizationMethod() {
        for (Task t : tasks) {
            if (t.name.equals("aromatize")) {
                return aromatizationMethod(t);
            }
        }
        return Molecule.AROM_GENERAL;
    }

    /**
     * Returns the IDs of the actions that the last standardization ran.
     */
    public String[] getAppliedTaskIDs() {
        return appliedTaskIDs.toArray(new String[appliedTaskIDs.size()]);
    }

    // ------------------------------------------------------------------------ standardization

    /**
     * Standardizes a molecule in place.
     *
     * @param mol the molecule
     * @return the molecule
     * @throws SearchException if an action fails
     */
    @Override
    public Molecule standardize(Molecule mol) throws SearchException {
        appliedTaskIDs.clear();
        for (Task t : tasks) {
            if (inactive.contains(t.id.toLowerCase(Locale.ENGLISH))) {
                continue;
            }
            if (!t.groups.isEmpty() && activeGroup != null && !t.groups.contains(activeGroup)) {
                continue;
            }
            try {
                apply(t, mol);
            } catch (StandardizerException e) {
                throw e;
            } catch (RuntimeException e) {
                throw new StandardizerException("Standardizer action " + t.id + " failed: " + e.getMessage(), e);
            }
            appliedTaskIDs.add(t.id);
        }
        return mol;
    }

    private static int aromatizationMethod(Task t) {
        String type = t.param != null ? t.param : t.attr("Type", "general");
        if (type.equalsIgnoreCase("basic") || type.equalsIgnoreCase("b") || type.equals("1")
                || type.equalsIgnoreCase("beldetia")) {
            return Molecule.AROM_BASIC;
        } else if (type.equalsIgnoreCase("loose") || type.equalsIgnoreCase("l") || type.equals("2")) {
            return Molecule.AROM_LOOSE;
        }
        return Molecule.AROM_GENERAL;
    }

    private void apply(Task t, Molecule mol) throws StandardizerException {
        String n = t.name;
        if (n.equals("aromatize")) {
            mol.aromatize(aromatizationMethod(t));
        } else if (n.equals("dearomatize")) {
            mol.dearomatize();
        } else if (n.equals("removeexplicith") || n.equals("implh") || n.equals("dehydrogenize")) {
            int f = 0;
            if (Boolean.parseBoolean(t.attr("Isotopic", "false"))) {
                f |= Molecule.ISOTOPE_H;
            }
            if (Boolean.parseBoolean(t.attr("Mapped", "false"))) {
                f |= Molecule.MAPPED_H;
            }
            mol.implicitizeHydrogens(f);
        } else if (n.equals("addexplicith") || n.equals("hydrogenize")) {
            mol.hydrogenize(true);
        } else if (n.equals("clean")) {
            String dim = t.param != null ? t.param : t.attr("Dim", "2");
            mol.clean("3".equals(dim.trim()) ? 3 : 2, null);
        } else if (n.equals("removal") || n.equals("removefragment")) {
            removeFragments(t, mol);
        } else if (n.equals("clearstereo")) {
            clearStereo(t, mol);
        } else if (n.equals("clearisotopes")) {
            for (int i = 0; i < mol.getAtomCount(); i++) {
                mol.getAtom(i).setMassno(0);
            }
        } else if (n.equals("neutralize")) {
            neutralize(mol);
        } else if (n.equals("transformation") || n.equals("transform") || n.equals("reaction")) {
            transform(t, mol);
        } else if (n.equals("sgroups")) {
            String act = t.param != null ? t.param : t.attr("Act", "Contract");
            if (act.equalsIgnoreCase("expand")) {
                mol.expandSgroups();
            } else if (act.equalsIgnoreCase("ungroup")) {
                mol.ungroupSgroups();
            } else {
                mol.contractSgroups();
            }
        } else if (n.equals("expand")) {
            mol.expandSgroups();
        } else if (n.equals("absolutestereo")) {
            String act = t.param != null ? t.param : t.attr("Act", "Set");
            mol.setAbsStereo(!act.equalsIgnoreCase("clear"));
        } else if (n.equals("unmap") || n.equals("unmapreaction")) {
            for (int i = 0; i < mol.getAtomCount(); i++) {
                mol.getAtom(i).setAtomMap(0);
            }
        } else if (n.equals("removeatomvalues")) {
            for (int i = 0; i < mol.getAtomCount(); i++) {
                mol.getAtom(i).setExtraLabel(null);
            }
        } else if (n.equals("removeattacheddata")) {
            for (int i = mol.getSgroupCount() - 1; i >= 0; i--) {
                Sgroup sg = mol.getSgroup(i);
                if (sg instanceof DataSgroup) {
                    mol.removeSgroup(sg);
                }
            }
        } else if (n.equals("aliastoatom")) {
            for (int i = 0; i < mol.getAtomCount(); i++) {
                MolAtom a = mol.getAtom(i);
                int z = a.getAliasstr() == null ? 0 : MolAtom.numOf(a.getAliasstr().trim());
                if (z > 0 && z < MolAtom.LIST) {
                    a.setAtno(z);
                    a.setAliasstr(null);
                }
            }
        } else if (n.equals("converttoenhancedstereo")) {
            boolean abs = Boolean.parseBoolean(t.attr("AbsStereo", "false")) || mol.isAbsStereo();
            boolean or = "or".equalsIgnoreCase(t.param != null ? t.param : t.attr("DefaultNonAbsStereoGroup", "and"));
            for (int i = 0; i < mol.getAtomCount(); i++) {
                int p = mol.getParity(i);
                if ((p == 1 || p == 2) && mol.getAtom(i).getStereoGroupType() == MolAtom.STGRP_NONE) {
                    mol.getAtom(i).setStereoGroupType(abs ? MolAtom.STGRP_ABS : or ? MolAtom.STGRP_OR : MolAtom.STGRP_AND);
                    mol.getAtom(i).setStereoGroupNumber(abs ? 0 : 1);
                }
            }
        } else if (n.equals("convertdoublebonds")) {
            convertDoubleBonds(t, mol);
        } else if (n.equals("aliastogroup")) {
            List<GroupDefinition> defs = GroupList.getDefaultAbbrevgroup();
            for (MolAtom a : mol.getAtomArray()) {
                String alias = a.getAliasstr();
                for (GroupDefinition g : defs) {
                    if (alias != null && g.getAbbreviation().equalsIgnoreCase(alias.trim())) {
                        g.replace(mol, a);
                        break;
                    }
                }
            }
        } else if (n.equals("creategroup")) {
            createGroups(t, mol);
        } else if (n.equals("convertwedgeinterpretation")) {
            convertWedgeInterpretation(mol);
        } else if (n.equals("wedgeclean")) {
            int[] parity = new int[mol.getAtomCount()];
            for (int i = 0; i < parity.length; i++) {
                parity[i] = mol.getParity(i);
            }
            for (int j = 0; j < mol.getBondCount(); j++) {
                int st = mol.getBond(j).getFlags() & MolBond.STEREO1_MASK;
                if (st == MolBond.UP || st == MolBond.DOWN) {
                    mol.getBond(j).setFlags(0, MolBond.STEREO1_MASK);
                }
            }
            for (int i = 0; i < parity.length; i++) {
                if (parity[i] == 1 || parity[i] == 2) {
                    mol.setParity(i, parity[i]);
                }
            }
        } else if (n.equals("map")) {
            int max = 0;
            for (int i = 0; i < mol.getAtomCount(); i++) {
                max = Math.max(max, mol.getAtom(i).getAtomMap());
            }
            for (int i = 0; i < mol.getAtomCount(); i++) {
                MolAtom a = mol.getAtom(i);
                if (a.getAtomMap() == 0 && a.getAtno() != 1) {
                    a.setAtomMap(++max);
                }
            }
        } else if (n.equals("mapreaction")) {
            mapReaction(mol);
        } else if (n.equals("tautomerize")) {
            tautomerize(mol);
        } else if (n.equals("removestereocarebox")) {
            for (int j = 0; j < mol.getBondCount(); j++) {
                MolBond b = mol.getBond(j);
                b.setFlags(b.getFlags() & ~MolBond.STEREO_CARE);
            }
        }
    }

    /**
     * Keeps or removes the largest or smallest fragment, measured by atom count or mass.
     */
    private static void removeFragments(Task t, Molecule mol) throws StandardizerException {
        String method = t.param != null ? t.param : t.attr("Method", "keepLargest");
        if (method.equalsIgnoreCase("rgroups")) {
            if (mol instanceof RgMolecule) {
                RgMolecule rg = (RgMolecule) mol;
                for (int i = rg.getRgroupCount() - 1; i >= 0; i--) {
                    rg.removeRgroup(i);
                }
            }
            return;
        }
        boolean keep;
        boolean largest;
        if (method.equalsIgnoreCase("keepLargest")) {
            keep = true;
            largest = true;
        } else if (method.equalsIgnoreCase("keepSmallest")) {
            keep = true;
            largest = false;
        } else if (method.equalsIgnoreCase("removeLargest")) {
            keep = false;
            largest = true;
        } else if (method.equalsIgnoreCase("removeSmallest")) {
            keep = false;
            largest = false;
        } else {
            throw new StandardizerException("Unknown fragment removal method: " + method);
        }
        boolean mass = t.attr("Measure", "atomCount").equalsIgnoreCase("molMass");
        int[][] frags = mol.getFragments();
        if (frags.length < 2) {
            return;
        }
        double[] size = new double[frags.length];
        for (int f = 0; f < frags.length; f++) {
            for (int i : frags[f]) {
                MolAtom a = mol.getAtom(i);
                if (mass) {
                    size[f] += a.getMass() + a.getImplicitHcount() * 1.00794;
                } else if (a.getAtno() != 1) {
                    size[f] += 1;
                }
            }
        }
        int sel = 0;
        for (int f = 1; f < frags.length; f++) {
            if (largest ? size[f] > size[sel] : size[f] < size[sel]) {
                sel = f;
            }
        }
        List<MolAtom> remove = new ArrayList<MolAtom>();
        for (int f = 0; f < frags.length; f++) {
            if ((f == sel) != keep) {
                for (int i : frags[f]) {
                    remove.add(mol.getAtom(i));
                }
            }
        }
        for (MolAtom a : remove) {
            mol.removeAtom(a);
        }
    }

    private static void clearStereo(Task t, Molecule mol) {
        String type = t.param != null ? t.param : t.attr("Type", "All");
        boolean tetra = false;
        boolean db = false;
        boolean wedge = false;
        for (String o : type.split(",")) {
            String s = o.trim();
            tetra |= s.equalsIgnoreCase("all") || s.equalsIgnoreCase("chirality");
            db |= s.equalsIgnoreCase("all") || s.equalsIgnoreCase("doublebond");
            wedge |= s.equalsIgnoreCase("all") || s.equalsIgnoreCase("singleupordownbond");
        }
        for (int j = 0; j < mol.getBondCount(); j++) {
            MolBond b = mol.getBond(j);
            if ((tetra || wedge) && b.getType() == MolBond.SINGLE) {
                b.setFlags(b.getFlags() & ~MolBond.STEREO1_MASK);
            }
            if (db && b.getType() == MolBond.DOUBLE) {
                b.setFlags(MolBond.CTUNKNOWN, MolBond.STEREO2_MASK);
            }
        }
        if (tetra) {
            for (int i = 0; i < mol.getAtomCount(); i++) {
                mol.setLocalParity(i, 0);
            }
        }
    }

    /**
     * Draws double bonds of unknown configuration with a wiggly single bond at one end
     * (Wiggly) or as crossed double bonds (Crossed).
     */
    private static void convertDoubleBonds(Task t, Molecule mol) throws StandardizerException {
        String type = t.param != null ? t.param : t.attr("Type", "Wiggly");
        boolean wiggly;
        if (type.equalsIgnoreCase("wiggly")) {
            wiggly = true;
        } else if (type.equalsIgnoreCase("crossed")) {
            wiggly = false;
        } else {
            throw new StandardizerException("Unknown double bond type: " + type);
        }
        for (int j = 0; j < mol.getBondCount(); j++) {
            MolBond b = mol.getBond(j);
            if (b.getType() != MolBond.DOUBLE) {
                continue;
            }
            MolBond w = null;
            for (MolAtom end : new MolAtom[]{b.getAtom1(), b.getAtom2()}) {
                for (int k = 0; k < end.getBondCount(); k++) {
                    MolBond o = end.getBond(k);
                    if (o != b && o.getType() == MolBond.SINGLE && (o.getFlags() & MolBond.STEREO1_MASK) == MolBond.WAVY) {
                        w = o;
                    }
                }
            }
            boolean crossed = (b.getFlags() & MolBond.STEREO2_MASK) == MolBond.CTUNKNOWN;
            if (wiggly && crossed) {
                MolBond s = null;
                for (MolAtom end : new MolAtom[]{b.getAtom1(), b.getAtom2()}) {
                    for (int k = 0; k < end.getBondCount() && s == null; k++) {
                        MolBond o = end.getBond(k);
                        if (o != b && o.getType() == MolBond.SINGLE) {
                            s = o;
                        }
                    }
                }
                if (s != null) {
                    b.setFlags(0, MolBond.STEREO2_MASK);
                    s.setFlags(MolBond.WAVY, MolBond.STEREO1_MASK);
                }
            } else if (!wiggly && w != null) {
                w.setFlags(0, MolBond.STEREO1_MASK);
                b.setFlags(MolBond.CTUNKNOWN, MolBond.STEREO2_MASK);
            }
        }
    }

    /**
     * Contracts the end groups given by the GroupDefinition children of the action (else the
     * default abbreviations), the largest groups first. A group is found where its atoms, with
     * the same hydrogens and no other bonds, hang on one atom by the bond of its attachment
     * point, and none of them is in an S-group yet.
     */
    private static void createGroups(Task t, Molecule mol) throws StandardizerException {
        List<GroupDefinition> defs = new ArrayList<GroupDefinition>();
        if (t.element != null) {
            NodeList nl = t.element.getElementsByTagName("GroupDefinition");
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                String abbr = e.getAttribute("abbr");
                String struct = e.getTextContent().trim();
                if (abbr.length() > 0 && struct.length() > 0) {
                    try {
                        defs.add(new GroupDefinition(abbr, MolImporter.importMol(struct)));
                    } catch (MolFormatException ex) {
                        throw new StandardizerException("Invalid group " + abbr + ": " + ex.getMessage(), ex);
                    }
                }
            }
        }
        if (defs.isEmpty()) {
            defs = GroupList.getDefaultAbbrevgroup();
        }
        defs.sort((a, b) -> b.getGroup().getAtomCount() - a.getGroup().getAtomCount());
        for (GroupDefinition def : defs) {
            Molecule q = def.getGroup();
            int star = -1;
            for (int i = 0; i < q.getAtomCount(); i++) {
                int z = q.getAtom(i).getAtno();
                if (z == MolAtom.STAR || z == MolAtom.ANY || z == 0) {
                    star = i;
                }
            }
            if (star < 0 || q.getAtom(star).getBondCount() != 1) {
                continue;
            }
            MolSearch ms = new MolSearch();
            ms.setQuery(q);
            ms.setTarget(mol);
            int[][] hits;
            try {
                hits = ms.findAll();
            } catch (SearchException e) {
                throw new StandardizerException("Cannot find group " + def.getAbbreviation() + ": " + e.getMessage(), e);
            }
            if (hits == null) {
                continue;
            }
            for (int[] hit : hits) {
                List<MolAtom> atoms = new ArrayList<MolAtom>();
                boolean ok = true;
                for (int k = 0; k < hit.length && ok; k++) {
                    if (k == star) {
                        continue;
                    }
                    MolAtom qa = q.getAtom(k);
                    MolAtom ta = mol.getAtom(hit[k]);
                    ok = ta.getBondCount() == qa.getBondCount() && ta.getImplicitHcount() == qa.getImplicitHcount()
                            && mol.findSmallestSgroupContaining(ta) == null;
                    atoms.add(ta);
                }
                if (ok) {
                    SuperatomSgroup sg = new SuperatomSgroup(mol, true);
                    sg.setSubscript(def.getAbbreviation());
                    for (MolAtom a : atoms) {
                        sg.add(a);
                    }
                    mol.addSgroup(sg);
                }
            }
        }
    }

    /**
     * Turns round the wedges whose wide end is at a stereocentre and whose narrow end is at
     * none: the other end is then the narrow one, and the wedge changes between up and down so
     * that it shows the same arrangement in space.
     */
    private static void convertWedgeInterpretation(Molecule mol) {
        for (MolBond b : mol.getBondArray()) {
            int st = b.getFlags() & MolBond.STEREO1_MASK;
            if (st != MolBond.UP && st != MolBond.DOWN) {
                continue;
            }
            int narrow = mol.indexOf(b.getAtom1());
            int wide = mol.indexOf(b.getAtom2());
            if (mol.getChirality(narrow) == 0 && mol.getChirality(wide) != 0) {
                MolBond turned = new MolBond(b.getAtom2(), b.getAtom1(), b.getType());
                turned.setFlags(st == MolBond.UP ? MolBond.DOWN : MolBond.UP, MolBond.STEREO1_MASK);
                mol.removeBond(b);
                mol.add(turned);
            }
        }
    }

    /**
     * Maps a reaction: each heavy product atom takes the next map number together with a
     * reactant atom of the same element, preferring the one whose neighbours have the most
     * elements in common with its own, in atom order. Old map numbers are removed.
     */
    private static void mapReaction(Molecule mol) {
        RxnMolecule r = RxnMolecule.getReaction(mol);
        if (r == null || !r.isReaction()) {
            return;
        }
        List<MolAtom> reactants = new ArrayList<MolAtom>();
        List<MolAtom> products = new ArrayList<MolAtom>();
        for (int side = 0; side < 2; side++) {
            int type = side == 0 ? RxnMolecule.REACTANTS : RxnMolecule.PRODUCTS;
            for (int c = 0; c < r.getComponentCount(type); c++) {
                for (MolAtom a : r.getComponent(type, c).getAtomArray()) {
                    a.setAtomMap(0);
                    if (a.getAtno() != 1) {
                        (side == 0 ? reactants : products).add(a);
                    }
                }
            }
        }
        int map = 0;
        for (MolAtom p : products) {
            MolAtom best = null;
            int bestScore = -1;
            for (MolAtom a : reactants) {
                if (a.getAtomMap() == 0 && a.getAtno() == p.getAtno()) {
                    List<Integer> el = new ArrayList<Integer>();
                    for (int i = 0; i < a.getLigandCount(); i++) {
                        el.add(a.getLigand(i).getAtno());
                    }
                    int score = 0;
                    for (int i = 0; i < p.getLigandCount(); i++) {
                        if (el.remove(Integer.valueOf(p.getLigand(i).getAtno()))) {
                            score++;
                        }
                    }
                    if (score > bestScore) {
                        best = a;
                        bestScore = score;
                    }
                }
            }
            if (best != null) {
                best.setAtomMap(++map);
                p.setAtomMap(map);
            }
        }
    }

    /**
     * Replaces the molecule by its canonical tautomer from the tautomerization plug-in.
     */
    private static void tautomerize(Molecule mol) throws StandardizerException {
        TautomerizationPlugin plugin = new TautomerizationPlugin();
        plugin.setTakeCanonicalForm(true);
        try {
            plugin.setMolecule(mol);
            plugin.run();
            Molecule res = plugin.getStructure(0);
            mol.clear();
            mol.fuse(res.cloneMolecule());
        } catch (PluginException e) {
            throw new StandardizerException("Tautomerization failed: " + e.getMessage(), e);
        }
    }

    /**
     * Neutralizes charged atoms by adding or removing hydrogens: negative atoms take
     * hydrogens, positive atoms that carry hydrogens lose them.
     */
    private static void neutralize(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            int c = a.getCharge();
            if (c == 0 || a.getAtno() >= MolAtom.LIST || isMetalIon(a)) {
                continue;
            }
            int h = a.getImplicitHcount();
            if (c < 0) {
                a.setCharge(0);
                a.setImplicitHcount(h - c);
            } else if (h >= c) {
                a.setCharge(0);
                a.setImplicitHcount(h - c);
            }
        }
    }

    private static boolean isMetalIon(MolAtom a) {
        int z = a.getAtno();
        return a.getBondCount() == 0 && (z == 3 || z == 11 || z == 19 || z == 37 || z == 55 || z == 4
                || z == 12 || z == 20 || z == 38 || z == 56 || z == 13 || z == 9 || z == 17 || z == 35
                || z == 53 || (z >= 21 && z <= 30));
    }

    /**
     * Applies a reaction transformation (reaction SMARTS with mapped atoms) to every match.
     */
    private static void transform(Task t, Molecule mol) throws StandardizerException {
        String rxn = t.param != null ? t.param : t.attr("Structure", "");
        int bar = rxn.indexOf(" |");
        if (bar >= 0) {
            rxn = rxn.substring(0, bar);
        }
        rxn = rxn.trim();
        if (rxn.length() == 0) {
            throw new StandardizerException("Transformation " + t.id + " has no reaction.");
        }
        // hydrogens follow the valence of the changed atoms, as everywhere in the structure model
        Transform tf = new Transform();
        if (!Smirks.parse(tf, rxn, SmirksOption.RECOMPUTE_HYDROGENS)) {
            throw new StandardizerException("Invalid transformation " + t.id + ": " + rxn + " ("
                    + tf.message() + ")");
        }
        IAtomContainer ac = CDKConverter.toCDK(mol);
        Cycles.markRingAtomsAndBonds(ac);
        if (tf.apply(ac)) {
            int dim = mol.getDim();
            Molecule res = CDKConverter.fromCDK(ac);
            mol.clear();
            mol.fuse(res);
            if (dim > 0) {
                mol.clean(dim, null);
            }
        }
    }
}
