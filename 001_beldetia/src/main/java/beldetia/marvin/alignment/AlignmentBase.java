/*
 * Keeps the molecules to align, the constraints between molecules and the distance constraints
 * inside a molecule, and drives one gradient optimization over them. Builder settings are
 * forwarded to the molecule factory, molecules are generated and appended, constraints are added,
 * and intra-molecular point IDs are mapped to atoms and attached to flexible molecules before
 * optimizing. The lists are shared state read by the RMSD, reset and removal methods. `function`
 * must be assigned before calling setAllRigid, optimization or getStatusOpt, and
 * removeAllMolecules sets it back to null. Licensing is checked under the "3D Alignment" feature
 * with the stored environment string.
 */
package beldetia.marvin.alignment;

import beldetia.common.util.MProgressMonitor;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Top level class containing all functions for alignment.
 */
class AlignmentBase implements Licensable{
    /**
     * All builder settings below are forwarded to this factory. Molecules already in the list are
     * not rebuilt when a setter is called.
     */
    AlignmentMoleculeFactory factory;
    
    /* molekulakat alignalo constraintok */
    List<AlignmentConstraint> alignmentC;

    /**
     * In this class the list index serves as the molecule ID. addMolecule passes the current size
     * to the factory, and the constraint and mapping methods look molecules up with get(index).
     */
    List<AlignmentMolecule> molecules;    
    
    /*mol-on belul levo constraint, ugyanis nem kell oda gep -- direkt add a molhoz. */
    List<IntraMolDistanceConstraint> internalC;
    Visualizer vis;
    Function function;
    int stepLimit = -1;
    int timeLimit = -1;
    MProgressMonitor progressMonitor = null;
    /**
     * Passed to the optimizer as its gradient RMS limit in optimization().
     */
    double convergenceLimit = 1f;
    private String licenseEnvironment;

    /**
     * Starts with empty lists and an empty license environment. `function` stays null until it is
     * assigned.
     */
    AlignmentBase() {
        licenseEnvironment = "";
        alignmentC = new ArrayList<AlignmentConstraint>();
        internalC = new ArrayList<IntraMolDistanceConstraint>();
        molecules = new ArrayList<AlignmentMolecule>();
        factory = new AlignmentMoleculeFactory();
    }

    /**
     * Copies six settings from the preset. The preset's orientation type is not passed on here.
     */
    public void setProperty(AlignmentProperties props){
        factory.setColor(props.getColor());
        factory.setGenerateDistanceRanges(props.isDistancerangeSet());
        factory.setNodeType(props.getType());
        factory.setProximityPotType(props.getProxy());
        factory.setShape(props.getShape());
        factory.setNotSpecCase(props.getNotSpec());
    }

    public AlignmentProperties.NodeType getNodeType(){
        return factory.getNodeType();
    }

    public NodeColor getNodeColor(){
        return factory.getColor();
    }

    public void setAromatize(boolean aromatize) {
        factory.setAromatize(aromatize);
    }

    public void setDehidrogenize(boolean hy) {
        factory.setDehidrogenize(hy);
    }

    public void setFlexibleRingSize(int s){
        factory.setFlexibleRingSize(s);
    }

    public void setFlexibleRingRotatableBondCount(int b){
        factory.setFlexibleRingRotatableBondCount(b);
    }

    void addMol(AlignmentMolecule alm) {
        molecules.add(alm);
    }

    /**
     * The new molecule gets ID molecules.size(), so it matches its list index as long as molecules
     * are only appended. addMol appends a prebuilt molecule without assigning an ID.
     */
    void addMolecule(Molecule m, boolean flexible, boolean enableTranslateAndRotate) throws AlignmentException {
        molecules.add(factory.generate(molecules.size(), m, enableTranslateAndRotate, flexible));
    }

    public Collection<AlignmentMolecule> getMolecules(){
        return molecules;
    }
    
    /**
     * Needs `function` to be set. For each non-rigid molecule, rigid=true freezes all bonds and
     * turns proximity off, and rigid=false does the reverse. Non-rigid molecules are cast to
     * FlexibleMolecule.
     */
    void setAllRigid(boolean rigid) {
        if (function == null) {
            throw new IllegalStateException("Function cannot be null here!!");
        }
        for (AlignmentMolecule a : molecules) {
            if (!a.isRigid()) {
                FlexibleMolecule f = (FlexibleMolecule) a;
                f.freezeAllBonds(rigid);
                f.setProximity(!rigid);
            }
        }
    }

    /**
     * Rejects identical endpoints and any pair that is already stored in either order. For
     * example, adding (5,3) after (3,5) throws. BOWL passes half the weight and takes its
     * arguments in a different order than QUADRATIC.
     */
    void addIntraMolDistanceConstraint(int p1, int p2, double weight, double distance, double tolerance,PotentialType potType) throws AlignmentException {
        if (p1 == p2) {
            throw new AlignmentException("The two endpoint IDs are equal.");
        }
        for (IntraMolDistanceConstraint intr : internalC) {
            if (intr.getP1ID() == p1 && intr.getP2ID() == p2 || intr.getP1ID() == p2 && intr.getP2ID() == p1) {
                throw new AlignmentException("Internal distance with this pointID was found. " + p1 + " " + p2);
            }
        }
        PotentialFunction pot = null;
        if (potType == PotentialType.QUADRATIC) {
            pot = new QuadraticPotential(distance, weight,tolerance);
        }
        if (potType == PotentialType.BOWL) {
            pot = new InternalBowlPotential(weight / 2, tolerance, distance);
        }
        IntraMolDistanceConstraint c = new IntraMolDistanceConstraint(p1, p2, pot);
        internalC.add(c);
    }

    /**
     * Gives back all molecules as fragments. Coordinates are the aligned ones.
     */
    Molecule getAlignedMoleculesAsFragments() {
        // Molecule 0 is cloned first so that fusing does not alter its own aligned molecule. The
        // rest are fused into that clone. An empty list makes get(0) throw.
        Molecule ret = getMoleculeWithAlignedCoordinates(0).cloneMolecule();
        for (int i = 1; i < molecules.size(); i++) {
            ret.fuse(getMoleculeWithAlignedCoordinates(i));            
        }
        return ret;
    }

    Molecule getMoleculeWithAlignedCoordinates(int molID) {
        return molecules.get(molID).getAlignedMolecule();
    }

    /**
     * Gives the crd of the Node-s (nodes) of the molecules.
     */
    static double[][] getCrd(boolean extraGauss, ArrayList<AlignmentMolecule> molecules) {
        // The first pass sizes the array and the second fills it. With extraGauss every node is
        // included, otherwise only the first getAtomCount() nodes. For example, molecules with 5
        // atoms/7 nodes and 3 atoms/4 nodes give 11 rows, or 8 rows without extraGauss. Rows are
        // whatever getCrd() returns, stored without a copy here.
        int nodeCount = 0;
        for (AlignmentMolecule a : molecules) {
            if (extraGauss) {
                nodeCount += a.nodes.size();
            } else {
                nodeCount += a.getAtomCount();
            }
        }
        double ret[][] = new double[nodeCount][];
        nodeCount = 0;
        for (AlignmentMolecule a : molecules) {
            int l = a.getAtomCount();
            if (extraGauss) {
                l = a.nodes.size();
            }
            for (int i = 0; i < l; i++) {
                ret[nodeCount++] = a.nodes.get(i).getCrd();
            }
        }
        return ret;
    }

    /**
     * Map the pointID to internal atom.
     */
    void mapIntraDist(int molID, int atomSeq, int pointID) throws AlignmentException {
        // molID must be below the list size; atomSeq is accepted from 0 to below getNodeCount().
        if (molecules.size() <= molID) {
            throw new AlignmentException("First define molecule, than add map.");
        }
        AlignmentMolecule molRot = molecules.get(molID);
        if (atomSeq < 0 || atomSeq >= molRot.getNodeCount()) {
            throw new AlignmentException("Atom sequence number is not valid for this molecule.");
        }
        // Every constraint is offered the atom. The call succeeds if at least one accepts the
        // pointID, and several constraints may accept the same one.
        boolean found = false;
        for (IntraMolDistanceConstraint e : internalC) {
            if (e.tryToMap(molRot.getAtom(atomSeq), pointID)) {
                found = true;
            }
        }
        if (!found) {
            throw new AlignmentException("This pointID was not found ");
        }
    }

    /**
     * Clears molecules, alignment constraints and the point mappings but keeps the intra-molecular
     * constraints themselves. `function` becomes null and must be assigned again before
     * optimizing.
     */
    void removeAllMolecules() {
        molecules.clear();
        alignmentC.clear();
        resetIntraDistMap();
        function = null;
    }

        /**
     * Remove this user's constraint only. This is a safe method.
     * If it is not found nothing happens.
     */
    boolean removeThisConstraintOnly(Constraint c) {
        // Matches by equals against the list for the constraint's type. A second match within the
        // same call throws. Returns true only if something was removed.
        boolean wasRemoved = false;
        if (c instanceof AlignmentConstraint) {
            for (int i = 0; i < alignmentC.size(); i++) {
                AlignmentConstraint e = alignmentC.get(i);
                if (e.equals(c)) {
                    if (wasRemoved) {
                        System.err.println(e);
                        System.err.println(c);
                        throw new IllegalStateException("bug");
                    }
                    alignmentC.remove(i);
                    // Stepping back keeps the loop on the element that shifted into the removed
                    // slot.
                    i--;
                    wasRemoved = true;
                }
            }
        }
        if (c instanceof MolecularConstraint) {
            for (int i = 0; i < internalC.size(); i++) {
                MolecularConstraint e = internalC.get(i);
                if (e.equals(c)) {
                    if (wasRemoved) {
                        throw new IllegalStateException("bug");
                    }
                    internalC.remove(i);
                    i--;
                    wasRemoved = true;
                }
            }
        }
        return wasRemoved;
    }

    /**
     * Unlike the index-based methods, this searches by getMolID(). It returns null when no
     * molecule has that ID.
     */
    double[][] getCrd(int molID) {
        for (AlignmentMolecule m : molecules) {
            if (m.getMolID() == molID) {
                return m.getMolCrd();
            }
        }
        return null;
    }

    /**
     * Weighted root mean square: sqrt(sum(w*d²)/sum(w)). For example, weights 1 and 3 with squared
     * distances 4 and 0 give sqrt(4/4)=1. With no constraints the division is 0/0 and gives NaN.
     */
    double calcRMSD() {
        double m = 0;
        double w = 0;
        for (AlignmentConstraint e : alignmentC) {                
            m += e.getDistSQ() * e.getWeight(); 
            w += e.getWeight();                
        }
        for (IntraMolDistanceConstraint d : internalC) {
            double w2 = d.pot.getWeight();
            m += d.getMSDComponent() * w2;
            w += w2;
        }        
        m = Math.sqrt(m / w);
        return m;
    }

    void calcMatch() {
        int mcount = 0;
        int tot = 0;
        for (AlignmentConstraint ex : alignmentC) {
            if (ex instanceof Matchable) {
                Matchable m = (Matchable) ex;
                tot++;
                if (!m.isMatch()) {
                    mcount++;
                }
            }
        }
    }   

    /**    
     * Adds constraint referenced by molecules.
     */    
    void addAlignmentConstraint(int mol0, int atom0, int mol1, int atom1, double weight, double tolerance, PotentialType p, int status) throws AlignmentException {
        // Molecule IDs are list indexes here and atom indexes run from 0 to below getNodeCount().
        // The AlignmentConstraint constructor also rejects nodes that are not real atoms.
        if (mol0 == mol1) {
            // Checks run in order: same molecule, then both IDs in range, then both atom indexes
            // against getNodeCount().
            throw new AlignmentException("MolIDs cannot be the same.");
        }
        if (molecules.size() <= mol0) {
            throw new AlignmentException("No molecule is added. MolID: " + mol0);
        }
        if (molecules.size() <= mol1) {
            throw new AlignmentException("No molecule is added. MolID: " + mol1);
        }
        if (atom0 < 0 || atom0 >= molecules.get(mol0).getNodeCount()) {
            throw new AlignmentException("Atom sequence number is not valid for this molecule.");
        }


        if (atom1 < 0 || atom1 >= molecules.get(mol1).getNodeCount()) {
            throw new AlignmentException("Atom sequence number is not valid for this molecule.");
        }
        // Nodes are taken by list index. The constructor also rejects nodes from the same molecule
        // or nodes that are not real atoms and not multi-center Gaussians.
        Node ai0 = molecules.get(mol0).getAtom(atom0);
        Node ai1 = molecules.get(mol1).getAtom(atom1);
        AlignmentConstraint a = new AlignmentConstraint(ai0, ai1, weight, tolerance, p);
        // Replaces the default status ENABLED set on construction.
        a.setStatus(status);
        alignmentC.add(a);
    }

    void addAlignmentConstraint(AlignmentConstraint ext){
        alignmentC.add(ext);
    }

    /**
     * Every intra constraint must be mapped first, via mapIntraDist, or this throws. Its
     * getMolID() is used as a list index, and constraints on rigid molecules are not attached.
     */
    void addInternalCToMols() throws AlignmentException {
        for (MolecularConstraint e : internalC) {
            if (!e.isAssigned()) {
                throw new AlignmentException("MolecularConstraint was not mapped ");
            }
            AlignmentMolecule am = molecules.get(e.getMolID());
            if (!am.isRigid()) {  // TODO azon molnak kell adni ahol a one is levo alignment molecule?
                FlexibleMolecule fm = (FlexibleMolecule) am;
                fm.addIntraMolConstr(e);
            }
        }
    }

    /**
     * Checks the "3D Alignment" feature under the environment string set by setLicenseEnvironment,
     * empty by default.
     */
    final void checkLicense()
        throws LicenseException {
        LicenseHandler.getInstance().checkLicense("3D Alignment", licenseEnvironment);
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("3D Alignment", licenseEnvironment);
    }

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    boolean debug = false;

    /**
     * If the monitor is already canceled, returns without resetting or filling status. The
     * visualizer is initialized with the current molecules and alignment constraints. The
     * optimizer runs only when there are variables. fillStatus runs in both cases.
     */
    void optimization() throws AlignmentException{
        if(progressMonitor!=null && progressMonitor.isCanceled()){
            return;
        }
        function.reset();
        if(vis!=null){
            function.setVis(vis);
            vis.init(molecules, alignmentC);
        }
        if(function.variables.length > 0) {
            GradientOptimization gr = new GradientOptimization(function);
            gr.setGradientRMSLimit(convergenceLimit);
            // Caps each component of a single step at π/2.
            gr.setMaxStepComponent(Math.PI / 2.0f);
            function.setGr(gr);
            gr.setChangeCorrector(function.getChangeCorrector());
            try {
                gr.run();
                if(!function.isCancelled()){
                    // Non-convergence marks the status as not converged. It throws only when
                    // Alignment.DEBUG is set and otherwise just prints to stderr. It is skipped
                    // when the function reports cancellation.
                    if(!gr.isOptimizationConverged()){
                        function.getStatusOpt().setConverged(false);
                        if(Alignment.DEBUG){
                            throw new AlignmentException("Optimization was not converged.");
                        }
                        System.err.println("NOT CONVERGED!");
                    }
                }
            } catch (GradientOptimization.GradientOptimizationException ex) {
                // The checked optimizer exception is rethrown unchecked, so callers see
                // IllegalStateException rather than AlignmentException.
                throw new IllegalStateException(ex);
            }
        }
        function.fillStatus();
    }
    

    /**
     * Clears each constraint's point mapping and detaches all intra constraints from flexible
     * molecules, so addInternalCToMols needs new mappings afterward.
     */
    void resetIntraDistMap() {
        for (IntraMolDistanceConstraint r : internalC) {
            r.reset();
        }
        for (AlignmentMolecule am : molecules) {
            if (!am.isRigid()) { 
                FlexibleMolecule fm = (FlexibleMolecule)am;
                fm.removeAllIntraMolConstr();
            }
        }
    }
   
    void resetCoordinates() {
        for (AlignmentMolecule am : molecules) {
            am.resetToOriginalCoordinates();
        }
    }    

    /**
     * Removes every constraint but keeps the molecules. Flexible molecules also drop their
     * attached intra constraints so none linger.
     */
    void removeAllConstraints() {
        internalC.clear();
        alignmentC.clear();
        for (AlignmentMolecule am : molecules) {
            if (!am.isRigid()) {
                FlexibleMolecule fm = (FlexibleMolecule)am;
                fm.removeAllIntraMolConstr();
            }
        }
    }

    void setVis(Visualizer vis) {
        this.vis = vis;
    }

    /**
     * Reads status from `function`, so it must not be null here.
     */
    Status getStatusOpt() {
        return function.getStatusOpt();
    }

    AlignmentMolecule getAlignmentMolecule(int seq) {
        return molecules.get(seq);
    }

    public int getStepLimit() {
        return stepLimit;
    }

    public void setStepLimit(int stepLimit) {
        this.stepLimit = stepLimit;
    }

    public int getTimeLimit() {
        return timeLimit;
    }

    public void setNodeType(AlignmentProperties.NodeType t){
        factory.setNodeType(t);
    }

    public void setTimeLimit(int timeLimit) {        
        this.timeLimit = timeLimit;
    }

    /**
     * Only flexible molecules are randomized. The visualizer, if set, is then shown the new
     * geometry.
     */
    void randomizeDihedrals() {
        for (AlignmentMolecule r : molecules) {
            if (!r.isRigid()) {
                FlexibleMolecule f = (FlexibleMolecule) r;
                f.randomizeDihedrals();
            }
        }
        if (vis != null) {
            vis.showSteps();
        }
    }

    StatusMol getStatusMol(int molSeq) {
        return molecules.get(molSeq).getStatus();
    }

    public void setProgressMonitor(MProgressMonitor progressMonitor) {
        this.progressMonitor = progressMonitor;
    }

    /**
     * Sets the monitor's progress to its maximum. Does nothing without a monitor.
     */
    void setProgressMonitorFinalState(){
        if(progressMonitor!=null){
            progressMonitor.setProgressValue(progressMonitor.getMaximum());
        }
    }

    void setConvergenceLimit(double convergenceLimit) {
        this.convergenceLimit = convergenceLimit;
    }

    public void setProximity(AlignmentProperties.ProximityPotentialType pot){
        factory.setProximityPotType(pot);
    }


}
