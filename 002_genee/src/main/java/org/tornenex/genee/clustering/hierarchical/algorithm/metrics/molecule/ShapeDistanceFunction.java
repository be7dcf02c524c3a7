/*
 * Row distance that hands each molecule pair to MoleculeUtil.getShapeDistance and labels itself as
 * a 3D structural distance; the base class reads the molecules and handles missing ones.
 */
package org.tornenex.genee.clustering.hierarchical.algorithm.metrics.molecule;

import beldetia.struc.Molecule;

import org.tornenex.genee.compound.MoleculeUtil;

public class ShapeDistanceFunction extends AbstractMoleculeDistanceFunction {

    public ShapeDistanceFunction(String moleculeColumnName) {
        super(moleculeColumnName);
    }

    public String toString() {
        return "3D structural distance";
    }

    @Override
    protected float getDistance(Molecule m1, Molecule m2) {
        return MoleculeUtil.getShapeDistance(m1, m2);
    }
}
