package org.tornenex.genee.filter;

import java.awt.Component;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.tornenex.genee.compound.MoleculeUtil;
import org.tornenex.genee.gui.FormBuilder;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.matrix.Vector;

import beldetia.struc.Molecule;

/**
 * Filter user interface for compound structures: keeps the items whose molecule is at least as
 * similar (Tanimoto similarity of the chemical fingerprints) to a chosen compound as the minimum
 * similarity. The compounds are chosen by name; names and molecules are read at the same index.
 */
public class TanimotoFilterComponent implements FilterUI {

    private final Vector compoundNameProvider;

    private final Vector moleculeProvider;

    private final JComboBox compoundComboBox;

    private final JSpinner similaritySpinner = new JSpinner(new SpinnerNumberModel(0.8, 0.0, 1.0, 0.05));

    private final FormBuilder formBuilder = new FormBuilder();

    private Object compound;

    private double minSimilarity = 0.8;

    public TanimotoFilterComponent(Vector compoundNameProvider, Vector moleculeProvider) {
        this.compoundNameProvider = compoundNameProvider;
        this.moleculeProvider = moleculeProvider;
        Set<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0, size = compoundNameProvider.size(); i < size; i++) {
            Object name = compoundNameProvider.getValue(i);
            if (name != null && moleculeProvider.getValue(i) != null) {
                names.add(name.toString());
            }
        }
        compoundComboBox = UIUtil.createComboBox(names.toArray());
        compound = compoundComboBox.getSelectedItem();
        formBuilder.nextRow();
        formBuilder.addLabel("Compound:");
        formBuilder.add(compoundComboBox);
        formBuilder.nextRow();
        formBuilder.addLabel("Minimum similarity:");
        formBuilder.add(similaritySpinner);
    }

    /**
     * The molecule of the first item with the chosen name.
     */
    private Molecule getQuery() {
        for (int i = 0, size = compoundNameProvider.size(); i < size; i++) {
            Object name = compoundNameProvider.getValue(i);
            if (name != null && name.toString().equals(compound)) {
                Molecule m = (Molecule) moleculeProvider.getValue(i);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    public IndexedFilter apply() {
        compound = compoundComboBox.getSelectedItem();
        minSimilarity = ((Number) similaritySpinner.getValue()).doubleValue();
        final Molecule query = getQuery();
        final double threshold = minSimilarity;
        return new IndexedFilter() {
            private Vector vector;

            public boolean accept(int index) {
                Object m = vector.getValue(index);
                // MoleculeUtil gives the Tanimoto dissimilarity
                return query != null && m instanceof Molecule
                        && 1 - MoleculeUtil.getTanimoto(query, (Molecule) m) >= threshold;
            }

            public void setVector(Vector filterValueProvider) {
                this.vector = filterValueProvider;
            }
        };
    }

    public void cancel() {
        compoundComboBox.setSelectedItem(compound);
        similaritySpinner.setValue(minSimilarity);
    }

    public String getFilterName() {
        return "Compound Structure";
    }

    public Component getUserInterfaceComponent() {
        return formBuilder.getPanel();
    }
}
