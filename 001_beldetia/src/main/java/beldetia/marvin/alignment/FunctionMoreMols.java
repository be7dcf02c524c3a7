package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.internals.ChangeCorrector;

import java.util.Iterator;
import java.util.List;

/**
 * This class contains a multi-molecule flexible structure (though in many cases
 * a rigid conformation set is fed into an FMols). It ensures the storage of a
 * multi-molecule structure together with constraints on it. It includes a gradient
 * method to obtain the derivatives of a function which is defined on the
 * multi-molecule structure (if us multiple conformations, there are more functions
 * per a superimposition choice). The class provides possibility to
 * <ul>
 * <li>give bonds, angles, non-bonded contacts (if both are flexible) etc. parameters to flexible molecules
 * to ensure the derivation
 * <li>handle the position index of variables (molecule orientation related
 * variables must be counted from 0 to z, the flexible ones from z to n.
 * <li>easily handle Orientations (that means to identify which
 * molecules are superimposed).
 * </ul>
 */
class FunctionMoreMols extends Function{

    /**Position of components of this vector by meaning:<br>
     * 0..length::That small array which keeps together the transformation related
     *           informations of each molecule. This includes 6 variables for
     *           each SIH molecule.<br>
     * .. the number of dihedrals whole vector of the FlexibleMolecule <br>
     */
    List<AlignmentMolecule> am;

    List<AlignmentConstraint> constr;

    /** Here give a copy of the Volume Overlap related to
     * this FlexibleMolecule.
     */
    VolumeOverlap [] overlaps;

    /**
     * Holds the translation and rotation values taken when a line search finished. Steps inside
     * the next line search are applied on top of these.
     */
    private double[] variablesAtLineSrchBegin;

    private GradientOptimization gr;

    /**
     * Set once a molecule's center moves further than centerDisplacementLimit (default 2.0). Only
     * reset() clears it, and while it is set isCancelled returns true.
     */
    private boolean centerDisplacement=false;
    private double centerDisplacementLimit=2.;

    private boolean overlapVisualization=false;

    private int smallStepCount=0;

    /**
     * -1 disables small-step counting and the related cancellation.
     */
    private int smallStepCountLimit=-1;

    /** This function sets up the array of variables, which are fed into the
     * optimization functions to be shrinked or expanded at each individual FlexibleMolecule.
     *
     * @param am 
     * Set of molecules to work with. Their overlap will
     * be evaluated, and aligned at the minimum of the overlap
     * function.
     */
    FunctionMoreMols(List<AlignmentMolecule> am,List<AlignmentConstraint> constr,
        int stepLimit,int timeLimit)throws AlignmentException{
        super(stepLimit,timeLimit);

        for (AlignmentMolecule am1:am){
            statusOpt.addStatusMol(am1.getStatus());
        }

        this.am=am;
        this.constr=constr;

        // Overlaps exist only when the first molecule's nodes are a GaussianSum; otherwise
        // overlaps stays null. There is one overlap per unordered pair, n(n-1)/2, so 4 molecules
        // give 6.
        if (am.get(0).nodes instanceof GaussianSum){
            int l=am.size()*(am.size()-1)/2;
            overlaps=new VolumeOverlap[l];
            int c=0;
            for (int i=0;i<am.size()-1;i++){
                for (int j=i+1;j<am.size();j++){
                    if (!overlapVisualization)
                        overlaps[c++]=new VolumeOverlap(am.get(i),am.get(j));
                    else
                        overlaps[c++]=new VolumeOverlapGrid(am.get(i),am.get(j));
                }
            }
        }

        int parCount=0;
        for (AlignmentMolecule a:am){
            parCount+=a.getDFCount();
        }

        gradient=new double[parCount]; 
        variables=new double[parCount]; 

        variablesAtLineSrchBegin=new double[parCount];

        // Variable layout follows the list order: per molecule, translation, then rotation (if
        // enabled), then the dihedrals of non-rigid molecules. pos is the running offset into the
        // shared arrays.
        int pos=0;
        parCount=0;
        for (int i=0;i<am.size();i++){
            AlignmentMolecule a=am.get(i);

            if (a.isEnableTranslateAndRotate()){
                a.getTranslate().setPosition(pos);
                pos+=a.getTranslate().getLength();
                a.getRotate().setPosition(pos);
                pos+=a.getRotate().getLength();
            }

            if (!a.isRigidMol()){
                //a is either translate or fragment
                FlexibleMolecule f=(FlexibleMolecule)a;
                // Dihedrals here rotate both sides, unlike the one-sided setting in
                // FunctionOneFlexibleMol.
                f.setOneSideRotationForAllDihedrals(false);
                for (Dihedral d:f.getDihedrals()){
                    d.setPosition(pos);
                    pos+=d.getLength();
                }
            }
        }
    }

    /**
     * Every node's centering flag is cleared, then set again. In SELECTED mode, selected nodes are
     * marked. Otherwise, AtomicGaussian and NodeSimple nodes are marked, and
     * MolecularGaussianProduct nodes are marked only in FULL mode. The end nodes of global
     * constraints are always marked. The mode is read from overlaps[0], and centers are then
     * recomputed only for movable molecules.
     */
    public void markNodesForCentering(){
        if (overlaps!=null){
            VolumeOverlap.MODE m=overlaps[0].getMode();

            for (AlignmentMolecule a:am){
               
                for (int i=0;i<a.nodes.size();i++){
                    Node n=a.nodes.get(i);
                    n.setCenteringMember(false);

                    if (m==VolumeOverlap.MODE.SELECTED && n.isSelected()){
                        n.setCenteringMember(true);
                    }else{                    
                        if (n instanceof AtomicGaussian || n instanceof NodeSimple)
                            n.setCenteringMember(true);
                        if (m==VolumeOverlap.MODE.FULL&&
                            n instanceof MolecularGaussianProduct){
                            n.setCenteringMember(true);
                        }
                    }
                }
            }
        }
        if (constr!=null){
            for (int i=0;i<constr.size();i++){
                AlignmentConstraint ac=constr.get(i);
                ac.getNode1().setCenteringMember(true);
                ac.getNode2().setCenteringMember(true);
            }
        }
        for (AlignmentMolecule a:am){
            if (a.isEnableTranslateAndRotate()){
                a.calcMyCenter();
                a.centerDistance();
            }
        }
    }

    void setVis(Visualizer vis){
        super.setVis(vis);
        // Requires overlaps to exist, that is, GaussianSum nodes.
        vis.setVol(overlaps[0]);
    }

    public VolumeOverlapGrid getGrid(){
        if (overlapVisualization)
            return (VolumeOverlapGrid)overlaps[0];
        else
            return null;
    }

    /**
     * Finds the overlap for the orientation's molecule pair, in either order. Exactly one must
     * match: a second match or no match throws.
     */
    public void disableVolumeForConstraints(Orientation o){
        if (!o.areConstraintsAddable()){
            return;
        }
        boolean found=false;
        for (int i=0;i<overlaps.length;i++){
            if (overlaps[i].am1==o.am1&&
                overlaps[i].am2==o.am2||
                overlaps[i].am2==o.am1&&
                overlaps[i].am1==o.am2){
                if (found)
                    throw new IllegalStateException("Has been found");
                overlaps[i].disableConstraints(o.constr);
                found=true;
            }
        }
        if (!found)
            throw new IllegalStateException("Orientation not found");
    }

    void reset(){
        // Cleared before markNodesForCentering recomputes the centers, so a displacement from the
        // previous run cannot cancel the next one.
        centerDisplacement=false;
        markNodesForCentering();
        super.reset();
        for (int i=0;i<am.size();i++){
            AlignmentMolecule a=am.get(i);
            if (!a.isRigid()){
                FlexibleMolecule f=(FlexibleMolecule)a;
                f.resetProximities();
            }
        }
        smallStepCount=0;
    }

    /**
     * This function executes the set for each flexible molecule instance
     * where the setMode function sets the given mode of volume overlap
     * execution for the function.
     */
    public void setMode(VolumeOverlap.MODE fast) {
        if (overlaps!=null){
            for (int i=0;i<overlaps.length;i++){
                overlaps[i].setMode(fast);
            }
        }
    }

    public void setProximity(boolean p){
        for (AlignmentMolecule a:am){
            if (!a.isRigid()){
                FlexibleMolecule f=(FlexibleMolecule)a;
                f.setProximity(p);
            }
        }
    }

    public void setGr(GradientOptimization gr) {
        this.gr=gr;
    }

    /**
     * Order matters: constraints, then iterators, then Gaussian products (FULL mode only), then
     * overlaps, which are evaluated last from the refreshed data.
     */
    void update(){
        //can happen that ftms.constraint is null (take an example)
        FlexibleMolecule.updateConstraints(constr);
        for (AlignmentMolecule a : am){
            a.updateIterator();
        }
        if (overlaps!=null){
            if (overlaps[0].getMode()==VolumeOverlap.MODE.FULL){
                for (AlignmentMolecule a : am){
                    a.updateGaussianProducts();
                }
            }
            for (VolumeOverlap over:overlaps){
                try{
                    over.update();
                }catch(AlignmentException ex){
                    // update() declares no checked exceptions, so AlignmentException is rethrown
                    // unchecked.
                    throw new IllegalStateException(ex);
                }
            }
        }
    }

    /**
     * The sum of each flexible molecule's own energy, the global constraint energies and the
     * weighted overlaps. Rigid molecules contribute only through overlaps.
     */
    public double getFunctionValue(){
        double fv=0;
        for (AlignmentMolecule am1 : am) {
            if (!am1.isRigid()){
                FlexibleMolecule f1=(FlexibleMolecule)am1;
                fv+=f1.functionValue();
            }
        }

        //if these are not the same conformers of one molecule
        //then the global constraints are not related to that molecule
        //in ftm.gradient function we don't have information about
        //which molecules does this belong
        if (constr!=null){
            for (AlignmentConstraint ac:constr){
                fv+=ac.getEnergy();
            }
        }
        try {
            fv+=getVolOverlap();
        }catch(AlignmentException a){
            throw new IllegalStateException(a);
        }
        return fv;
    }

    public double[] getFunctionGradient(){
        if (vis!=null)
            vis.showSteps();
        // stepCount counts gradient evaluations. It is what isCancelled compares against the step
        // limit.
        stepCount++;
        try {
            // Zeroed first because every molecule and overlap adds into this array.
            for (int i=0;i<gradient.length;i++){
                gradient[i]=0;
            }
            for (AlignmentMolecule am1 : am) {
                am1.gradient(gradient, constr);
            }
            if (overlaps!=null){
                if (overlaps.length==1){
                    // The overlap may hand back a different array, so the result is reassigned.
                    gradient=overlaps[0].gradient(gradient);
                }else{
                    for (VolumeOverlap ovr:overlaps){
                        //the molecules gradients are calculated already in the first iteration
                        //during the second iteration int each pair the common part of the two overlap should be calculated once again
                        //in the worst case it will work N2 times somehow in the original system
                        gradient=ovr.gradient(gradient);
                    }
                }
            }
        }catch(AlignmentException ex){
            throw new IllegalStateException(ex);
        }
        
        checkGradient();
        return gradient;
    }

    ///////////////////////////////////////////////////////////////////////////
    //&&&& these functions communicate with the optimizer class &&&&
    ///////////////////////////////////////////////////////////////////////////

    public boolean setVariables(double []values){

        // Runs before the new values are applied, while each degree of freedom still holds its
        // previous state.
        isSmallStep();

        // When no inner step is pending, the translation/rotation snapshot is taken. During a line
        // search, each movable molecule's coordinates are refreshed and its transform values are
        // reloaded from that snapshot before the new variables are applied.
        if (!isInsideNumericGradient && gr!=null){
            if (gr.getNumberOfInnerSteps()==0){
                //line search finished
                for (AlignmentMolecule a:am){
                    if (a.isEnableTranslateAndRotate()){
                        a.crdSafeRefresh();
                        variablesAtLineSrchBegin=a.getVariables(variablesAtLineSrchBegin); //important to update since dg is longer than this
                    }
                }
            }else{
                //line search in progress
                for (AlignmentMolecule a:am){
                    if (a.isEnableTranslateAndRotate()){
                        a.crdMolRefresh();
                        a.setVariableValueOnly(variablesAtLineSrchBegin);
                    }
                }
            }
        }

        for (AlignmentMolecule alignmentMolecule : am) {
            alignmentMolecule.setVariables(variables);
        }
        update();
        //not to make switching of center displacement checking since it can be needed at later step when the displacement will happen
        if (!isInsideNumericGradient && gr!=null && gr.getNumberOfInnerSteps()==0 && stepCount>smallStepCountLimit){
            //line search not in progress
            for (AlignmentMolecule alignmentMolecule : am) {
                double d = alignmentMolecule.centerDistance();
                if (alignmentMolecule.isRigid()&&d>0.01){
                    throw new IllegalStateException(
                            "Center displacement for rigid mol!!!!");
                }
                if (d > centerDisplacementLimit) {
                    centerDisplacement = true;
                }
            }
        }
        return true;
    }

    /**
     * Every molecule's nodes must be a GaussianSum, or the cast throws.
     */
    public void bigSoft(boolean b){

        for (int i=0;i<am.size();i++){
            AlignmentMolecule alignmentMolecule = am.get(i);
            ((GaussianSum)alignmentMolecule.nodes).bigSoft(b);
        }

    }

    /**
     * Counts calls in which every degree of freedom of every molecule made a small step. One large
     * step skips the count but does not zero it, so the count is cumulative, not consecutive. The
     * iterators are refreshed before and after each scan.
     */
    private void isSmallStep() {
        if (smallStepCountLimit==-1)
            return;
        for (AlignmentMolecule a:am){
            a.updateIterator();

            Iterator<DegreeOfFeedom> it = a.getDfIterator();
            while (it.hasNext()){
                DegreeOfFeedom df=it.next();
                if (!df.isSmallStep(variables)){
                    a.updateIterator();
                    return;
                }
            }
            a.updateIterator();
        }

        smallStepCount++;

    }

    /**
     * Each molecule writes only its own slots of the shared array.
     */
    public double[] getVariables(){
        for (AlignmentMolecule a:am){
            variables=a.getVariables(variables);
        }
        return variables;
    }

    /**
     * This function goes throug the selected fragments to execute the get.
     */
    private double getVolOverlap() throws AlignmentException{
        double t=0;

        if (overlaps!=null){
            if (overlaps.length==1){
                t=overlaps[0].getWeightedOverlap();
            }else{
                for (VolumeOverlap overlap : overlaps){
                    t+=overlap.getWeightedOverlap();
                }
            }
        }
        return t;
    }

    /**
     * The constraint score uses the molecules' wish energies plus global constraint energies, not
     * functionValue(). The volume score is stored separately.
     */
    public void fillStatus(){
        double f=0;

        for (AlignmentMolecule am1:am){
            if (!am1.isRigid()){
                FlexibleMolecule f1=(FlexibleMolecule)am1;
                List<MolecularConstraint> w=f1.getWishes();
                if (w!=null){
                    for (MolecularConstraint internal : w) {
                        f += internal.getEnergy();
                    }
                }
                f1.fillWarningInfo();
            }
        }

        if (constr!=null){
            for (AlignmentConstraint ac:constr){
                f+=ac.getEnergy();
            }
        }
        statusOpt.setConstraintScore(f);

        try {
            statusOpt.setVolumeScore(getVolOverlap());
        }catch(AlignmentException a){
            throw new IllegalStateException(a);
        }
    }

    public boolean isCancelled(){
        if (centerDisplacement){
            return true;
        }else {
            // With a limit of 5, the search stops once the count reaches 6. When this branch or
            // the displacement check returns true, super.isCancelled is skipped, so the status
            // step count and the progress bar are not updated on that call.
            if (smallStepCountLimit>-1 && smallStepCount>smallStepCountLimit){
                return true;
            }else{
                return super.isCancelled();
            }
        }
    }

    public boolean isCenterDisplacement(){
        return centerDisplacement;
    }

    public void setCenterDisplacementLimit(double centerDisplacementLimit){
        this.centerDisplacementLimit=centerDisplacementLimit;
    }

    public ChangeCorrector getChangeCorrector() {
        return new ChangeCorrector() {
            public double[] correct(double[] steps) {
                for (AlignmentMolecule a : am) {
                    a.updateIterator();
                    Iterator<DegreeOfFeedom> it = a.getDfIterator();
                while (it.hasNext()){
                        DegreeOfFeedom df=it.next();
                        if (df instanceof Dihedral ||
                            df instanceof EulerRotate){
                            // Wraps torsion and Euler angle step components into [-π, π], so a
                            // 350° step becomes -10°.
                            steps[df.getPosition()]=angleDiff(steps[df.getPosition()]);
                        }
                    }
                }
                return steps;
            }
        };
    }

    public void setSmallStepCountLimit(int smallStepCountLimit) {
        this.smallStepCountLimit=smallStepCountLimit;
    }

    void checkMols()throws AlignmentException {
       for (AlignmentMolecule a:am){
           a.checkCoordinates();
           a.checkBondLength();
       }
    }

}
