package beldetia.marvin.modelling.mm;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/**
 * The DREIDING force field (Mayo, Olafson and Goddard, J. Phys. Chem. 94, 8897, 1990): atom types
 * by element and hybridization, bonds ½·700n (R − R0)² with R0 = Ri + Rj − 0.01, harmonic cosine
 * angles with K = 100, the DREIDING torsion rules, inversions of planar centers with K = 40 and
 * Lennard-Jones 12-6 van der Waals terms.
 * <p>
 * Type ids follow the DREIDING table: 0 H_, 1 H___A (hydrogen on N, O or F), 2 H___b, 3 B_3,
 * 4 B_2, 5 C_3, 6 C_R, 7 C_2, 8 C_1, 9 N_3, 10 N_R, 11 N_2, 12 N_1, 13 O_3, 14 O_R, 15 O_2,
 * 16 O_1, 17 F_, 18 Al3, 19 Si3, 20 P_3, 21 S_3, 22 Cl, 23 Ga3, 24 Ge3, 25 As3, 26 Se3, 27 Br,
 * 28 In3, 29 Sn3, 30 Sb3, 31 Te3, 32 I_, 33 Na, 34 Ca, 35 Fe, 36 Zn, 58 LP (lone pair pseudo atom)
 * and 61 X_ for any other atom. Ids above 61 label the element of a type-61 atom: 122 + atomic
 * number.
 */
public class Dreiding extends CXNForceField {

    public static final int X = 61;
    public static final int LP = 58;

    private static final String[] LABELS = new String[62];
    /**
     * {bond radius, bond angle in degrees, vdW R0, vdW D0} by type id.
     */
    private static final double[][] PARAMS = new double[62][];

    private static void type(int id, String label, double r, double theta, double r0, double d0) {
        LABELS[id] = label;
        PARAMS[id] = new double[] {r, theta, r0, d0};
    }

    static {
        type(0, "H_", 0.330, 180, 3.195, 0.0152);
        type(1, "H___A", 0.330, 180, 3.195, 0.0001);
        type(2, "H___b", 0.510, 90, 3.195, 0.0152);
        type(3, "B_3", 0.880, 109.471, 4.02, 0.095);
        type(4, "B_2", 0.790, 120, 4.02, 0.095);
        type(5, "C_3", 0.770, 109.471, 3.8983, 0.0951);
        type(6, "C_R", 0.700, 120, 3.8983, 0.0951);
        type(7, "C_2", 0.670, 120, 3.8983, 0.0951);
        type(8, "C_1", 0.602, 180, 3.8983, 0.0951);
        type(9, "N_3", 0.702, 106.7, 3.6621, 0.0774);
        type(10, "N_R", 0.650, 120, 3.6621, 0.0774);
        type(11, "N_2", 0.615, 120, 3.6621, 0.0774);
        type(12, "N_1", 0.556, 180, 3.6621, 0.0774);
        type(13, "O_3", 0.660, 104.51, 3.4046, 0.0957);
        type(14, "O_R", 0.660, 120, 3.4046, 0.0957);
        type(15, "O_2", 0.560, 120, 3.4046, 0.0957);
        type(16, "O_1", 0.528, 180, 3.4046, 0.0957);
        type(17, "F_", 0.611, 180, 3.4720, 0.0725);
        type(18, "Al3", 1.047, 109.471, 4.39, 0.31);
        type(19, "Si3", 0.937, 109.471, 4.27, 0.31);
        type(20, "P_3", 0.890, 93.3, 4.15, 0.32);
        type(21, "S_3", 1.040, 92.1, 4.03, 0.344);
        type(22, "Cl", 0.997, 180, 3.9503, 0.2833);
        type(23, "Ga3", 1.210, 109.471, 4.39, 0.40);
        type(24, "Ge3", 1.210, 109.471, 4.27, 0.40);
        type(25, "As3", 1.210, 92.1, 4.15, 0.41);
        type(26, "Se3", 1.210, 90.6, 4.03, 0.43);
        type(27, "Br", 1.167, 180, 3.95, 0.37);
        type(28, "In3", 1.390, 109.471, 4.59, 0.55);
        type(29, "Sn3", 1.373, 109.471, 4.47, 0.55);
        type(30, "Sb3", 1.432, 91.6, 4.35, 0.55);
        type(31, "Te3", 1.280, 90.3, 4.23, 0.57);
        type(32, "I_", 1.360, 180, 4.15, 0.51);
        type(33, "Na", 1.860, 90, 3.144, 0.5);
        type(34, "Ca", 1.940, 90, 3.472, 0.05);
        type(35, "Fe", 1.285, 90, 4.54, 0.055);
        type(36, "Zn", 1.330, 109.471, 4.54, 0.055);
        type(LP, "LP", 0.5, 109.471, 2.0, 0.01);
        type(X, "X_", 0, 109.471, 0, 0);
    }

    private int[] types = new int[0];
    private Molecule typed;
    private boolean aromatize = true;
    private int angleTreatment = 4;
    private double angleScaleUpperInterval = Math.toRadians(150);
    private double angleScaleLowerInterval = Math.toRadians(30);
    private double angleScaleAtDihedralsLimit = Math.toRadians(175);
    private double angleScaleAtInversionLimit = Math.toRadians(175);
    private boolean useCorrectedInversionForm = true;
    private double cutOffForVDW = Double.POSITIVE_INFINITY;
    private int vdwType = 1;
    private boolean vdwTopologySpeedUp = false;

    /**
     * The label of a type id, e.g. "C_3"; for ids above 61 the element symbol of the atom.
     */
    public static String getDreidingAtomTypeLabel(int id) {
        if (id > X) {
            return PeriodicSystem.getSymbol(id - 2 * X) + "_";
        }
        if (id < 0 || LABELS[id] == null) {
            return "X_";
        }
        return LABELS[id];
    }

    public void setAromatize(boolean aromatize) {
        this.aromatize = aromatize;
    }

    /**
     * 4 (the default) gives harmonic cosine angle terms, other values harmonic angle terms.
     */
    public void setAngleTreatment(int angleTreatment) {
        this.angleTreatment = angleTreatment;
    }

    public void setAngleScaleUpperInterval(double a) {
        angleScaleUpperInterval = a;
    }

    public void setAngleScaleLowerInterval(double a) {
        angleScaleLowerInterval = a;
    }

    /**
     * Dihedrals with a bond angle above this (radians) at the start get no term.
     */
    public void setAngleScaleAtDihedralsLimit(double a) {
        angleScaleAtDihedralsLimit = a;
    }

    /**
     * Centers with a bond angle above this (radians) at the start get no inversion term.
     */
    public void setAngleScaleAtInversionLimit(double a) {
        angleScaleAtInversionLimit = a;
    }

    /**
     * true: inversions K (1 − cos ψ); false: ½ K ψ².
     */
    public void setUseCorrectedInversionForm(boolean b) {
        useCorrectedInversionForm = b;
    }

    /**
     * Pairs farther apart than this many times their R0 get no van der Waals energy.
     */
    public void setCutOffForVDW(double c) {
        cutOffForVDW = c;
    }

    /**
     * 1: Lennard-Jones 12-6; 2: only its repulsive part, shifted to 0 at R0.
     */
    public void setVdwType(int t) {
        vdwType = t;
    }

    /**
     * With this set, 1-4 pairs get no van der Waals term either.
     */
    public void setVdwTopologySpeedUp(boolean b) {
        vdwTopologySpeedUp = b;
    }

    @Override
    protected boolean isLongRangePair(int bondDistance) {
        if (vdwTopologySpeedUp) {
            return bondDistance < 0;
        }
        return super.isLongRangePair(bondDistance);
    }

    /**
     * Types the atoms of the molecule (aromatized first if set); getDreidingAtomTypeID then
     * answers for them.
     */
    public void calculateAtomTypes(Molecule m) {
        Molecule t = m;
        if (aromatize) {
            t = m.cloneMolecule();
            t.aromatize();
        }
        typed = t;
        types = new int[t.getAtomCount()];
        for (int i = 0; i < types.length; i++) {
            types[i] = typeOf(t.getAtom(i));
        }
        countLonePairs(m);
    }

    public int getDreidingAtomTypeID(int atomIndex) {
        return types[atomIndex];
    }

    private static int typeOf(MolAtom a) {
        int z = a.getAtno();
        if (z == MolAtom.LP) {
            return LP;
        }
        int doubles = 0, triples = 0, aromatic = 0;
        for (int i = 0; i < a.getBondCount(); i++) {
            int bt = a.getBond(i).getType();
            if (bt == MolBond.DOUBLE) {
                doubles++;
            } else if (bt == MolBond.TRIPLE) {
                triples++;
            } else if (bt == MolBond.AROMATIC) {
                aromatic++;
            }
        }
        boolean sp = triples > 0 || doubles > 1;
        boolean sp2 = doubles == 1;
        boolean res = aromatic > 0;
        switch (z) {
            case 1:
                for (int i = 0; i < a.getBondCount(); i++) {
                    int o = a.getLigand(i).getAtno();
                    if (o == 7 || o == 8 || o == 9) {
                        return 1;
                    }
                }
                return 0;
            case 5:
                return a.getBondCount() + a.getImplicitHcount() >= 4 ? 3 : 4;
            case 6:
                return sp ? 8 : res ? 6 : sp2 ? 7 : 5;
            case 7:
                return sp ? 12 : res || (!sp2 && isAmideLike(a)) ? 10 : sp2 ? 11 : 9;
            case 8:
                return sp ? 16 : res ? 14 : sp2 ? 15 : 13;
            case 9:
                return 17;
            case 13:
                return 18;
            case 14:
                return 19;
            case 15:
                return 20;
            case 16:
                return 21;
            case 17:
                return 22;
            case 31:
                return 23;
            case 32:
                return 24;
            case 33:
                return 25;
            case 34:
                return 26;
            case 35:
                return 27;
            case 49:
                return 28;
            case 50:
                return 29;
            case 51:
                return 30;
            case 52:
                return 31;
            case 53:
                return 32;
            case 11:
                return 33;
            case 20:
                return 34;
            case 26:
                return 35;
            case 30:
                return 36;
            default:
                return X;
        }
    }

    /**
     * Whether the atom is bonded to a carbon, sulfur or phosphorus with a double bond to a
     * heteroatom (amide, thioamide, sulfonamide like resonance).
     */
    private static boolean isAmideLike(MolAtom a) {
        for (int i = 0; i < a.getBondCount(); i++) {
            MolAtom n = a.getLigand(i);
            if (n.getAtno() != 6 && n.getAtno() != 16 && n.getAtno() != 15) {
                continue;
            }
            for (int j = 0; j < n.getBondCount(); j++) {
                MolBond b = n.getBond(j);
                int z = b.getOtherAtom(n).getAtno();
                if (b.getType() == MolBond.DOUBLE && (z == 8 || z == 7 || z == 16)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lone pairs that can be placed on an O or N atom of the typed molecule: two on an sp3
     * oxygen with two neighbours and on a carbonyl type oxygen with one, one on an aromatic or
     * sp2 nitrogen or oxygen with two neighbours, on an amine nitrogen with three and on a
     * nitrile nitrogen; none otherwise or on a charged atom.
     */
    public int addableLonePairCountOnOxNi(int atomIndex) {
        return lonePairs[atomIndex];
    }

    private int[] lonePairs = new int[0];

    private void countLonePairs(Molecule m) {
        lonePairs = new int[m.getAtomCount()];
        for (int i = 0; i < lonePairs.length; i++) {
            MolAtom a = m.getAtom(i);
            if (a.getCharge() != 0) {
                continue;
            }
            int n = a.getBondCount();
            switch (types[i]) {
                case 13:
                    lonePairs[i] = n == 2 ? 2 : 0;
                    break;
                case 15:
                    lonePairs[i] = n == 1 ? 2 : 0;
                    break;
                case 14:
                case 10:
                case 11:
                    lonePairs[i] = n == 2 ? 1 : 0;
                    break;
                case 9:
                    lonePairs[i] = n == 3 ? 1 : 0;
                    break;
                case 12:
                    lonePairs[i] = n == 1 ? 1 : 0;
                    break;
                default:
                    lonePairs[i] = 0;
            }
        }
    }

    private static double[] params(int type) {
        return type >= 0 && type <= X && PARAMS[type] != null ? PARAMS[type] : PARAMS[X];
    }

    private double radius(int i) {
        double r = params(types[i])[0];
        return r > 0 ? r : PeriodicSystem.getCovalentRadius(mol.getAtom(i).getAtno());
    }

    private double[] vdwParams(int i) {
        double[] p = params(types[i]);
        if (p[2] > 0) {
            return new double[] {p[2], p[3]};
        }
        return new double[] {2 * PeriodicSystem.getVanDerWaalsRadius(mol.getAtom(i).getAtno()), 0.1};
    }

    @Override
    protected void typeAtoms(Molecule m) {
        calculateAtomTypes(m);
        atoms = new FFAtom[m.getAtomCount()];
        for (int i = 0; i < atoms.length; i++) {
            atoms[i] = new FFAtom(i, types[i]);
        }
    }

    private static int hybrid(int type) {
        if (type == 8 || type == 12 || type == 16 || type == 0 || type == 1 || type == 17 || type == 22
                || type == 27 || type == 32) {
            return 1;
        }
        if (type == 6 || type == 10 || type == 14) {
            return 4;
        }
        if (type == 4 || type == 7 || type == 11 || type == 15) {
            return 2;
        }
        return 3;
    }

    private static boolean groupVI(int type) {
        return type == 13 || type == 21 || type == 26 || type == 31;
    }

    @Override
    protected void addBondedTerms(Molecule m) {
        int n = m.getAtomCount();
        int[][] ctab = m.getCtab();
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            int a1 = m.indexOf(b.getAtom1()), a2 = m.indexOf(b.getAtom2());
            int bt = typed.getBond(i).getType();
            double order = bt == MolBond.AROMATIC ? 1.5 : Math.max(1, Math.min(3, bt));
            ffComp.add(new FFBond(a1, a2, crd, 700 * order, radius(a1) + radius(a2) - 0.01));
        }
        for (int j = 0; j < n; j++) {
            double theta0 = Math.toRadians(params(types[j])[1]);
            for (int x = 0; x < ctab[j].length; x++) {
                for (int y = x + 1; y < ctab[j].length; y++) {
                    ffComp.add(new FFAngle(ctab[j][x], j, ctab[j][y], crd, 100, theta0, angleTreatment == 4));
                }
            }
        }
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            int j = m.indexOf(b.getAtom1()), k = m.indexOf(b.getAtom2());
            addTorsions(j, k, typed.getBond(i), ctab);
        }
        for (int j = 0; j < n; j++) {
            int h = hybrid(types[j]);
            if ((h == 2 || h == 4) && ctab[j].length == 3 && maxAngle(j, ctab) < angleScaleAtInversionLimit) {
                int[] nb = ctab[j];
                double k = 40.0 / 3;
                ffComp.add(new FFInversion(nb[0], j, nb[1], nb[2], crd, k, useCorrectedInversionForm));
                ffComp.add(new FFInversion(nb[0], j, nb[2], nb[1], crd, k, useCorrectedInversionForm));
                ffComp.add(new FFInversion(nb[1], j, nb[2], nb[0], crd, k, useCorrectedInversionForm));
            }
        }
    }

    private double angle(int a, int b, int c) {
        double[] u = {crd[3 * a] - crd[3 * b], crd[3 * a + 1] - crd[3 * b + 1], crd[3 * a + 2] - crd[3 * b + 2]};
        double[] v = {crd[3 * c] - crd[3 * b], crd[3 * c + 1] - crd[3 * b + 1], crd[3 * c + 2] - crd[3 * b + 2]};
        double cos = (u[0] * v[0] + u[1] * v[1] + u[2] * v[2])
                / Math.sqrt((u[0] * u[0] + u[1] * u[1] + u[2] * u[2]) * (v[0] * v[0] + v[1] * v[1] + v[2] * v[2]));
        return Math.acos(Math.max(-1, Math.min(1, cos)));
    }

    private double maxAngle(int j, int[][] ctab) {
        double max = 0;
        for (int x = 0; x < ctab[j].length; x++) {
            for (int y = x + 1; y < ctab[j].length; y++) {
                max = Math.max(max, angle(ctab[j][x], j, ctab[j][y]));
            }
        }
        return max;
    }

    /**
     * The DREIDING torsion rules for the bond j-k; the barrier is shared by all torsions about
     * the bond.
     */
    private void addTorsions(int j, int k, MolBond b, int[][] ctab) {
        int tj = types[j], tk = types[k];
        int hj = hybrid(tj), hk = hybrid(tk);
        if (hj == 1 || hk == 1 || ctab[j].length < 2 || ctab[k].length < 2) {
            return;
        }
        double v;
        int n;
        double phi0;
        int bt = b.getType();
        boolean sp2j = hj == 2 || hj == 4, sp2k = hk == 2 || hk == 4;
        if (hj == 3 && hk == 3) {
            if (groupVI(tj) && groupVI(tk)) {
                v = 2;
                n = 2;
                phi0 = 90;
            } else {
                v = 2;
                n = 3;
                phi0 = 180;
            }
        } else if (sp2j && sp2k) {
            if (bt == MolBond.DOUBLE) {
                v = 45;
            } else if (bt == MolBond.AROMATIC || (hj == 4 && hk == 4)) {
                v = 25;
            } else {
                v = 5;
            }
            n = 2;
            phi0 = 180;
        } else {
            int sp3 = hj == 3 ? tj : tk;
            if (groupVI(sp3)) {
                v = 2;
                n = 2;
                phi0 = 180;
            } else {
                v = 1;
                n = 6;
                phi0 = 0;
            }
        }
        java.util.List<int[]> list = new java.util.ArrayList<int[]>();
        for (int i : ctab[j]) {
            if (i == k || angle(i, j, k) > angleScaleAtDihedralsLimit) {
                continue;
            }
            for (int l : ctab[k]) {
                if (l == j || l == i || angle(j, k, l) > angleScaleAtDihedralsLimit) {
                    continue;
                }
                list.add(new int[] {i, l});
            }
        }
        for (int[] il : list) {
            ffComp.add(new FFDihedral(atoms[il[0]], atoms[j], atoms[k], atoms[il[1]], crd, v / list.size(), n,
                    Math.toRadians(phi0)));
        }
    }

    @Override
    protected double[] pairEnergy(FFAtom a1, FFAtom a2, double r) {
        double[] p1 = vdwParams(a1.getID()), p2 = vdwParams(a2.getID());
        double r0 = Math.sqrt(p1[0] * p2[0]);
        double d0 = Math.sqrt(p1[1] * p2[1]);
        if (r > cutOffForVDW * r0) {
            return new double[] {0, 0};
        }
        double x = r0 / r;
        double x6 = Math.pow(x, 6);
        double e = d0 * (x6 * x6 - 2 * x6);
        double de = d0 * (-12 * x6 * x6 + 12 * x6) / r;
        if (vdwType == 2) {
            if (r >= r0) {
                return new double[] {0, 0};
            }
            e += d0;
        }
        return new double[] {e, de};
    }
}
