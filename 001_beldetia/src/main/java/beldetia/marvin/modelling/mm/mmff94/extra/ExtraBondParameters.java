package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.mm.mmff94.BondComponent;
import beldetia.marvin.modelling.mm.mmff94.FFComponentProvider;
import beldetia.marvin.modelling.mm.mmff94.MMFFComponent;
import beldetia.marvin.modelling.mm.mmff94.MMFFMolecule;

/**
 * Empirical bond parameters for a bond without tabulated ones.
 */
public class ExtraBondParameters implements FFComponentProvider {

    private final double kb;
    private final double r0;

    public ExtraBondParameters(double kb, double r0) {
        this.kb = kb;
        this.r0 = r0;
    }

    public double getKb() {
        return kb;
    }

    public double getR0() {
        return r0;
    }

    public MMFFComponent getComponent(InternalCoordinate q, MMFFMolecule mol) {
        BondComponent bc = new BondComponent();
        bc.setKb(kb);
        bc.setR0(r0);
        bc.setInternalCoordinate(q);
        return bc;
    }

    public double[] getOptimalValues() {
        return new double[] {r0};
    }
}
