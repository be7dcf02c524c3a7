package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.mm.mmff94.extra.AtomTypeProperties;

/**
 * MMFF94 buffered 14-7 van der Waals term over the pairs separated by three or more bonds:
 * E = ε (1.07 R* / (R + 0.07 R*))^7 (1.12 R*^7 / (R^7 + 0.12 R*^7) − 2), with MMFF's combination
 * rules for R* and ε and their donor-acceptor scaling.
 */
public class VanDerWaals extends NonBondedComponent {

    static final double B = 0.2, BETA = 12, DARAD = 0.8, DAEPS = 0.5;

    private int[][] pairs;
    private double[] rStar;
    private double[] eps;

    @Override
    public void init(MMFFMolecule mol) {
        super.init(mol);
        pairs = new NonBondedPairs(mol.getMolecule()).pairs;
        rStar = new double[pairs.length];
        eps = new double[pairs.length];
        for (int k = 0; k < pairs.length; k++) {
            double[] p = pairParameters(pairs[k][0], pairs[k][1]);
            rStar[k] = p[0];
            eps[k] = p[1];
        }
    }

    /**
     * {R*, ε} of the atom pair.
     */
    private double[] pairParameters(int a1, int a2) {
        AtomTypeProperties props = Parameters.getMMFFParameters().getAtomTypeProp();
        int t1 = Tools.getAtomType(a1, mol), t2 = Tools.getAtomType(a2, mol);
        double[] v1 = props.getVdw(t1), v2 = props.getVdw(t2);
        if (v1 == null || v2 == null) {
            return new double[] {3.0, 0};
        }
        double rii = v1[2] * Math.pow(v1[0], 0.25);
        double rjj = v2[2] * Math.pow(v2[0], 0.25);
        String da1 = props.getDonorAcceptor(t1), da2 = props.getDonorAcceptor(t2);
        double rij;
        if ("D".equals(da1) || "D".equals(da2)) {
            rij = 0.5 * (rii + rjj);
        } else {
            double g = (rii - rjj) / (rii + rjj);
            rij = 0.5 * (rii + rjj) * (1 + B * (1 - Math.exp(-BETA * g * g)));
        }
        double e = 181.16 * v1[3] * v2[3] * v1[0] * v2[0]
                / (Math.sqrt(v1[0] / v1[1]) + Math.sqrt(v2[0] / v2[1])) / Math.pow(rij, 6);
        if (("D".equals(da1) && "A".equals(da2)) || ("A".equals(da1) && "D".equals(da2))) {
            rij *= DARAD;
            e *= DAEPS;
        }
        return new double[] {rij, e};
    }

    private static double energy(double r, double rs, double e) {
        double a = 1.07 * rs / (r + 0.07 * rs);
        double rs7 = Math.pow(rs, 7), r7 = Math.pow(r, 7);
        return e * Math.pow(a, 7) * (1.12 * rs7 / (r7 + 0.12 * rs7) - 2);
    }

    private static double derivative(double r, double rs, double e) {
        double a = 1.07 * rs / (r + 0.07 * rs);
        double a7 = Math.pow(a, 7);
        double rs7 = Math.pow(rs, 7), r7 = Math.pow(r, 7);
        double q = r7 + 0.12 * rs7;
        double b = 1.12 * rs7 / q - 2;
        double da7 = -7 * a7 / (r + 0.07 * rs);
        double db = -1.12 * rs7 * 7 * Math.pow(r, 6) / (q * q);
        return e * (da7 * b + a7 * db);
    }

    @Override
    protected void calc() {
        coord = mol.getCoordinates();
        gradient = new double[coord.length];
        energy = 0;
        for (int k = 0; k < pairs.length; k++) {
            int i = pairs[k][0], j = pairs[k][1];
            double r = getDist(i, j);
            energy += energy(r, rStar[k], eps[k]);
            addDerivative(-derivative(r, rStar[k], eps[k]), i, j);
        }
    }

    private boolean excluded(int a1, int a2) {
        int d = NonBondedPairs.topologicalDistance(mol.getMolecule(), a1, a2);
        return d >= 0 && d < 3;
    }

    /**
     * The van der Waals energy of one atom pair (0 for 1-2 and 1-3 pairs).
     */
    public double getE(int a1, int a2) {
        if (excluded(a1, a2)) {
            return 0;
        }
        coord = mol.getCoordinates();
        double[] p = pairParameters(a1, a2);
        return energy(getDist(a1, a2), p[0], p[1]);
    }

    public double getdE(int a1, int a2) {
        if (excluded(a1, a2)) {
            return 0;
        }
        coord = mol.getCoordinates();
        double[] p = pairParameters(a1, a2);
        return derivative(getDist(a1, a2), p[0], p[1]);
    }

    @Override
    public int getType() {
        return MMFF94.VAN_DER_WAALS;
    }
}
