/*
 * Compares a query and a target through Similarity3D. The molecules are built by one factory that
 * the constructor sets up with extended atom type colours, hydrogen removal, aromatization,
 * distance ranges, fast Gaussian volume nodes and ring centres. setQuery wraps the query in a new
 * Similarity3D, and similarity scores each target against it. Until setQuery runs, and after
 * removeAllMolecules, the field is null. In that state similarity throws AlignmentException, and
 * the other delegating methods also need a query set first.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

/**
 * Not Thread safe.
 */
public class PairwiseSimilarity3D implements PairwiseComparison {
    private Similarity3D similarity3D;
    private AlignmentMoleculeFactory amf;
    private boolean queryRigid = true;
    private boolean targetRigid = false;

    public PairwiseSimilarity3D() {
        amf = new AlignmentMoleculeFactory();
        amf.setColor(AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES);
        amf.setDehidrogenize(true);
        amf.setAromatize(true);
        amf.setGenerateDistanceRanges(true);
        amf.setNodeType(AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_FAST);
        amf.setShape(AlignmentProperties.ShapeDescriptorPoints.
                MAX_DISTANCE_WITH_CENTER);
        amf.setCreateRingCenters(true);
    }

    @Override
    public void removeAllMolecules() {
        // Dropping the Similarity3D discards the query, so setQuery must be called again before
        // scoring.
        similarity3D = null;
    }

    @Override
    public void setQuery(Molecule m) throws AlignmentException {
        // The query is generated as molecule 0 with false as its third flag. Its flexibility comes
        // from the inverted queryRigid setting.
        AlignmentMolecule q = amf.generate(0, m, false, !queryRigid);
        setQuery(q);
    }

    @Override
    public void setQuery(AlignmentMolecule query) throws AlignmentException {
        // Each call builds a fresh instance, so setCount or setLicenseEnvironment applied to the
        // previous one is not carried over by this class.
        similarity3D = new Similarity3D(query);
    }

    @Override
    public void setProgressBar(AlignmentMoleculeFactory.ProgressBarInterface bar) {
        amf.setProgressBar(bar);
    }

    @Override
    public double similarity(Molecule target) throws AlignmentException {
        // The target is generated as molecule 1 with true as its third flag. Its flexibility comes
        // from the inverted targetRigid setting.
        AlignmentMolecule tam = amf.generate(1, target, true, !targetRigid);
        return similarity(tam);
    }

    @Override
    public double similarity(AlignmentMolecule target) throws
            AlignmentException {
        if(similarity3D == null) {
            throw new AlignmentException("Add the query first");
        }
        return similarity3D.similarity(target);
    }

    @Override
    public Molecule getAlignedMoleculesAsFragments() {
        Molecule ret = null;
        try {
            ret = similarity3D.getAlignedMoleculesAsFragments();
            return ret;
        } catch(AlignmentException e) {
            // The checked AlignmentException is rethrown unchecked, so this method needs no throws
            // clause.
            throw new UnsupportedOperationException(e);
        }
    }

    @Override
    public Molecule getAlignedTarget() {
        return similarity3D.getAlignedTarget();
    }

    @Override
    public Molecule getAlignedQuery() {
        return similarity3D.getAlignedQuery();
    }

    @Override
    public void setQueryRigidForced(boolean forced) {
        queryRigid = forced;
    }

    @Override
    public void setTargetRigidForced(boolean targetRigid) {
        this.targetRigid = targetRigid;
    }

    @Override
    public void addNodeColorWeight(int t1, int t2, double w) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public double getShapeTanimoto() throws AlignmentException {
        return similarity3D.getBestTanimoto();
    }

    @Override
    public void setLicenseEnvironment(String env) {
        similarity3D.setLicenseEnvironment(env);
    }

    @Override
    public void setCount(int count) {
        // The count is passed on as the limit on the size of the pair result array.
        similarity3D.setPairResultArraySizeLimit(count);
    }


}
