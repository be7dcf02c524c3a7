/*
 * Minimizes the energy of one flexible molecule over its dihedral angles only, serving
 * GradientOptimization through getVariables, setVariables, getFunctionValue and
 * getFunctionGradient. The main constructor gives each dihedral a consecutive slot in the shared
 * variables and gradient arrays, switches off translation and rotation, and turns on one-side
 * rotation. setVariables pushes the array into the molecule, and update refreshes the iterator,
 * constraints and force-field potential before values are read.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;

import java.util.List;

/**
 * This class is for handling the conformation search of a single molecule.
 * This is the subclass of Function which handles the minimization.
 */
class FunctionOneFlexibleMol extends Function{

    private FlexibleMolecule fm;

    FunctionOneFlexibleMol(int stepLimit,int timeLimit,int countStart){
        super(stepLimit,timeLimit);
    }

    FunctionOneFlexibleMol(FlexibleMolecule fm)throws AlignmentException{
        this(fm,-1,-1,0);
    }

    FunctionOneFlexibleMol(FlexibleMolecule fm,int stepLimit,int timeLimit,
        int countStart)throws AlignmentException{
        super(stepLimit,timeLimit);

        statusOpt.addStatusMol(fm.getStatus());

        this.fm=fm;
        gradient=new double[fm.getDihedrals().size()];
        variables=new double[fm.getDihedrals().size()];
        // Slots follow list order, so three dihedrals of length 1 get positions 0, 1 and 2.
        int pos=0;
        for (Dihedral d:fm.getDihedrals()){
            d.setPosition(pos);
            pos+=d.getLength();
        }
        // With no rigid-body variables, the dihedral slots start at position 0.
        fm.setEnableTranslateAndRotate(false);
        fm.setOneSideRotationForAllDihedrals(true);
        // Run here so that the first value or gradient request sees current constraints and
        // potential.
        update();
    }

    final void update(){
        fm.updateIterator();
        fm.updateConstraints();
        fm.updateForceFieldPotential();
    }

    void reset() {
        fm.resetProximities();
        super.reset();
    }

    public double getFunctionValue(){
        return fm.functionValue();
    }

    public double[] getFunctionGradient(){
        stepCount++;
        if (vis!=null)
            vis.showSteps();
        // Cleared on every step so no earlier values remain; the null passes no alignment
        // constraints.
        for (int i=0;i<gradient.length;i++){
            gradient[i]=0;
        }
        fm.gradient(gradient, null);
        checkGradient();
        return gradient;
    }

    public boolean setVariables(double []values){
        // Reads the shared variables field, which the optimizer and numericDerivate fill, not the
        // values argument; update must follow so later calls see the new geometry.
        fm.setVariables(variables);
        update();
        return true;
    }

    public void setGr(GradientOptimization gr) {
        //dont need
    }

    public void fillStatus(){

        double f=0;

        List<MolecularConstraint> w=fm.getWishes();
        if (w!=null){
            for (MolecularConstraint internal : w) {
                f += internal.getEnergy();
            }
        }
        //here cyclic and other not-quite soft constraints are checked
        fm.fillWarningInfo();

        // The constraint score is the summed energy of the wishes, and stays 0 when there are
        // none.
        statusOpt.setConstraintScore(f);
        statusOpt.addStatusMol(fm.getStatus());
    }

    public final double[] getVariables(){
        return fm.getVariables(variables);
    }

    void setExpandVolume(boolean b){
        if (b){
            fm.setVolumeSign(-1);
        }else{
            fm.setVolumeSign(+1);
        }
    }

}
