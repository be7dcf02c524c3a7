package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

/**
 * Compares a query molecule with target molecules in 3D one by one and keeps the aligned pair of
 * the last comparison.
 */
public interface PairwiseComparison {

    void addNodeColorWeight(int t1, int t2, double w);

    void removeAllMolecules();

    void setQuery(Molecule m) throws AlignmentException;

    void setQuery(AlignmentMolecule m) throws AlignmentException;

    /**
     * Compares the target with the query and returns the score of the comparison.
     */
    double similarity(Molecule m) throws AlignmentException;

    double similarity(AlignmentMolecule m) throws AlignmentException;

    void setCount(int count);

    Molecule getAlignedMoleculesAsFragments();

    double getShapeTanimoto() throws AlignmentException;

    void setProgressBar(AlignmentMoleculeFactory.ProgressBarInterface c);

    Molecule getAlignedTarget();

    Molecule getAlignedQuery();

    void setQueryRigidForced(boolean forced);

    void setTargetRigidForced(boolean forced);

    void setLicenseEnvironment(String env);
}
