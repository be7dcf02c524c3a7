package beldetia.marvin.modelling.mm.mmff94;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.HashMap;
import java.util.Map;

/**
 * Stretch-bend parameters keyed "SBT i j k". An angle read in the other direction uses the entry
 * of the reversed key with the two constants exchanged (and the stretch-bend types of the two
 * sides exchanged). Angles without an entry take the defaults by the periodic table rows of the
 * three atoms.
 */
public class StretchBendHashMap extends FFProviderHM {

    /**
     * Stretch-bend types of the same angle read from the other end.
     */
    private static final int[] REVERSED_SBT = {0, 2, 1, 3, 4, 5, 7, 6, 8, 10, 9, 11};

    private final Map<String, StretchBendParameters> defaults = new HashMap<String, StretchBendParameters>();

    @Override
    public void xmlImport(XMLParser xml) {
        NodeList nl = xml.readParameters("strbnd");
        for (int n = 0; n < nl.getLength(); n++) {
            Element e = (Element) nl.item(n);
            addParams(e.getAttribute("SBT") + " " + e.getAttribute("i") + " " + e.getAttribute("j") + " "
                    + e.getAttribute("k"), new StretchBendParameters(Double.parseDouble(e.getAttribute("kbaIJK")),
                    Double.parseDouble(e.getAttribute("kbaKJI"))));
        }
        nl = xml.readParameters("dfsb");
        for (int n = 0; n < nl.getLength(); n++) {
            Element e = (Element) nl.item(n);
            String ir = e.getAttribute("ir"), jr = e.getAttribute("jr"), kr = e.getAttribute("kr");
            StretchBendParameters p = new StretchBendParameters(Double.parseDouble(e.getAttribute("fij")),
                    Double.parseDouble(e.getAttribute("fkj")));
            defaults.put(ir + " " + jr + " " + kr, p);
            defaults.put(kr + " " + jr + " " + ir, p.reversed());
        }
    }

    /**
     * Default constants by the periodic table rows of the angle's atoms (always found for
     * elements up to the fourth row).
     */
    @Override
    public FFComponentProvider getParams(int[] atomIndeces, MMFFMolecule mol) {
        return getParams(Tools.getStretchBendType(atomIndeces, mol), atomIndeces, mol);
    }

    public FFComponentProvider getParams(int sbt, int[] atomIndeces, MMFFMolecule mol) {
        StretchBendParameters p = (StretchBendParameters) getParams(sbt + " " + getKeyForIndeces(atomIndeces, mol));
        if (p != null) {
            return p;
        }
        p = (StretchBendParameters) getParams(REVERSED_SBT[sbt] + " " + getKeyForIndeces(reverse(atomIndeces), mol));
        if (p != null) {
            return p.reversed();
        }
        String key = Tools.getRow(atomIndeces[0], mol) + " " + Tools.getRow(atomIndeces[1], mol) + " "
                + Tools.getRow(atomIndeces[2], mol);
        return defaults.get(key);
    }
}
