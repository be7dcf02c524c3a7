package org.tornenex.genee.gui.parameters;

import java.util.Set;

/**
 * A comparison of two classes of columns, given by their indices, under a name.
 */
public class TwoClassComparison {

    private String comparisonName;

    private final Set<Integer> classOneIndices;

    private final Set<Integer> classTwoIndices;

    public TwoClassComparison(String comparisonName, Set<Integer> classOneIndices, Set<Integer> classTwoIndices) {
        this.comparisonName = comparisonName;
        this.classOneIndices = classOneIndices;
        this.classTwoIndices = classTwoIndices;
    }

    public String getComparisonName() {
        return comparisonName;
    }

    public void setComparisonName(String comparisonName) {
        this.comparisonName = comparisonName;
    }

    public Set<Integer> getClassOneIndices() {
        return classOneIndices;
    }

    public Set<Integer> getClassTwoIndices() {
        return classTwoIndices;
    }

    @Override
    public String toString() {
        return comparisonName;
    }
}
