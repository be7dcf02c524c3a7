/*
 * Scans the energy of a flexible molecule over one or two of its dihedral angles. The constructor
 * can first optimize the geometry with a force field, then builds a FlexibleMolecule and prints
 * its dihedrals with their indices so they can be chosen. go and go2 step the chosen dihedrals
 * through a full turn and relax the molecule with a gradient optimization at each point. They
 * print the angles in degrees and the resulting function value to standard error.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TwoDPlot {

    private FunctionOneFlexibleMol f;
    private FlexibleMolecule fm;
    private static final int STEP_COUNT = 50;

    public TwoDPlot(Molecule m, ForceFieldInterface ffi) throws AlignmentException {
        AlignmentMoleculeFactory amf = new AlignmentMoleculeFactory();
        amf.setAromatize(true);
        amf.setDehidrogenize(false);
        amf.setCreateRingCenters(false);
        amf.setColor(AlignmentProperties.ColoringScheme.SAME);
        amf.setForceFieldPotential(ffi);
        amf.setGenerateDistanceRanges(false);
        amf.setNodeType(AlignmentProperties.NodeType.SIMPLE);
        amf.setShape(AlignmentProperties.ShapeDescriptorPoints.NOTHING);
        // With a null force field the input coordinates are used unchanged.
        if (ffi != null) {
            ffi.init(m);
            double[][] crds = ffi.optimize();
            MolGeom.putCoordinates(m, crds);
        }
        // The cast requires the factory to return a FlexibleMolecule for this input.
        fm = (FlexibleMolecule) amf.generate(0, m, false, true);
        for (int i = 0; i < fm.getDihedrals().size(); i++) {
            Dihedral d = fm.getDihedrals().get(i);
            System.err.println(i + " " + d.nB + " " + d.nC);
        }
        f = new FunctionOneFlexibleMol(fm);
    }

    public void go(int index1, int index2) throws MolGeom.LinearBondAngleException, AlignmentException {
        Dihedral d1 = fm.getDihedrals().get(index1);
        Dihedral d2 = fm.getDihedrals().get(index2);
        d1.setEnabled(false);
        d2.setEnabled(false);
        d1.rotateTo(0.);
        d2.rotateTo(0.);
        // 2π / 50 gives steps of 7.2 degrees. The angle is printed before each rotation, so each
        // axis covers 0 to 352.8 degrees, and 50 steps bring it back to its start.
        double delta = Math.PI * 2 / STEP_COUNT;
        // This runs 50 × 50 = 2,500 optimizations, one per grid point; d2 completes a full turn in
        // each inner loop before d1 advances.
        for (int outer = 0; outer < STEP_COUNT; outer++) {
            double a1 = d1.calcAngle();
            a1 = (a1 / Math.PI) * 180;
            for (int inner = 0; inner < STEP_COUNT; inner++) {
                double a2 = d2.calcAngle();
                a2 = (a2 / Math.PI) * 180;
                double energy = getEnergy();
                System.err.println(a1 + " " + a2 + " " + energy);
                d2.rotateBy(delta);
            }
            d1.rotateBy(delta);
        }
    }

    public void go2(int index1) throws MolGeom.LinearBondAngleException, AlignmentException {
        Dihedral d1 = fm.getDihedrals().get(index1);
        d1.setEnabled(false);
        d1.rotateTo(0.);
        double delta = Math.PI * 2 / STEP_COUNT;
        for (int step = 0; step < STEP_COUNT; step++) {
            double a1 = d1.calcAngle();
            a1 = (a1 / Math.PI) * 180;
            double energy = getEnergy();
            System.err.println(a1 + " " + energy);
            d1.rotateBy(delta);
        }
    }

    private double getEnergy() throws AlignmentException {
        // The function is reset and a new optimizer is built on every call, so each point starts
        // from the current geometry. The step component limit is π/4 and the RMS gradient limit is
        // 0.01.
        f.reset();
        GradientOptimization opt = new GradientOptimization(f);
        opt.setMaxStepComponent(Math.PI / 4);
        opt.setGradientRMSLimit(0.01);
        try {
            opt.run();
        } catch (GradientOptimization.GradientOptimizationException ex) {
            throw new AlignmentException(ex);
        }
        return f.getFunctionValue();
    }

    public static void main(String[] args) {
        try {
            Molecule m;
            // Takes the first molecule of the file named in args[0] and uses its second fragment;
            // input with fewer than two fragments throws, and the catch below logs the exception.
            m = MolGeom.readMols(args[0])[0];
                Molecule[] mols = MolGeom.breakMol(m);
                m = mols[1];
                m.clean(3, null);
            m.aromatize(Molecule.AROM_BASIC);
            m.hydrogenize(true);
            MolGeom.writeMol(m, "start2.mrv");
            TwoDPlot td = new TwoDPlot(m, new MMFF());
            td.go(0, 1);
        } catch (Exception ex) {
            Logger.getLogger(TwoDPlot.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
