/*
 * Adapts Alignment to PairwiseComparison by keeping the query at index 0 of the alignment's
 * molecule list and the target at index 1. setQuery builds or replaces slot 0 and makes the query
 * either rigid or flexible. similarity fills slot 1, runs align and returns the volume score, so
 * setQuery must come first. The rigidity flags are read only when a molecule is set, so they must
 * be changed before setQuery or similarity to have an effect.
 */
package beldetia.marvin.alignment;

import beldetia.common.util.MProgressMonitor;
import beldetia.struc.Molecule;

public class PairwiseAlignment implements PairwiseComparison {

    private Alignment al;
    /**
     * By default the query is held rigid and the target may flex.
     */
    private boolean queryRigid = true;
    private boolean targetRigid = false;

    public PairwiseAlignment(AlignmentProperties ap) {
        al = new Alignment(ap);
    }

    public PairwiseAlignment() {
        this(AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE);
    }

    @Override
    public void addNodeColorWeight(int t1, int t2, double w) {
        al.addNodeColorWeight(t1, t2, w);
    }

    @Override
    public void removeAllMolecules() {
        al.removeAllMolecules();
        // Constraints are cleared together with the molecules.
        al.removeAllConstraints();
    }

    @Override
    public void setQuery(Molecule m) throws AlignmentException {
        // The rigidity flag is inverted and passed as both boolean arguments of the factory.
        AlignmentMolecule am = al.factory.generate(0, m, !queryRigid, !queryRigid);
        setQuery(am);
    }

    @Override
    public void setQuery(AlignmentMolecule m) throws AlignmentException {
        System.err.println("queryRigid: " + queryRigid);
        // Replacing slot 0 instead of adding keeps any target already in slot 1 at its index.
        if(al.molecules.isEmpty()) {
            al.addMol(m);
        } else {
            al.molecules.set(0, m);
        }
        m.setMolID(0);
        // Translation and rotation are enabled only for a flexible molecule whose query has not
        // been forced rigid.
        boolean enableTranslateAndRotate = (m instanceof FlexibleMolecule) && !queryRigid;
        m.initVariables(enableTranslateAndRotate);
        // A forced-rigid flexible query is frozen with setRigidMol and gets no depth-first
        // iterator. Every other query gets one.
        if(m instanceof FlexibleMolecule && queryRigid) {
            FlexibleMolecule f = (FlexibleMolecule) m;
            f.setRigidMol();
        } else {
            m.createDFIterator();
        }
    }

    public void setMode(AlignmentAccuracyMode mode) {
        al.setMode(mode);
    }

    @Override
    public double similarity(Molecule m) throws AlignmentException {
        AlignmentMolecule am = al.factory.generate(1, m, true, !targetRigid);
        return similarity(am);
    }

    @Override
    public double similarity(AlignmentMolecule am) throws AlignmentException {
        am.setMolID(1);
        am.initVariables(true);
        am.createDFIterator();
        // After setQuery the list holds one molecule, so the first target is added. Later targets
        // replace slot 1. A list of 0 molecules (no query yet) or more than 2 raises the size
        // mismatch.
        if(al.molecules.size() == 1 || al.molecules.size() == 2) {
            if(al.molecules.size() == 1) {
                al.addMol(am);
            } else {
                al.molecules.set(1, am);
            }
            al.align();
            return al.getVolumeScore();
        }
        throw new AlignmentException("Size mismatch.");
    }

    @Override
    public void setCount(int count) {
        al.setConformerCount(count);
    }

    void setVis(Visualizer vis) {
        al.setVis(vis);
    }

    @Override
    public Molecule getAlignedMoleculesAsFragments() {
        return al.getAlignedMoleculesAsFragments();
    }

    @Override
    public double getShapeTanimoto() throws AlignmentException {
        return al.tanimoto();
    }

    @Override
    public void setProgressBar(AlignmentMoleculeFactory.ProgressBarInterface c) {

    }

    public void setProgressMonitor(MProgressMonitor mp) {
        al.setProgressMonitor(mp);
    }

    @Override
    public Molecule getAlignedTarget() {
        // Index 1 is the target slot and index 0 the query slot.
        return al.getMoleculeWithAlignedCoordinates(1);
    }

    @Override
    public Molecule getAlignedQuery() {
        return al.getMoleculeWithAlignedCoordinates(0);
    }

    @Override
    public void setQueryRigidForced(boolean forced) {
        queryRigid = forced;
    }

    @Override
    public void setTargetRigidForced(boolean targetRigid) {
        this.targetRigid = targetRigid;
    }

    public void setMinimumCommonSize(int mcs) {
        al.setMinimumCommonSize(mcs);
    }

    public void setFlexibleRingSize(int s) {
        al.setFlexibleRingSize(s);
    }

    @Override
    public void setLicenseEnvironment(String env) {
        al.setLicenseEnvironment(env);
    }
}
