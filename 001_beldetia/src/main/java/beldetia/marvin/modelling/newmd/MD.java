package beldetia.marvin.modelling.newmd;

import beldetia.marvin.modelling.gui.StructureStream;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.util.Canceller;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Random;

/**
 * Molecular dynamics of one molecule as a source of conformations: velocity Verlet integration on
 * the force field of the settings, a Berendsen thermostat and, when set, cooling of the
 * velocities along the bond lengths and angles, so that the sampling runs over the torsions.
 * Every stepsPerStructure steps a structure is handed out. Units: Å, fs, amu, kcal/mol.
 */
public class MD implements StructureStream {

    /**
     * kcal/mol/Å/amu in Å/fs².
     */
    static final double ACCELERATION = 4.184e-4;
    static final double KB = 0.0019872041;
    /**
     * Steps run before the first structure is handed out.
     */
    static final int EQUILIBRATION_STEPS = 100;

    private final MDSettings settings;
    private Molecule mol;
    private ForceField ff;
    private double[] x, v, a, mass;
    private InternalCoordinateProjection projection = null;
    private Canceller canceller = null;
    private volatile boolean visible = false;
    private volatile boolean exited = false;
    private int steps = 0;
    private int dof = 1;

    public MD(MDSettings settings, Molecule mol) {
        this.settings = settings;
        setMolecule(mol);
    }

    /**
     * The molecule is copied; one without 3D coordinates is cleaned in 3D first.
     */
    public void setMolecule(Molecule m) {
        if (m == null) {
            return;
        }
        mol = m.cloneMolecule();
        if (mol.getDim() != 3) {
            mol.clean(3, null);
        }
        int n = mol.getAtomCount();
        x = new double[3 * n];
        v = new double[3 * n];
        mass = new double[n];
        for (int i = 0; i < n; i++) {
            MolAtom at = mol.getAtom(i);
            x[3 * i] = at.getX();
            x[3 * i + 1] = at.getY();
            x[3 * i + 2] = at.getZ();
            mass[i] = Math.max(1.0, at.getMass());
        }
        ff = settings.getForceFieldType() == MDSettings.MMFF94 ? new MMFF94() : new Dreiding();
        if (!ff.init(mol)) {
            ff = new Dreiding();
            ff.init(mol);
        }
        projection = settings.isCoolInternals() ? new InternalCoordinateProjection(mol) : null;
        if (projection != null) {
            projection.setNaturals(settings.isNaturals());
        }
        a = null;
        steps = 0;
    }

    public Canceller getCanceller() {
        return canceller;
    }

    public void setCanceller(Canceller canceller) {
        this.canceller = canceller;
    }

    /**
     * Starting makes the initial velocities and runs the equilibration; the source is ready when
     * this returns.
     */
    public void setVisible(boolean b) {
        visible = b;
        if (b) {
            start();
            visible = false;
        }
    }

    public boolean isVisible() {
        return visible;
    }

    private void start() {
        Random r = new Random(settings.getSeed());
        int n = mass.length;
        for (int i = 0; i < n; i++) {
            double s = Math.sqrt(KB * settings.getTemperature() / mass[i] * ACCELERATION);
            for (int k = 0; k < 3; k++) {
                v[3 * i + k] = r.nextGaussian() * s;
            }
        }
        dof = Math.max(1, 3 * n - 6);
        if (projection != null) {
            JLinAlg.Matrix b = projection.calculateBondLengthB(x);
            b.reDiagonalize(1.e-6);
            dof = Math.max(1, 3 * n - 6 - b.nRank);
        }
        cool();
        a = acceleration();
        for (int i = 0; i < EQUILIBRATION_STEPS && !exited; i++) {
            step();
        }
    }

    /**
     * Removes the motion of the molecule as a whole: the velocity of the center of mass and the
     * rotation about it.
     */
    private void removeDrift() {
        double[] p = new double[3];
        double[] c = new double[3];
        double m = 0;
        for (int i = 0; i < mass.length; i++) {
            for (int k = 0; k < 3; k++) {
                p[k] += mass[i] * v[3 * i + k];
                c[k] += mass[i] * x[3 * i + k];
            }
            m += mass[i];
        }
        for (int i = 0; i < mass.length; i++) {
            for (int k = 0; k < 3; k++) {
                v[3 * i + k] -= p[k] / m;
            }
        }
        if (mass.length < 3) {
            return;
        }
        // angular momentum L and inertia tensor I about the center of mass; v -= ω × r, ω = I⁻¹L
        double[] l = new double[3];
        double[][] inertia = new double[3][3];
        for (int i = 0; i < mass.length; i++) {
            double rx = x[3 * i] - c[0] / m, ry = x[3 * i + 1] - c[1] / m, rz = x[3 * i + 2] - c[2] / m;
            double vx = v[3 * i], vy = v[3 * i + 1], vz = v[3 * i + 2];
            l[0] += mass[i] * (ry * vz - rz * vy);
            l[1] += mass[i] * (rz * vx - rx * vz);
            l[2] += mass[i] * (rx * vy - ry * vx);
            double r2 = rx * rx + ry * ry + rz * rz;
            double[] r = {rx, ry, rz};
            for (int j = 0; j < 3; j++) {
                for (int k = 0; k < 3; k++) {
                    inertia[j][k] += mass[i] * ((j == k ? r2 : 0) - r[j] * r[k]);
                }
            }
        }
        double[] w;
        try {
            w = new org.apache.commons.math3.linear.LUDecomposition(
                    new org.apache.commons.math3.linear.Array2DRowRealMatrix(inertia)).getSolver()
                    .solve(new org.apache.commons.math3.linear.ArrayRealVector(l)).toArray();
        } catch (org.apache.commons.math3.linear.SingularMatrixException e) {
            return;
        }
        for (int i = 0; i < mass.length; i++) {
            double rx = x[3 * i] - c[0] / m, ry = x[3 * i + 1] - c[1] / m, rz = x[3 * i + 2] - c[2] / m;
            v[3 * i] -= w[1] * rz - w[2] * ry;
            v[3 * i + 1] -= w[2] * rx - w[0] * rz;
            v[3 * i + 2] -= w[0] * ry - w[1] * rx;
        }
    }

    private double[] acceleration() {
        ff.setCrd(x);
        double[] g = ff.getForceFieldGradient();
        double[] acc = new double[x.length];
        for (int i = 0; i < mass.length; i++) {
            for (int k = 0; k < 3; k++) {
                acc[3 * i + k] = -g[3 * i + k] / mass[i] * ACCELERATION;
            }
        }
        return acc;
    }

    /**
     * Removes the velocity components along the stiff internal coordinates.
     */
    private void cool() {
        if (projection == null) {
            return;
        }
        double[] p = projection.projectVelocities(projection.calculateBondLengthB(x), v);
        if (U.isDoubleOK(p)) {
            JLinAlg.vectSubtract(v, p, v);
        }
    }

    /**
     * Current temperature from the kinetic energy.
     */
    public double getTemperature() {
        double ke = 0;
        for (int i = 0; i < mass.length; i++) {
            for (int k = 0; k < 3; k++) {
                ke += 0.5 * mass[i] * v[3 * i + k] * v[3 * i + k];
            }
        }
        ke /= ACCELERATION;
        return 2 * ke / (dof * KB);
    }

    private void step() {
        double dt = settings.getStepSize();
        for (int i = 0; i < x.length; i++) {
            x[i] += v[i] * dt + 0.5 * a[i] * dt * dt;
        }
        double[] aNew = acceleration();
        for (int i = 0; i < v.length; i++) {
            v[i] += 0.5 * (a[i] + aNew[i]) * dt;
        }
        a = aNew;
        cool();
        removeDrift();
        double t = getTemperature();
        if (t > 1.e-6) {
            double lambda = Math.sqrt(1 + dt / settings.getThermostatTimeConstant() * (settings.getTemperature() / t - 1));
            for (int i = 0; i < v.length; i++) {
                v[i] *= lambda;
            }
        }
        steps++;
    }

    public int getStepCount() {
        return steps;
    }

    public double getPotentialEnergy() {
        ff.setCrd(x);
        return ff.getEnergy();
    }

    public boolean hasNext() {
        return !exited && (canceller == null || !canceller.isCancelled()) && U.isDoubleOK(x);
    }

    /**
     * Runs stepsPerStructure steps and returns a copy of the molecule with the coordinates
     * reached.
     */
    public Molecule next() {
        if (a == null) {
            start();
        }
        for (int i = 0; i < settings.getStepsPerStructure() && hasNext(); i++) {
            step();
        }
        Molecule m = mol.cloneMolecule();
        for (int i = 0; i < m.getAtomCount(); i++) {
            m.getAtom(i).setXYZ(x[3 * i], x[3 * i + 1], x[3 * i + 2]);
        }
        return m;
    }

    public void exit() {
        exited = true;
    }
}
