package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.marvin.modelling.mm.mmff94.XMLParser;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.HashMap;
import java.util.Map;

/**
 * Properties of the MMFF94 numeric atom types (MMFFPROP): element, coordination, valence, pi lone
 * pair, multiple bond, aromatic, linear and single-bond-multiple-bond flags; the van der Waals
 * parameters of the types; and their symbolic names.
 */
public class AtomTypeProperties {

    /**
     * Empirical torsion constants U and V by atomic number (MMFF94 empirical torsion rule).
     */
    private static final Map<Integer, double[]> EMP_TORS = new HashMap<Integer, double[]>();

    static {
        EMP_TORS.put(6, new double[] {2.0, 2.12});
        EMP_TORS.put(7, new double[] {2.0, 1.5});
        EMP_TORS.put(8, new double[] {2.0, 0.2});
        EMP_TORS.put(14, new double[] {1.25, 1.22});
        EMP_TORS.put(15, new double[] {1.25, 2.4});
        EMP_TORS.put(16, new double[] {1.25, 0.49});
    }

    private final Map<Integer, int[]> props = new HashMap<Integer, int[]>();
    private final Map<Integer, double[]> vdw = new HashMap<Integer, double[]>();
    private final Map<Integer, String> da = new HashMap<Integer, String>();
    private final Map<Integer, String> labels = new HashMap<Integer, String>();
    private final Map<String, Integer> typeOfLabel = new HashMap<String, Integer>();

    private static final int ASPEC = 0, CRD = 1, VAL = 2, PILP = 3, MLTB = 4, AROM = 5, LIN = 6, SBMB = 7;

    public AtomTypeProperties(XMLParser xml) {
        NodeList nl = xml.readParameters("prop");
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            props.put(Integer.valueOf(e.getAttribute("type")), new int[] {
                Integer.parseInt(e.getAttribute("aspec")), Integer.parseInt(e.getAttribute("crd")),
                Integer.parseInt(e.getAttribute("val")), Integer.parseInt(e.getAttribute("pilp")),
                Integer.parseInt(e.getAttribute("mltb")), Integer.parseInt(e.getAttribute("arom")),
                Integer.parseInt(e.getAttribute("lin")), Integer.parseInt(e.getAttribute("sbmb"))});
        }
        nl = xml.readParameters("vdw");
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            Integer t = Integer.valueOf(e.getAttribute("type"));
            vdw.put(t, new double[] {Double.parseDouble(e.getAttribute("alpha")), Double.parseDouble(e.getAttribute("N")),
                Double.parseDouble(e.getAttribute("A")), Double.parseDouble(e.getAttribute("G"))});
            da.put(t, e.getAttribute("DA"));
        }
        nl = xml.readParameters("type");
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            Integer t = Integer.valueOf(e.getAttribute("type"));
            if (!labels.containsKey(t)) {
                labels.put(t, e.getAttribute("symb"));
            }
            typeOfLabel.put(e.getAttribute("symb"), t);
        }
    }

    /**
     * U and V of the empirical torsion rule for the element, or null when the rule has none.
     */
    public static double[] getEmpTorsPar(int atno) {
        return EMP_TORS.get(atno);
    }

    private int get(int type, int field) {
        int[] p = props.get(type);
        return p == null ? 0 : p[field];
    }

    public boolean isKnown(int type) {
        return props.containsKey(type);
    }

    public int getAtno(int type) {
        return get(type, ASPEC);
    }

    public int getCrd(int type) {
        return get(type, CRD);
    }

    public int getVal(int type) {
        return get(type, VAL);
    }

    public int getPilp(int type) {
        return get(type, PILP);
    }

    public int getMltb(int type) {
        return get(type, MLTB);
    }

    public int getArom(int type) {
        return get(type, AROM);
    }

    public int getLin(int type) {
        return get(type, LIN);
    }

    public int getSbmb(int type) {
        return get(type, SBMB);
    }

    /**
     * {alpha, N, A, G} of the buffered 14-7 van der Waals term, or null.
     */
    public double[] getVdw(int type) {
        return vdw.get(type);
    }

    /**
     * "D" for hydrogen bond donors, "A" for acceptors, "-" otherwise.
     */
    public String getDonorAcceptor(int type) {
        String s = da.get(type);
        return s == null ? "-" : s;
    }

    /**
     * The symbolic name of the numeric type.
     */
    public String getLabel(int type) {
        String l = labels.get(type);
        return l == null ? Integer.toString(type) : l;
    }

    /**
     * The numeric type of a symbolic name, or 0 if it is unknown.
     */
    public int getType(String label) {
        Integer t = typeOfLabel.get(label);
        return t == null ? 0 : t;
    }
}
