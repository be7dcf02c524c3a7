package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/**
 * Torsion parameters: the four atom types and the barriers V1, V2, V3 (kcal/mol) of
 * E = ½ (V1 (1 + cos φ) + V2 (1 − cos 2φ) + V3 (1 + cos 3φ)).
 */
public class TorsionParameters implements FFComponentProvider {

    private int tt;
    private int i;
    private int j;
    private int k;
    private int l;
    private double v1;
    private double v2;
    private double v3;
    private String source;

    public int getTt() {
        return tt;
    }

    public void setTt(int tt) {
        this.tt = tt;
    }

    public void setI(int i) {
        this.i = i;
    }

    public void setJ(int j) {
        this.j = j;
    }

    public void setK(int k) {
        this.k = k;
    }

    public void setL(int l) {
        this.l = l;
    }

    public int getI() {
        return i;
    }

    public int getJ() {
        return j;
    }

    public int getK() {
        return k;
    }

    public int getL() {
        return l;
    }

    public double getV1() {
        return v1;
    }

    public void setV1(double v1) {
        this.v1 = v1;
    }

    public double getV2() {
        return v2;
    }

    public void setV2(double v2) {
        this.v2 = v2;
    }

    public double getV3() {
        return v3;
    }

    public void setV3(double v3) {
        this.v3 = v3;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public MMFFComponent getComponent(InternalCoordinate q, MMFFMolecule mol) {
        return new TorsionComponent(q, v1, v2, v3);
    }

    /**
     * The angles of the lowest energy among 0, 60, 120 and 180 degrees.
     */
    public double[] getOptimalValues() {
        FFFunctions f = new FFFunctions();
        double best = 0;
        double min = Double.POSITIVE_INFINITY;
        for (int d = 0; d <= 180; d += 60) {
            double e = f.torsion(v1, v2, v3, Math.toRadians(d));
            if (e < min) {
                min = e;
                best = Math.toRadians(d);
            }
        }
        return new double[] {best};
    }
}
