package org.tornenex.genee.clustering.hierarchical.algorithm.metrics.molecule;

import beldetia.struc.Molecule;

import org.tornenex.genee.compound.MoleculeUtil;

/**
 * Distance taken from MoleculeUtil's extended connectivity fingerprint Tanimoto comparison.
 */
public class ExtendedConnectivityFingerprintDistanceFunction extends AbstractMoleculeDistanceFunction {

    public ExtendedConnectivityFingerprintDistanceFunction(String moleculeColumnName) {
        super(moleculeColumnName);
    }

    public String toString() {
        return "Extended connectivity fingerprint";
    }

    @Override
    protected float getDistance(Molecule m1, Molecule m2) {
        return MoleculeUtil.getExtendedConnectivityFingerprintDistanceTanimoto(m1, m2);
    }
}
