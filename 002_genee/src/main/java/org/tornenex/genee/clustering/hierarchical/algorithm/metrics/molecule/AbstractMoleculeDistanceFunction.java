/*
 * Defines a distance between two table rows by reading a molecule from a named row-metadata column
 * of each row and passing the pair to a subclass's getDistance. evaluate does the lookup and the
 * null handling, while subclasses supply only the measure and a display name. getFunctions builds
 * a fixed set of these measures that all read the same column.
 */
package org.tornenex.genee.clustering.hierarchical.algorithm.metrics.molecule;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.DistanceFunction;
import org.tornenex.genee.matrix.Dataset;

public abstract class AbstractMoleculeDistanceFunction implements DistanceFunction {

    protected String moleculeColumnName;

    public AbstractMoleculeDistanceFunction(String moleculeColumnName) {
        this.moleculeColumnName = moleculeColumnName;
    }

    @Override
    public float evaluate(Dataset dataset, float[] rowWeight, int row1, int row2) {
        // The metadata value must be a Molecule or null; any other type fails here with a
        // ClassCastException.
        final Molecule molecule1 = (Molecule) dataset.getRowMetadata().getValue(row1, moleculeColumnName);
        final Molecule molecule2 = (Molecule) dataset.getRowMetadata().getValue(row2, moleculeColumnName);
        // A row without a molecule counts as distance 0 from every other row, including rows that
        // do have one.
        return molecule1 == null || molecule2 == null ? 0 : getDistance(molecule1, molecule2);
    }

    public String getMoleculeColumnName() {
        return moleculeColumnName;
    }

    public void setMoleculeColumnName(String moleculeColumnName) {
        this.moleculeColumnName = moleculeColumnName;
    }

    public abstract String toString();

    protected abstract float getDistance(Molecule m1, Molecule m2);

    public static List<AbstractMoleculeDistanceFunction> getFunctions(final String moleculeColumnName) {
        final List<AbstractMoleculeDistanceFunction> functions = new ArrayList<AbstractMoleculeDistanceFunction>();
        functions.add(new TanimotoDistanceFunction(moleculeColumnName));
        functions.add(new PharmacophoreFingerprintDistanceFunction(moleculeColumnName));
        functions.add(new ExtendedConnectivityFingerprintDistanceFunction(moleculeColumnName));
        return functions;
    }
}
