package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/**
 * Angle bending parameters: angle type, the three atom types, ka (md·Å/rad²) and theta0
 * (radians).
 */
public class AngleParameters implements FFComponentProvider {

    private int at;
    private int i;
    private int j;
    private int k;
    private double ka;
    private double theta0;
    private String source;
    private String smiles;

    public int getAt() {
        return at;
    }

    public void setAt(int at) {
        this.at = at;
    }

    public int getI() {
        return i;
    }

    public void setI(int i) {
        this.i = i;
    }

    public int getJ() {
        return j;
    }

    public void setJ(int j) {
        this.j = j;
    }

    public int getK() {
        return k;
    }

    public void setK(int k) {
        this.k = k;
    }

    public double getKa() {
        return ka;
    }

    public void setKa(double ka) {
        this.ka = ka;
    }

    public double getTheta0() {
        return theta0;
    }

    public void setTheta0(double theta0) {
        this.theta0 = theta0;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSmiles() {
        return smiles;
    }

    public void setSmiles(String smiles) {
        this.smiles = smiles;
    }

    public MMFFComponent getComponent(InternalCoordinate q, MMFFMolecule mol) {
        AngleComponent ac = new AngleComponent();
        ac.setKa(ka);
        ac.setTheta0(theta0);
        ac.setInternalCoordinate(q);
        return ac;
    }

    public double[] getOptimalValues() {
        return new double[] {theta0};
    }
}
