package beldetia.marvin.modelling.mm.mmff94;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Torsion parameters keyed "TT i j k l". A torsion is looked up in both directions, then by the
 * wildcard "TT 0 j k 0" of its central bond; what is not found comes from the empirical rules.
 */
public class TorsionHashMap extends FFProviderHM {

    @Override
    public void xmlImport(XMLParser xml) {
        NodeList nl = xml.readParameters("torsion");
        for (int n = 0; n < nl.getLength(); n++) {
            Element e = (Element) nl.item(n);
            TorsionParameters tp = new TorsionParameters();
            tp.setTt(Integer.parseInt(e.getAttribute("TT")));
            tp.setI(Integer.parseInt(e.getAttribute("i")));
            tp.setJ(Integer.parseInt(e.getAttribute("j")));
            tp.setK(Integer.parseInt(e.getAttribute("k")));
            tp.setL(Integer.parseInt(e.getAttribute("l")));
            tp.setV1(Double.parseDouble(e.getAttribute("V1")));
            tp.setV2(Double.parseDouble(e.getAttribute("V2")));
            tp.setV3(Double.parseDouble(e.getAttribute("V3")));
            tp.setSource("MMFF94");
            addParams(tp.getTt() + " " + tp.getI() + " " + tp.getJ() + " " + tp.getK() + " " + tp.getL(), tp);
        }
    }

    public FFComponentProvider getParams(int torsionType, int[] atomIndeces, MMFFMolecule mol) {
        FFComponentProvider p = getParams(torsionType + " " + getKeyForIndeces(atomIndeces, mol));
        if (p == null) {
            p = getParams(torsionType + " " + getKeyForIndeces(reverse(atomIndeces), mol));
        }
        int j = Tools.getAtomType(atomIndeces[1], mol);
        int k = Tools.getAtomType(atomIndeces[2], mol);
        if (p == null) {
            p = getParams(torsionType + " 0 " + j + " " + k + " 0");
        }
        if (p == null) {
            p = getParams(torsionType + " 0 " + k + " " + j + " 0");
        }
        if (p == null && extraComponentProviderHM != null) {
            p = extraComponentProviderHM.getParams(atomIndeces, mol);
        }
        return p;
    }
}
