package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.Arrays;

/**
 * Out-of-plane bending parameters keyed "i j k l" with j the central atom type and i, k, l the
 * outer types in ascending order; "0 j 0 0" is the wildcard entry of a central type.
 */
public class OutOfPlaneHashMap extends FFProviderHM {

    /**
     * Out-of-plane constant koop (md·Å/rad²).
     */
    public static class OutOfPlaneParameters implements FFComponentProvider {

        private final double koop;

        public OutOfPlaneParameters(double koop) {
            this.koop = koop;
        }

        public MMFFComponent getComponent(InternalCoordinate q, MMFFMolecule mol) {
            return new OutOfPlaneComponent(q, koop);
        }

        public double[] getOptimalValues() {
            return new double[] {0};
        }
    }

    private static String key(int i, int j, int k, int l) {
        int[] o = {i, k, l};
        Arrays.sort(o);
        return o[0] + " " + j + " " + o[1] + " " + o[2];
    }

    @Override
    public void xmlImport(XMLParser xml) {
        NodeList nl = xml.readParameters("opbend");
        for (int n = 0; n < nl.getLength(); n++) {
            Element e = (Element) nl.item(n);
            addParams(key(Integer.parseInt(e.getAttribute("i")), Integer.parseInt(e.getAttribute("j")),
                    Integer.parseInt(e.getAttribute("k")), Integer.parseInt(e.getAttribute("l"))),
                    new OutOfPlaneParameters(Double.parseDouble(e.getAttribute("koop"))));
        }
    }

    /**
     * The entry of the types; the wildcard "0 j 0 0" is looked up by its own key.
     */
    public FFComponentProvider getParams(int i, int j, int k, int l) {
        if (i == 0 && k == 0 && l == 0) {
            return getParams("0 " + j + " 0 0");
        }
        return getParams(key(i, j, k, l));
    }

    /**
     * atomIndeces: outer, central, outer, outer.
     */
    @Override
    public FFComponentProvider getParams(int[] atomIndeces, MMFFMolecule mol) {
        return getParams(Tools.getAtomType(atomIndeces[0], mol), Tools.getAtomType(atomIndeces[1], mol),
                Tools.getAtomType(atomIndeces[2], mol), Tools.getAtomType(atomIndeces[3], mol));
    }
}
