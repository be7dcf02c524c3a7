package beldetia.marvin.modelling.mm;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.Internals;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the valence force fields over one molecule: bond, angle, dihedral and inversion terms
 * over internal coordinates and van der Waals terms over the atom pairs in atomPairsForLongRange.
 * Subclasses type the atoms and give the parameters; energies are in kcal/mol, lengths in Å and
 * angles in radians. Coordinates are a flat x, y, z array shared by all terms.
 */
public abstract class CXNForceField implements ForceField {

    /**
     * An atom of the force field: its index in the molecule and its type.
     */
    public static class FFAtom {

        private final int id;
        int type;

        public FFAtom(int id, int type) {
            this.id = id;
            this.type = type;
        }

        public int getID() {
            return id;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * One energy term. calcFF and calc_E_dE compute the energy and its derivative by the term's
     * internal coordinate; flush drops both.
     */
    public abstract static class FFComponent {

        protected InternalCoordinate q;
        protected double e = Double.NaN;
        protected double de = Double.NaN;

        public void flush() {
            e = Double.NaN;
            de = Double.NaN;
        }

        /**
         * Energy and derivative as a function of the coordinate value.
         */
        protected abstract double[] eDe(double value);

        public void calcFF() {
            calc_E_dE();
        }

        public void calc_E_dE() {
            double[] r = eDe(q.getValue());
            e = r[0];
            de = r[1];
        }

        public double getE() {
            return e;
        }

        public double getDE() {
            return de;
        }

        /**
         * Adds the Cartesian gradient of the term, dE/dq times the B matrix row.
         */
        void addGradient(double[] grad) {
            InternalCoordinate.BMatrixLine l = q.getBMatrixLine();
            int[] a = l.getAtomIndeces();
            double[] v = l.getLineArray();
            for (int i = 0; i < a.length; i++) {
                for (int k = 0; k < 3; k++) {
                    grad[3 * a[i] + k] += de * v[3 * i + k];
                }
            }
        }
    }

    /**
     * Harmonic bond ½ k (r − r0)².
     */
    public static class FFBond extends FFComponent {

        final double k, r0;

        FFBond(int a, int b, double[] crd, double k, double r0) {
            q = new Internals.Bond(a, b, crd);
            this.k = k;
            this.r0 = r0;
        }

        protected double[] eDe(double r) {
            return new double[] {0.5 * k * (r - r0) * (r - r0), k * (r - r0)};
        }
    }

    /**
     * Angle term: harmonic cosine ½ C (cos θ − cos θ0)² with C = K / sin²θ0, K (1 + cos θ) for
     * a linear reference, or harmonic ½ K (θ − θ0)².
     */
    public static class FFAngle extends FFComponent {

        final double k, theta0;
        final boolean cosine;

        FFAngle(int a, int b, int c, double[] crd, double k, double theta0, boolean cosine) {
            q = new Internals.Angle(a, b, c, crd, false);
            this.k = k;
            this.theta0 = theta0;
            this.cosine = cosine;
        }

        protected double[] eDe(double t) {
            if (!cosine) {
                return new double[] {0.5 * k * (t - theta0) * (t - theta0), k * (t - theta0)};
            }
            if (theta0 > Math.toRadians(179)) {
                return new double[] {k * (1 + Math.cos(t)), -k * Math.sin(t)};
            }
            double s0 = Math.sin(theta0);
            double c = k / (s0 * s0);
            double d = Math.cos(t) - Math.cos(theta0);
            return new double[] {0.5 * c * d * d, -c * d * Math.sin(t)};
        }
    }

    /**
     * Dihedral a1-a2-a3-a4 with ½ V (1 − cos(n (φ − φ0))).
     */
    public static class FFDihedral extends FFComponent {

        public final FFAtom a1, a2, a3, a4;
        final double v, phi0;
        final int n;

        FFDihedral(FFAtom a1, FFAtom a2, FFAtom a3, FFAtom a4, double[] crd, double v, int n, double phi0) {
            this.a1 = a1;
            this.a2 = a2;
            this.a3 = a3;
            this.a4 = a4;
            q = new Internals.Dihedral(a1.getID(), a2.getID(), a3.getID(), a4.getID(), crd);
            this.v = v;
            this.n = n;
            this.phi0 = phi0;
        }

        protected double[] eDe(double phi) {
            double x = n * (phi - phi0);
            return new double[] {0.5 * v * (1 - Math.cos(x)), 0.5 * v * n * Math.sin(x)};
        }
    }

    /**
     * Inversion (out-of-plane) term K (1 − cos ψ) of a planar center, or ½ K ψ² with the plain
     * form.
     */
    public static class FFInversion extends FFComponent {

        final double k;
        final boolean corrected;

        FFInversion(int a, int center, int c, int d, double[] crd, double k, boolean corrected) {
            q = new Internals.OutOfPlane(a, center, c, d, crd);
            this.k = k;
            this.corrected = corrected;
        }

        protected double[] eDe(double psi) {
            if (corrected) {
                return new double[] {k * (1 - Math.cos(psi)), k * Math.sin(psi)};
            }
            return new double[] {0.5 * k * psi * psi, k * psi};
        }
    }

    /**
     * Non-bonded pair term; its atoms can be set, so one instance can serve any pair. Energy and
     * derivative by the distance come from the force field's pair function.
     */
    public class FFVector extends FFComponent {

        private FFAtom at1, at2;

        public void setA1(FFAtom a) {
            at1 = a;
            q = null;
        }

        public void setA2(FFAtom a) {
            at2 = a;
            q = null;
        }

        private void bind() {
            if (q == null) {
                q = new Internals.Bond(at1.getID(), at2.getID(), crd);
            }
        }

        @Override
        public void calcFF() {
            bind();
            super.calcFF();
        }

        @Override
        public void calc_E_dE() {
            bind();
            super.calc_E_dE();
        }

        protected double[] eDe(double r) {
            return pairEnergy(at1, at2, r);
        }
    }

    protected Molecule mol = null;
    protected double[] crd = new double[0];
    /**
     * All terms of the force field: bonds, angles, dihedrals, inversions and one FFVector per
     * non-bonded pair.
     */
    public List<Object> ffComp = new ArrayList<Object>();
    public FFAtom[] atoms = new FFAtom[0];
    public int[][] atomPairsForLongRange = new int[0][];
    /**
     * A free pair term for evaluating any atom pair.
     */
    public FFVector vdw = new FFVector();

    private boolean initialized = false;
    private boolean crdChanged = true;
    private double energy;
    private double[] gradient;
    private boolean checkGradient = false;
    private SimpleCanceller canceller = null;

    /**
     * Types the atoms of the molecule (set on atoms).
     */
    protected abstract void typeAtoms(Molecule m);

    /**
     * Adds the bonded terms of the typed molecule to ffComp.
     */
    protected abstract void addBondedTerms(Molecule m);

    /**
     * Energy and its derivative by the distance of a non-bonded pair.
     */
    protected abstract double[] pairEnergy(FFAtom a1, FFAtom a2, double r);

    /**
     * Whether a pair of atoms the given number of bonds apart (-1: farther than three) gets a
     * non-bonded term.
     */
    protected boolean isLongRangePair(int bondDistance) {
        return bondDistance < 0 || bondDistance >= 3;
    }

    public boolean init(Molecule m) {
        if (m == null) {
            return false;
        }
        mol = m.cloneMolecule();
        int n = mol.getAtomCount();
        crd = new double[3 * n];
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            crd[3 * i] = a.getX();
            crd[3 * i + 1] = a.getY();
            crd[3 * i + 2] = a.getZ();
        }
        typeAtoms(mol);
        ffComp = new ArrayList<Object>();
        addBondedTerms(mol);
        int[][] ctab = mol.getCtab();
        List<int[]> pairs = new ArrayList<int[]>();
        for (int i = 0; i < n; i++) {
            int[] d = bondDistances(ctab, i, 3);
            for (int j = i + 1; j < n; j++) {
                if (isLongRangePair(d[j])) {
                    pairs.add(new int[] {i, j});
                    FFVector v = new FFVector();
                    v.setA1(atoms[i]);
                    v.setA2(atoms[j]);
                    ffComp.add(v);
                }
            }
        }
        atomPairsForLongRange = pairs.toArray(new int[pairs.size()][]);
        vdw = new FFVector();
        initialized = true;
        crdChanged = true;
        gradient = new double[crd.length];
        return true;
    }

    /**
     * Bond counts from atom a up to max; farther or unreached atoms get -1.
     */
    public static int[] bondDistances(int[][] ctab, int a, int max) {
        int[] d = new int[ctab.length];
        java.util.Arrays.fill(d, -1);
        d[a] = 0;
        List<Integer> front = new ArrayList<Integer>();
        front.add(a);
        for (int step = 1; step <= max && !front.isEmpty(); step++) {
            List<Integer> next = new ArrayList<Integer>();
            for (int x : front) {
                for (int y : ctab[x]) {
                    if (d[y] < 0) {
                        d[y] = step;
                        next.add(y);
                    }
                }
            }
            front = next;
        }
        return d;
    }

    public boolean isInit() {
        return initialized;
    }

    /**
     * Computes the energy and gradient of the current coordinates if they changed.
     */
    public void calc() {
        if (!crdChanged) {
            return;
        }
        energy = 0;
        gradient = new double[crd.length];
        for (Object o : ffComp) {
            FFComponent c = (FFComponent) o;
            c.calc_E_dE();
            energy += c.getE();
            c.addGradient(gradient);
        }
        crdChanged = false;
        if (checkGradient) {
            checkGradient();
        }
    }

    private void checkGradient() {
        double h = 1.e-5;
        double[] g = gradient.clone();
        double e0 = energy;
        for (int i = 0; i < crd.length; i++) {
            double s = crd[i];
            crd[i] = s + h;
            crdChanged = true;
            calcWithoutCheck();
            double e1 = energy;
            crd[i] = s - h;
            crdChanged = true;
            calcWithoutCheck();
            double e2 = energy;
            crd[i] = s;
            double num = (e1 - e2) / (2 * h);
            if (Math.abs(num - g[i]) > 1.e-3 * Math.max(1, Math.abs(num))) {
                System.err.println("Gradient check " + i + ": analytic " + g[i] + " numeric " + num);
            }
        }
        energy = e0;
        gradient = g;
        crdChanged = false;
    }

    private void calcWithoutCheck() {
        boolean c = checkGradient;
        checkGradient = false;
        calc();
        checkGradient = c;
    }

    public void setCheckGradient(boolean checkGradient) {
        this.checkGradient = checkGradient;
    }

    public void setCrd(double[] c) {
        if (c != crd) {
            System.arraycopy(c, 0, crd, 0, Math.min(c.length, crd.length));
        }
        crdChanged = true;
    }

    public double getEnergy() {
        calc();
        return energy;
    }

    public double[] getForceFieldGradient() {
        calc();
        return gradient;
    }

    public double getFunctionValue() {
        return getEnergy();
    }

    public double[] getFunctionGradient() {
        return getForceFieldGradient();
    }

    /**
     * The force field's own coordinate array.
     */
    public double[] getVariables() {
        return crd;
    }

    public boolean setVariables(double[] variables) {
        setCrd(variables);
        return true;
    }

    public void setCanceller(SimpleCanceller canceller) {
        this.canceller = canceller;
    }

    public boolean isCancelled() {
        return canceller != null && canceller.isCancelled();
    }

    public Molecule getMoleculeWithLastUsedCoordinates() {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setXYZ(crd[3 * i], crd[3 * i + 1], crd[3 * i + 2]);
        }
        mol.setDim(3);
        return mol;
    }

    public void print() {
    }

    public void print(String comment) {
    }
}
