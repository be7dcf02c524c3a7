/*
 * Builds one two-class comparison from column metadata: each category appears as a "name value"
 * string that the user moves from the middle list into class A (left) or class B (right).
 * setProject fills metadataStringToIndices, which maps each such string to its column indices; the
 * list renderer, the column counts and getIndices all read that map. Each side combines its
 * categories by union or intersection, the labels under the lists show counts and any overlap, and
 * getTwoClassComparison turns the two index sets into the result, refusing overlap.
 */
package org.tornenex.genee.gui;

import com.google.common.collect.Sets;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.tornenex.genee.gui.parameters.TwoClassComparison;
import org.tornenex.genee.gui.parameters.ValidationException;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.util.ToStringUtil;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;

class SingleComparisonComponent {
    private ThreeListsComponent selectByMetadata;
    private JLabel numberOfClassASamplesLabel = new JLabel("# of columns: 0");
    private JLabel numberOfClassBSamplesLabel = new JLabel("# of columns: 0");
    /**
     * False means union, matching the Union button, which starts selected; the same holds for
     * class B.
     */
    private boolean classAIntersection = false;
    private boolean classBIntersection = false;
    /**
     * Keyed by metadata name, a space and value, for example "Treatment drug", mapped to the
     * column indices having that value.
     */
    private Map<String, List<Integer>> metadataStringToIndices = new HashMap<String, List<Integer>>();
    private JLabel columnsInBothClassAAndB = new JLabel(" ");

    SingleComparisonComponent() {
        // Bottom component 0 is the class A combine panel, 1 is the overlap warning label and 2 is
        // the class B combine panel.
        selectByMetadata = new ThreeListsComponent("Class A", " ", "Class B", true) {
            protected JComponent createBottomListComponent(int index) {
                if (index == 0) {
                    return createCombineCategoriesComponent(true);
                } else if (index == 1) {
                    FormBuilder formBuilder = new FormBuilder();
                    formBuilder.nextRow();
                    formBuilder.addSpanned(columnsInBothClassAAndB);
                    return formBuilder.getPanel();
                } else if (index == 2) {
                    return createCombineCategoriesComponent(false);
                } else {
                    return null;
                }
            }
        };
        selectByMetadata.setRemoveFromCenter(false);
        for (int i = 0; i < 3; i++) {

            // Intercepting setText adds the column count to each known entry, so "Treatment drug"
            // with four columns shows as "Treatment drug (4)", and also uses that as the tooltip.
            selectByMetadata.getJList(i).setCellRenderer(new DefaultListCellRenderer() {
                @Override
                public void setText(String text) {
                    List<Integer> samples = metadataStringToIndices.get(text);
                    if (samples != null) {
                        text += " (" + samples.size() + ")";
                    }
                    setToolTipText(text);
                    super.setText(text);
                }
            });
        }
        // Any selection change in the lists recomputes both counts and the overlap warning, since
        // a move can change either side.
        selectByMetadata.addMultiListSelection(new MultiListListener() {
            public void valueChanged(MultiListEvent e) {
                updateNumberOfClassAColumns();
                updateNumberOfClassBColumns();
                updateClassAAndBIntersection();
            }

        });
    }

    /**
     * Throws ValidationException listing the shared columns when any column falls in both classes;
     * otherwise returns a one-element array.
     */
    public TwoClassComparison[] getTwoClassComparison(String parameterName) {
        Set<Integer> leftIndices = getClassAColumnIndices();
        Set<Integer> rightIndices = getClassBColumnIndices();
        Set<Integer> result = null;
        if ((result = Sets.intersection(leftIndices, rightIndices)).size() > 0) {
            throw new ValidationException("The following columns are in both class A and class B: " +
                    ToStringUtil.toString(result, ", "));
        }
        return new TwoClassComparison[]{new TwoClassComparison(getComparisonName(), leftIndices, rightIndices)};

    }

    private String getComparisonName() {
        String name = "";
        List<String> left = selectByMetadata.getLeftItems();
        List<String> right = selectByMetadata.getRightItems();
        // Gives a name such as "drug vs. control" only when each side holds exactly one category;
        // otherwise the name is empty.
        if (left.size() == 1 && right.size() == 1) {
            name = new StringBuilder(left.get(0)).append(" vs. ").append(right.get(0)).toString();
        }
        return name;
    }

    /**
     * Rebuilds the category map from the sorted, filtered dataset's column metadata and resets the
     * lists so that every category is in the middle and both sides are empty.
     */
    public void setProject(Project project) {
        Dataset dataset = project.getSortedFilteredDataset();
        MetadataModel metadata = dataset.getColumnMetadata();
        metadataStringToIndices.clear();
        List<String> metadataNames = new ArrayList<String>();
        int metadataSize = metadata.getMetadataCount();
        for (int i = 0; i < metadataSize; i++) {
            Vector vector = metadata.get(i);
            metadataNames.add(vector.getName());
            Set<Object> set = new LinkedHashSet<Object>();

            int nrows = metadata.getItemCount();
            for (int j = 0; j < nrows; j++) {
                Object val = vector.getValue(j);
                if (val != null) {
                    set.add(val);
                }
            }
            // Creates an empty index list for each category value before the indices are assigned.
            Set<Object> categories = VectorUtil.getValues(vector);
            for (Object val : categories) {
                metadataStringToIndices.put(vector.getName() + " " + val, new ArrayList<Integer>());
            }

            int nrows1 = metadata.getItemCount();
            // Records each column index j under its "name value" key; null values are skipped.
            for (int j = 0; j < nrows1; j++) {
                Object value = vector.getValue(j);
                if (value != null) {
                    List<Integer> samples = metadataStringToIndices.get(vector.getName() + " " + value);
                    if (samples == null) {
                        // Thrown when a row's value is not among the categories that
                        // VectorUtil.getValues returned for the vector.
                        throw new RuntimeException("No set found for " + vector.getName() + " " + value + " in " + metadataStringToIndices.keySet());
                    }
                    samples.add(j);
                }
            }


        }
        for (String categoryName : metadataStringToIndices.keySet().toArray(new String[0])) {
            List<Integer> samples = metadataStringToIndices.get(categoryName);
            metadataStringToIndices.remove(categoryName);
            metadataStringToIndices.put(categoryName, samples);
        }
        // The middle list follows the HashMap's iteration order, which is not sorted.
        selectByMetadata.setItems(new ArrayList<String>(), new ArrayList<String>(metadataStringToIndices.keySet()),
                new ArrayList<String>());

    }

    /**
     * Builds the count label plus the Intersection/Union buttons for one side; toggling updates
     * that side's flag and count and the overlap warning.
     */
    private JComponent createCombineCategoriesComponent(final boolean classA) {
        ButtonGroupHelper bg = new ButtonGroupHelper();
        final JRadioButton intersectionBtn = bg.createRadioButton("Intersection");
        final JRadioButton unionBtn = bg.createRadioButton("Union", true);
        bg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (classA) {
                    classAIntersection = intersectionBtn.isSelected();
                    updateNumberOfClassAColumns();
                } else {
                    classBIntersection = intersectionBtn.isSelected();
                    updateNumberOfClassBColumns();
                }
                updateClassAAndBIntersection();
            }
        });
        FormBuilder formBuilder = new FormBuilder();
        formBuilder.nextRow();
        formBuilder.addSpanned(classA ? numberOfClassASamplesLabel : numberOfClassBSamplesLabel);
        formBuilder.nextRow();
        formBuilder.addLabel("Combine Categories:");
        formBuilder.add(intersectionBtn);
        formBuilder.nextSmallRow();
        formBuilder.add(unionBtn);
        return formBuilder.getPanel();
    }

    private Set<Integer> getClassAColumnIndices() {
        List<String> categories = selectByMetadata.getLeftItems();
        return getIndices(categories, classAIntersection);
    }

    private Set<Integer> getClassBColumnIndices() {
        List<String> categories = selectByMetadata.getRightItems();
        return getIndices(categories, classBIntersection);
    }

    /**
     * Union adds every category's indices; intersection seeds the set from the first category and
     * keeps only shared indices after it. With X→[0,1,2] and Y→[1,2,5], union gives {0,1,2,5} and
     * intersection gives {1,2}. The LinkedHashSet keeps first-seen order.
     */
    private Set<Integer> getIndices(List<String> categories, boolean intersection) {
        Set<Integer> results = new LinkedHashSet<Integer>();
        int ncategories = categories.size();
        for (int i = 0; i < ncategories; i++) {
            String category = categories.get(i);
            List<Integer> samples = metadataStringToIndices.get(category);
            // An unknown category is printed and skipped; under intersection, if it is the first
            // one nothing seeds the set, so the result stays empty.
            if (samples == null) {
                System.out.println("No samples found for " + category);
            } else if (!intersection) {
                results.addAll(samples);
            } else if (i == 0) {
                results.addAll(samples);
            } else {
                results.retainAll(samples);
            }
        }
        return results;
    }

    private void updateClassAAndBIntersection() {
        Set<Integer> left = new HashSet<Integer>(getClassAColumnIndices());
        Set<Integer> right = new HashSet<Integer>(getClassBColumnIndices());
        int size = Sets.intersection(left, right).size();
        // Clears the warning when the classes share no columns; otherwise shows, for example,
        // "Error: 3 columns in both class A and class B".
        columnsInBothClassAAndB.setText(size == 0 ? "" : "Error: " + size + " columns in both class A and class B");
    }

    private void updateNumberOfClassAColumns() {
        numberOfClassASamplesLabel.setText("# of columns: " + getIndices(selectByMetadata.getLeftItems(), classAIntersection).size());
    }

    private void updateNumberOfClassBColumns() {
        numberOfClassBSamplesLabel.setText("# of columns: " + getIndices(selectByMetadata.getRightItems(), classBIntersection).size());
    }

    public Component getComponent() {
        return selectByMetadata.getComponent();
    }
}
