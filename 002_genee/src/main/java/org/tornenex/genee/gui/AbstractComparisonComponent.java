/*
 * Builds two-class comparisons for column groups of a project's dataset, optionally split into one
 * comparison per combination of values of chosen metadata fields. The constructor lays out the
 * "split by" form, and init must run before getTwoClassComparisons: it stores the project, fills
 * the split-field combo with column metadata names and hands off to the subclass through
 * setProject. getTwoClassComparisons asks the subclass for the chosen fields and for the selected
 * combinations of each class. It merges each class into one column set with createCombinations,
 * intersects both sides with the columns of each split tuple, and names and emits every non-empty
 * pair.
 */
package org.tornenex.genee.gui;

import com.google.common.collect.Sets;
import com.jidesoft.combobox.CheckBoxListComboBox;
import com.jidesoft.swing.CheckBoxList;
import com.jidesoft.swing.StyledLabel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

import org.tornenex.genee.gui.parameters.TwoClassComparison;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;

abstract class AbstractComparisonComponent {

    /**
     * When true, createCombinations keeps only columns common to every selected class A
     * combination instead of their union; classBIntersection does the same for class B.
     */
    protected boolean classAIntersection = false;
    protected boolean classBIntersection = false;

    /**
     * Stays true until the first init call completes.
     */
    protected boolean firstTime = true;

    protected FormBuilder groupByFormBuilder;

    protected CheckBoxListComboBox groupComparisonsByCheckBoxList;

    /**
     * Picks the dataset in getDataset: the original one when true, else the sorted and filtered
     * one.
     */
    protected boolean inModelSpace;

    protected Project project;

    AbstractComparisonComponent(boolean inModelSpace) {

        this.inModelSpace = inModelSpace;

        groupByFormBuilder = new FormBuilder();
        groupByFormBuilder.nextRow();
        groupByFormBuilder.addLabel("Split comparisons by:");

        groupComparisonsByCheckBoxList = new CheckBoxListComboBox();
        groupComparisonsByCheckBoxList.setBackground(UIManager.getColor("ComboBox.background"));
        groupComparisonsByCheckBoxList.setEditable(false);
        groupComparisonsByCheckBoxList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Starts with no split field selected, so by default getTwoClassComparisons makes unsplit
        // comparisons.
        groupComparisonsByCheckBoxList.setSelectedIndex(-1);
        groupByFormBuilder.add(groupComparisonsByCheckBoxList);

        StyledLabel descriptionLabel = new StyledLabel(" Create a separate comparison for each unique value " +
                "(e.g. split by cell annotation and auto-create separate comparisons for MCF7 and PC3");
        descriptionLabel.setLineWrap(true);
        descriptionLabel.setFont(
                descriptionLabel.getFont().deriveFont(descriptionLabel.getFont().getSize2D() - 2f));

        groupByFormBuilder.nextRowNoSpace();
        groupByFormBuilder.add(descriptionLabel);
    }

    public abstract JComponent getJComponent();

    public abstract List<String> getSelectedFields();

    /**
     * Casting each selected entry to String holds because init fills the combo model only with
     * metadata vector names.
     */
    public List<String> getSplitOnFields() {
        Object[] selection = groupComparisonsByCheckBoxList.getSelectedObjects();
        List<String> list = new ArrayList<String>();
        for (Object obj : selection) {
            list.add((String)obj);
        }
        return list;
    }

    public TwoClassComparison[] getTwoClassComparisons() {

        Dataset dataset = getDataset();
        MetadataModel metadata = dataset.getColumnMetadata();
        List<String> selectedMetadataNames = getSelectedFields();
        // Index 0 holds class A's selected combinations and index 1 holds class B's; each side is
        // collapsed below into a single combination.
        List<Combination>[] selection = getSelectedCombinations();

        List<Combination> classOneCombinations;
        List<Combination> classTwoCombinations;

        classOneCombinations = createCombinations(dataset, selection[0], selectedMetadataNames, classAIntersection, true);
        classTwoCombinations = createCombinations(dataset, selection[1], selectedMetadataNames, classBIntersection, false);

        // Comparisons are split on the cartesian product of the values of the split fields. When no split field
        // is selected, the product holds a single null entry and one unsplit comparison is made per class pair.

        int[] matchMetadataColumnIndices = null;
        List<String> matchOnField = getSplitOnFields();
        Set<List<Object>> product = null;
        if (matchOnField != null && matchOnField.size() > 0) {
            List<Set<Object>> matchValues = new ArrayList<Set<Object>>();
            matchMetadataColumnIndices = new int[matchOnField.size()];
            for (int i = 0; i < matchOnField.size(); i++) {
                // Maps each split field name to its column metadata position, in selection order,
                // so tuple entry i lines up with matchMetadataColumnIndices[i].
                matchMetadataColumnIndices[i] = metadata.getColumnIndex(matchOnField.get(i));
            }
            for (int matchMetadataIndex : matchMetadataColumnIndices) {
                matchValues.add(VectorUtil.getValues(metadata.get(matchMetadataIndex)));
            }
            // One tuple per mix of distinct values; e.g. fields cell {MCF7, PC3} and time {6h,
            // 24h} give four tuples such as [MCF7, 6h], each listing one value per field in field
            // order.
            product = Sets.cartesianProduct(matchValues);
        } else {
            // A set with one null entry lets the loop below run once with matchValues null, which
            // skips every split-specific step.
            product = new HashSet<List<Object>>();
            product.add(null);
        }

        List<TwoClassComparison> comparisons = new ArrayList<TwoClassComparison>();

        for (List<Object> matchValues : product) {
            // Collects, in item order, the columns whose value equals the tuple entry in every
            // split field.
            Set<Integer> columnsWithSameValuesForMatchOn = new LinkedHashSet<Integer>();
            if (matchValues != null) {
                int nitems = metadata.getItemCount();
                for (int itemIndex = 0; itemIndex < nitems; itemIndex++) {
                    boolean isMatch = true;
                    // The isMatch condition stops checking further fields at the first mismatch.
                    for (int i = 0; i < matchMetadataColumnIndices.length && isMatch; i++) {
                        int metadataIndex = matchMetadataColumnIndices[i];
                        Object matchValue = matchValues.get(i);
                        if (!matchValue.equals(metadata.getValue(itemIndex, metadataIndex))) {
                            isMatch = false;
                        }
                    }
                    if (isMatch) {
                        columnsWithSameValuesForMatchOn.add(itemIndex);
                    }
                }
            }
            for (int i = 0; i < classOneCombinations.size(); i++) {
                Combination c1 = classOneCombinations.get(i);
                Set<Integer> classOneColumnIndices = c1.getIndices();
                if (matchValues != null) {
                    // Restricts class A to the columns of this split; Sets.intersection returns a
                    // live view rather than a copied set.
                    classOneColumnIndices = Sets.intersection(columnsWithSameValuesForMatchOn, classOneColumnIndices);
                }
                // A class A combination with no columns in this split yields no comparison, so the
                // class B loop is skipped.
                if (classOneColumnIndices.size() != 0) {
                    for (int j = 0; j < classTwoCombinations.size(); j++) {
                        Combination c2 = classTwoCombinations.get(j);
                        Set<Integer> classTwoColumnIndices = c2.getIndices();
                        if (matchValues != null) {
                            classTwoColumnIndices = Sets.intersection(columnsWithSameValuesForMatchOn, classTwoColumnIndices);
                        }
                        if (classTwoColumnIndices.size() != 0) {
                            // The name is class A values, "vs.", class B values, then the split
                            // tuple in parentheses; e.g. "a", "b" and tuple [MCF7, 24h] give "a
                            // vs. b (MCF7 24h)".
                            StringBuilder comparisonName = new StringBuilder();
                            for (Object obj : c1.getValues()) {
                                comparisonName.append(Formatter.toString(obj));
                                comparisonName.append(" ");
                            }
                            comparisonName.append("vs.");
                            for (Object obj : c2.getValues()) {
                                comparisonName.append(" ");
                                comparisonName.append(Formatter.toString(obj));
                            }
                            if (matchValues != null) {
                                comparisonName.append(" (");
                                for (int k = 0; k < matchValues.size(); k++) {
                                    Object obj = matchValues.get(k);
                                    if (k > 0) {
                                        comparisonName.append(" ");
                                    }
                                    comparisonName.append(Formatter.toString(obj));
                                }
                                comparisonName.append(")");
                            }
                            if (classOneColumnIndices.size() > 0 && classTwoColumnIndices.size() > 0) {
                                TwoClassComparison c = new TwoClassComparison(comparisonName.toString(),
                                        classOneColumnIndices, classTwoColumnIndices);
                                comparisons.add(c);
                            }
                        }
                    }
                }
            }
        }

        return comparisons.toArray(new TwoClassComparison[0]);
    }

    protected abstract List<Combination>[] getSelectedCombinations();

    public void init(Project project) {

        this.project = project;

        // Split field choices always come from the original dataset's column metadata, whatever
        // inModelSpace is.
        MetadataModel metadata = project.getOriginalDataset().getColumnMetadata();

        // The current checks are read before the model is replaced and are reapplied to the new
        // model, so a repeated init keeps the user's split choice.
        Object[] savedGroupBySelection = groupComparisonsByCheckBoxList.getSelectedObjects();

        DefaultComboBoxModel groupByFieldModel = new DefaultComboBoxModel();

        int metadataSize = metadata.getMetadataCount();
        for (int i = 0; i < metadataSize; i++) {
            Vector vector = metadata.get(i);
            groupByFieldModel.addElement(vector.getName());
        }

        groupComparisonsByCheckBoxList.setModel(groupByFieldModel);

        groupComparisonsByCheckBoxList.setSelectedObjects(savedGroupBySelection);

        // Runs only after the combo is filled, so the subclass sees a populated split-field list.
        setProject(project);

        firstTime = false;


    }

    protected abstract void setProject(Project project);

    /**
     * Converts a class list's chosen items into Combinations; the list model must therefore hold
     * Combination objects.
     */
    protected static List<Combination> getSelectedClassCombinations(JList list, MetadataModel metadata) {
        Object[] selectedClassOneItems =
                list instanceof CheckBoxList ? ((CheckBoxList)list).getCheckBoxListSelectedValues() :
                        list.getSelectedValues();
        List<Combination> classOneCombinations = new ArrayList<Combination>();
        for (Object combination : selectedClassOneItems) {
            classOneCombinations.add((Combination)combination);
        }
        return classOneCombinations;
    }


    /**
     * Collapses all given combinations into one. Column indices are unioned, or, when intersection
     * is true, start from the first combination and keep only those shared; e.g. {1,2,3} and
     * {2,3,4} give {1,2,3,4} or {2,3}. An empty list gives an empty index set.
     */
    protected List<Combination> createCombinations(Dataset dataset, List<Combination> combinations, List<String> selectedMetadataNames, boolean intersection, boolean classA) {
        Set<Integer> resultIndices = new LinkedHashSet<Integer>();
        int size = combinations.size();
        for (int i = 0; i < size; i++) {
            Combination c = combinations.get(i);
            Set<Integer> indices = c.getIndices();
            if (!intersection) {
                resultIndices.addAll(indices);
            } else if (i == 0) {
                resultIndices.addAll(indices);
            } else {
                resultIndices.retainAll(indices);
            }
        }

        // Create a combination from the column selections

        int [] metadataIndices = MetadataUtil.getIndices(dataset.getColumnMetadata(), selectedMetadataNames, true);
        // For each selected field, gathers the distinct values found across the merged columns, in
        // first-seen order.
        Set<Object>[] valuesForEachField = new Set[metadataIndices.length];
        int nfields = valuesForEachField.length;
        for (int i = 0; i < nfields; i++) {
            valuesForEachField[i] = new LinkedHashSet<Object>();
        }
        for (int datasetColumnIndex : resultIndices) {
            int nfields1 = valuesForEachField.length;
            for (int i = 0; i < nfields1; i++) {
                valuesForEachField[i].add(
                        dataset.getColumnMetadata().get(metadataIndices[i]).getValue(datasetColumnIndex));
            }
        }
        List<Object> values = new ArrayList<Object>();
        int nfields1 = valuesForEachField.length;
        for (int i = 0; i < nfields1; i++) {
            // Each entry of values is a whole set, so the merged combination carries one set of
            // values per selected field.
            values.add(valuesForEachField[i]);
        }
        Combination combination = new Combination(values, resultIndices);

        // only one combination is returned

        return Arrays.asList(new Combination[] {combination});
    }

    /**
     * Requires init to have set project; before that this dereferences a null field.
     */
    protected Dataset getDataset() {
        return inModelSpace ? project.getOriginalDataset() : project.getSortedFilteredDataset();
    }


}
