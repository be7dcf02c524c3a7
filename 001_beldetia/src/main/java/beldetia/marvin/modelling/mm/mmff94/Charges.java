package beldetia.marvin.modelling.mm.mmff94;

/**
 * MMFF94 electrostatics over all atom pairs separated by three or more bonds:
 * E = 332.0716 qi qj / (R + 0.05), scaled by 0.75 for 1-4 pairs. The partial charges are MMFF's
 * bond-charge-increment charges.
 */
public class Charges extends NonBondedComponent {

    static final double COULOMB = 332.0716;
    static final double BUFFER = 0.05;
    static final double SCALE_14 = 0.75;

    private double[] charges;
    private int[][] pairs;
    private double[] pairScale;

    @Override
    public void init(MMFFMolecule mol) {
        super.init(mol);
        charges = FFAtomTypeArray.charges(mol.getMolecule(), true, null, Parameters.getMMFFParameters().getAtomTypeProp());
        if (charges == null) {
            charges = new double[mol.getMolecule().getAtomCount()];
        }
        NonBondedPairs p = new NonBondedPairs(mol.getMolecule());
        pairs = p.pairs;
        pairScale = new double[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            pairScale[i] = p.is14[i] ? SCALE_14 : 1.0;
        }
    }

    public double[] getPartialAtomCharges() {
        return charges;
    }

    private double scale(int a1, int a2) {
        int d = NonBondedPairs.topologicalDistance(mol.getMolecule(), a1, a2);
        if (d >= 0 && d < 3) {
            return 0;
        }
        return d == 3 ? SCALE_14 : 1.0;
    }

    @Override
    protected void calc() {
        coord = mol.getCoordinates();
        gradient = new double[coord.length];
        energy = 0;
        for (int k = 0; k < pairs.length; k++) {
            int i = pairs[k][0], j = pairs[k][1];
            double r = getDist(i, j);
            double c = COULOMB * charges[i] * charges[j] * pairScale[k];
            energy += c / (r + BUFFER);
            double dEdR = -c / ((r + BUFFER) * (r + BUFFER));
            addDerivative(-dEdR, i, j);
        }
    }

    /**
     * The electrostatic energy of one atom pair (0 for 1-2 and 1-3 pairs).
     */
    public double getE(int a1, int a2) {
        coord = mol.getCoordinates();
        double r = getDist(a1, a2);
        return COULOMB * charges[a1] * charges[a2] * scale(a1, a2) / (r + BUFFER);
    }

    /**
     * The derivative of getE by the distance.
     */
    public double getdE(int a1, int a2) {
        coord = mol.getCoordinates();
        double r = getDist(a1, a2);
        return -COULOMB * charges[a1] * charges[a2] * scale(a1, a2) / ((r + BUFFER) * (r + BUFFER));
    }

    @Override
    public int getType() {
        return MMFF94.COULOMB;
    }
}
