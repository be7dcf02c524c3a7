package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.marvin.modelling.mm.mmff94.FFComponentProvider;
import beldetia.marvin.modelling.mm.mmff94.FFProviderHM;
import beldetia.marvin.modelling.mm.mmff94.MMFFMolecule;
import beldetia.marvin.modelling.mm.mmff94.Tools;
import beldetia.marvin.modelling.mm.mmff94.XMLParser;

/**
 * Empirical angle parameters from the central atom type: the reference angle is 180° for a
 * linear type, 109.47° for a four-coordinated one, 120° for a three-coordinated or multiply
 * bonded one and 105° otherwise (and 60° or 90° in three- and four-membered rings); the force
 * constant is a general 0.5 md·Å/rad².
 */
public class ExtraAngleHashMap extends FFProviderHM {

    static final double KA = 0.5;
    private final AtomTypeProperties p;

    public ExtraAngleHashMap(AtomTypeProperties p) {
        this.p = p;
    }

    public void xmlImport(XMLParser xml) {
    }

    @Override
    public FFComponentProvider getParams(int[] atomIndeces, MMFFMolecule mol) {
        int j = Tools.getAtomType(atomIndeces[1], mol);
        double theta0;
        int ring = Tools.getRing(atomIndeces, mol).length;
        if (ring == 3) {
            theta0 = 60;
        } else if (ring == 4) {
            theta0 = 90;
        } else if (p.getLin(j) == 1) {
            theta0 = 180;
        } else if (p.getCrd(j) == 4) {
            theta0 = 109.47;
        } else if (p.getCrd(j) == 3 || p.getMltb(j) != 0 || p.getArom(j) == 1) {
            theta0 = 120;
        } else {
            theta0 = 105;
        }
        return new ExtraAngleParameters(KA, Math.toRadians(theta0));
    }
}
