/*
 * Optimizes the dihedral angles of both molecules as one shared variable vector, and after each
 * change rigidly refits the second molecule onto the constraints with a quaternion alignment. The
 * constructor turns off translation and rotation for both molecules. It then lays out the flexible
 * molecules' dihedrals one after another in the vector, runs a first fit and reads back the
 * starting angles. On each step, setVariables applies the angles, refits am2 and calls update, so
 * the value and gradient methods see the new geometry. Constraint energies count twice in the
 * function value.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.struc.MolGeom;

import java.util.List;

/**
 * Optimization function for two molecules: dihedral variables are optimized,
 * the second molecule is superimposed by quaternion fit after each step.
 */
class FunctionTwoMolsQuatFit extends Function {

    AlignmentMolecule am1;
    AlignmentMolecule am2;
    /**
     * Constraints shared by both molecules. They are the targets of every quaternion fit, are
     * passed to each gradient call and are summed into the value and the status.
     */
    java.util.List<AlignmentConstraint> constr;
    QuaternionAlign qua;

    FunctionTwoMolsQuatFit(AlignmentMolecule am1, AlignmentMolecule am2, List<AlignmentConstraint> constr, int stepLimit, int timeLimit) throws AlignmentException {
        super(stepLimit, timeLimit);
        this.am1 = am1;
        this.am2 = am2;
        am1.setEnableTranslateAndRotate(false);
        am2.setEnableTranslateAndRotate(false);
        statusOpt.addStatusMol(am1.getStatus());
        statusOpt.addStatusMol(am2.getStatus());
        this.constr = constr;
        int l1 = 0;
        int l2 = 0;
        int pos = 0;
        this.qua = new QuaternionAlign();
        if (!am1.isRigid()) {
            FlexibleMolecule fm = (FlexibleMolecule) am1;
            l1 = fm.getDihedrals().size();
            fm.setOneSideRotationForAllDihedrals(true);
            // Positions run on across both molecules: am1 starts at 0 and am2 continues where am1
            // ended. With three length-one dihedrals in am1, am2's first dihedral gets position 3.
            for (Dihedral d : fm.getDihedrals()) {
                d.setPosition(pos);
                pos += d.getLength();
            }
        }
        if (!am2.isRigid()) {
            FlexibleMolecule fm = (FlexibleMolecule) am2;
            fm.setOneSideRotationForAllDihedrals(true);
            l2 = fm.getDihedrals().size();
            for (Dihedral d : fm.getDihedrals()) {
                d.setPosition(pos);
                pos += d.getLength();
            }
        }
        // A rigid molecule adds no entries, so with two rigid molecules both arrays are empty.
        int all = l1+l2;
        gradient = new double[all];
        variables = new double[all];

        // The first fit happens before the angles are read, so the starting vector is taken from
        // the geometry after am2 has been placed on the constraints.
        qua.align(constr, am2);
        pos = 0;
        try {
            if (!am1.isRigid()) {
                FlexibleMolecule fm = (FlexibleMolecule) am1;
                l1 = fm.getDihedrals().size();
                fm.setOneSideRotationForAllDihedrals(true);
                // Each angle is recomputed from the current coordinates, then copied into the
                // shared vector at that dihedral's position.
                for (Dihedral d : fm.getDihedrals()) {
                    d.recalcAngle();
                    d.getVariable(variables);
                }
            }
            if (!am2.isRigid()) {
                FlexibleMolecule fm = (FlexibleMolecule) am2;
                fm.setOneSideRotationForAllDihedrals(true);
                l2 = fm.getDihedrals().size();
                for (Dihedral d : fm.getDihedrals()) {
                    d.recalcAngle();
                    d.getVariable(variables);
                }
            }
        } catch (MolGeom.LinearBondAngleException l) {
            // A linear bond angle met while measuring the start angles is rethrown unchecked.
            throw new UnsupportedOperationException(l);
        }
    }

    /**
     * Reset the object variables for new optimizer pass
     */
    void reset() {
        // Proximity state of each flexible molecule is cleared before the base reset; rigid
        // molecules have none.
        if (!am1.isRigid()) {
            FlexibleMolecule fm = (FlexibleMolecule) am1;
            fm.resetProximities();
        }
        if (!am2.isRigid()) {
            FlexibleMolecule fm = (FlexibleMolecule) am2;
            fm.resetProximities();
        }
        super.reset();
    }

    /**
     * Set flag to enable proximity calculations
     * @param proximity enable-disable proximity calculations
     */

    public void setProximity(boolean proximity) {
        if (!am1.isRigid()) {
            ((FlexibleMolecule) am1).setProximity(proximity);
        }
        if (!am2.isRigid()) {
            ((FlexibleMolecule) am2).setProximity(proximity);
        }
    }

    @Override
    void update() {
        // The shared constraints are refreshed first, then each flexible molecule's iterator and
        // its own constraints; rigid molecules skip the per-molecule part.
        FlexibleMolecule.updateConstraints(constr);
        if (!am1.isRigid()) {
            am1.updateIterator();
            FlexibleMolecule f = (FlexibleMolecule) am1;
            f.updateConstraints();
        }
        if (!am2.isRigid()) {
            am2.updateIterator();
            FlexibleMolecule f = (FlexibleMolecule) am2;
            f.updateConstraints();
        }
    }

    /**
     * Sums the function values of the flexible molecules and twice the constraint energies
     * @return function value
     */
    public double getFunctionValue() {
        // With molecule values 1.0 and 2.0 and constraint energies 0.5 and 0.25, the result is 3.0
        // + 2*0.75 = 4.5.
        double fv = 0;
        if (!am1.isRigid()) {
            fv += ((FlexibleMolecule) am1).functionValue();
        }
        if (!am2.isRigid()) {
            fv += ((FlexibleMolecule) am2).functionValue();
        }
        double ext = 0;
        for (AlignmentConstraint ac : constr) {
            ext += ac.getEnergy();
        }
        return fv+(2*ext);
    }

    /**
     * Calculate the gradient of both molecules
     * @return gradient vector
     */
    public double[] getFunctionGradient() {
        // Entries are reset to zero before am1 and then am2 fill the same array in turn.
        for (int i=0;i<gradient.length;i++) {
            gradient[i] = 0;
        }
        gradient = am1.gradient(gradient, constr);
        gradient = am2.gradient(gradient, constr);
        // The count goes up once per gradient evaluation, not once per function value.
        stepCount++;
        if (vis != null) {
            vis.showSteps();
        }
        return gradient;
    }

    /**
     * Set the molecules' dihedral variables for new angle values,
     * then refit the second molecule
     * @param vars new variable values
     * @return always true
     */
    public boolean setVariables(double[] vars) {
        // Both molecules get the same shared array and take their dihedrals by the positions set
        // in the constructor.
        am1.setVariables(variables);
        am2.setVariables(variables);
        try {
            // The refit follows every angle change so am2 stays superimposed. An alignment failure
            // is rethrown unchecked because this method declares no checked exception.
            qua.align(constr, am2);
        } catch (AlignmentException ex) {
            throw new UnsupportedOperationException(ex);
        }
        // update runs after the fit, so the constraints see am2's final coordinates.
        update();
        return true;
    }

    @Override
    public void setGr(GradientOptimization gr) {

    }

    @Override
    public void fillStatus() {
        // Reports the plain constraint energy sum, without the doubling used in getFunctionValue;
        // a null list gives 0.
        double f = 0;
        if (constr != null) {
            for (AlignmentConstraint ac : constr) {
                f += ac.getEnergy();
            }
        }
        statusOpt.setConstraintScore(f);
    }

    @Override
    public double[] getVariables() {
        return variables;
    }
}
