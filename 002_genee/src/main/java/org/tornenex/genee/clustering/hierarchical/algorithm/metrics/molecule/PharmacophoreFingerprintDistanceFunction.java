package org.tornenex.genee.clustering.hierarchical.algorithm.metrics.molecule;

import beldetia.struc.Molecule;

import org.tornenex.genee.compound.MoleculeUtil;

/**
 * Distance taken from MoleculeUtil's pharmacophore fingerprint Tanimoto comparison.
 */
public class PharmacophoreFingerprintDistanceFunction extends AbstractMoleculeDistanceFunction {

    public PharmacophoreFingerprintDistanceFunction(String moleculeColumnName) {
        super(moleculeColumnName);
    }

    public String toString() {
        return "Pharmacophore fingerprint";
    }

    @Override
    protected float getDistance(Molecule m1, Molecule m2) {
        return MoleculeUtil.getPharmacophoreFingerprintTanimoto(m1, m2);
    }
}
