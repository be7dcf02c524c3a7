package org.tornenex.genee.clustering.hierarchical.algorithm.metrics.molecule;

import beldetia.struc.Molecule;

import org.tornenex.genee.compound.MoleculeUtil;

/**
 * Distance taken from MoleculeUtil's chemical fingerprint Tanimoto comparison.
 */
public class TanimotoDistanceFunction extends AbstractMoleculeDistanceFunction {

    public TanimotoDistanceFunction(String moleculeColumnName) {
        super(moleculeColumnName);
    }

    public String toString() {
        return "Tanimoto";
    }

    @Override
    protected float getDistance(Molecule m1, Molecule m2) {
        return MoleculeUtil.getTanimoto(m1, m2);
    }
}
