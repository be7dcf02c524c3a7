/*
 * Row distance that hands each molecule pair to MoleculeUtil.getBCUTDistance; the base class reads
 * the molecules from the configured column and handles missing ones.
 */
package org.tornenex.genee.clustering.hierarchical.algorithm.metrics.molecule;

import beldetia.struc.Molecule;

import org.tornenex.genee.compound.MoleculeUtil;

public class BCUTDistance extends AbstractMoleculeDistanceFunction {

    public BCUTDistance(String moleculeColumnName) {
        super(moleculeColumnName);
    }

    public String toString() {
        return "BCUT";
    }

    @Override
    protected float getDistance(Molecule m1, Molecule m2) {
        return MoleculeUtil.getBCUTDistance(m1, m2);
    }
}
