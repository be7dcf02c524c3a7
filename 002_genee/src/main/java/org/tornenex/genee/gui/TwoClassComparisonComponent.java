/*
 * Builds a three-pane Swing panel for choosing two groups of dataset columns to compare. The
 * centre list holds column metadata field names. The left and right lists hold value combinations
 * that define class A and class B. Checking or highlighting fields in the centre rebuilds the
 * combinations from those fields' vectors and reloads both side lists, keeping whatever was
 * already checked there. setProject fills the centre from the original dataset's column metadata,
 * while getSelectedCombinations resolves the side lists against the current dataset's column
 * metadata. The constructor calls init, which must run before any other method because it creates
 * the lists array.
 */
package org.tornenex.genee.gui;

import com.jgoodies.forms.factories.CC;
import com.jidesoft.swing.CheckBoxList;
import com.jidesoft.swing.JideSplitPane;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;

/**
 * A component for comparing two different classes of columns.
 */

public class TwoClassComparisonComponent extends AbstractComparisonComponent {

    private String classAName;
    private String classBName;

    /**
     * Index 0 is class A, index 1 the annotation field names and index 2 class B; addList places
     * each at split-pane cell index + 1, so this order is also the left-to-right order on screen.
     */
    private CheckBoxList[] lists;
    private JPanel panel;
    private JideSplitPane splitPane;
    private boolean groupByVisible;

    public TwoClassComparisonComponent() {
        this(false, true, "Class A", "Class B");
    }

    public TwoClassComparisonComponent(boolean inModelSpace, boolean groupByVisible, String classAName, String classBName) {
        super(inModelSpace);
        this.groupByVisible = groupByVisible;
        this.classAName = classAName;
        this.classBName = classBName;
        init();
    }

    public JComponent getJComponent() {
        return panel;
    }

    /**
     * @return a list of selected Metadata field names (FilterableListModel keys) from the center list
     */
    public List<String> getSelectedFields() {
        // Each checked value is cast to String, which relies on the centre model holding only the
        // names given to it by setMetadataNames.
        Object[] selection = lists[1].getCheckBoxListSelectedValues();
        List<String> selectedMetadataNames = new ArrayList<>();
        for (Object obj : selection) {
            selectedMetadataNames.add((String) obj);
        }
        return selectedMetadataNames;
    }

    /**
     * Listeners hear checks on the two side lists only, not on the centre field list.
     */
    public void addComparisonListener(ListSelectionListener l) {
        lists[0].getCheckBoxListSelectionModel().addListSelectionListener(l);
        lists[2].getCheckBoxListSelectionModel().addListSelectionListener(l);
    }

    /**
     * The array always has two entries, class A first and class B second, and both are resolved
     * against the same column metadata.
     */
    protected List<Combination>[] getSelectedCombinations() {
        Dataset dataset = getDataset();
        List<Combination> c1 = getSelectedClassCombinations(lists[0], dataset.getColumnMetadata());
        List<Combination> c2 = getSelectedClassCombinations(lists[2], dataset.getColumnMetadata());
        return new List[] { c1, c2 };
    }

    protected void init() {
        splitPane = new JideSplitPane();

        lists = new CheckBoxList[3];

        // Class A list
        addList(0, classAName);

        // Annotations list
        addList(1, "Annotations");
        // Both the checkbox model and the ordinary row-selection model trigger a rebuild, so
        // either checking a field or highlighting one refreshes the combination lists.
        lists[1].getCheckBoxListSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateCombinations();
            }
        });
        lists[1].getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateCombinations();
            }
        });

        // Class B list
        addList(2, classBName);

        panel = new JPanel(new BorderLayout());
        panel.add(splitPane);
        // groupByFormBuilder is inherited; its panel is added only when the flag is set, and the
        // no-argument constructor sets it to true.
        if (groupByVisible) {
            panel.add(groupByFormBuilder.getPanel(), BorderLayout.SOUTH);
        }
    }

    protected void setProject(Project project) {
        // The names are copied into a new ArrayList because setMetadataNames sorts the list it
        // receives in place.
        setMetadataNames(new ArrayList<String>(MetadataUtil.getNames(project.getOriginalDataset().getColumnMetadata())));
    }

    private void addList(int index, String label) {
        FilterableCheckBoxList list = new FilterableCheckBoxList(label);
        lists[index] = list.getCheckBoxList();
        splitPane.add(list.getComponent(), CC.xy(index + 1, 1));
    }

    private JComponent createCombineCategoriesComponent(final boolean classA) {
        ButtonGroupHelper bg = new ButtonGroupHelper();
        final JRadioButton intersectionBtn = bg.createRadioButton("AND");
        final JRadioButton unionBtn = bg.createRadioButton("OR", true); // default
        bg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (classA) classAIntersection = intersectionBtn.isSelected();
                else classBIntersection = intersectionBtn.isSelected();
            }
        });

        FormBuilder formBuilder = new FormBuilder();
        formBuilder.nextRow();
        formBuilder.addLabel("Combine values:");
        formBuilder.add(intersectionBtn);
        formBuilder.nextSmallRow();
        formBuilder.add(unionBtn);
        return formBuilder.getPanel();
    }

    private void setMetadataNames(List<String> names) {
        // The check states of all three lists are captured before the centre items are replaced,
        // so they can be restored afterwards.
        Object[] selection0 = lists[0].getCheckBoxListSelectedValues();
        Object[] selection1 = lists[1].getCheckBoxListSelectedValues();
        Object[] selection2 = lists[2].getCheckBoxListSelectedValues();
        FilterableListModel model = (FilterableListModel) lists[1].getModel();
        // Sorting ignores case, so ["b", "A", "C"] becomes ["A", "b", "C"].
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        model.setItems(names);
        // Previous side-list checks are restored only when some centre field was checked.
        // Otherwise, when the inherited firstTime flag is set and a "pert_desc" field exists, that
        // field is checked, which fires the centre listener and builds the combinations.
        if (selection1 != null && selection1.length > 0) {
            lists[1].clearCheckBoxListSelection();
            lists[1].addCheckBoxListSelectedValues(selection1);
            lists[0].clearCheckBoxListSelection();
            lists[0].addCheckBoxListSelectedValues(selection0);
            lists[2].clearCheckBoxListSelection();
            lists[2].addCheckBoxListSelectedValues(selection2);
        }
        else if (firstTime && names.contains("pert_desc")) {
            lists[1].addCheckBoxListSelectedValue("pert_desc", true);
        }
    }

    private void updateCombinations() {
        // Get selected fields to create combinations for
        List<String> selectedFields = getSelectedFields();
        // One vector is fetched per checked field, in the order getSelectedFields returns them,
        // and the combinations are built from those vectors.
        Vector[] vectors = MetadataUtil.getVectors(getDataset().getColumnMetadata(), selectedFields.toArray(new String[0]));
        List<Combination> combinations = VectorUtil.getCombinations(vectors);

        // The class A checks are saved before its items are replaced and reapplied afterwards, so
        // combinations that still exist stay checked.
        Object[] tmp = lists[0].getCheckBoxListSelectedValues();
        FilterableListModel model0 = (FilterableListModel) lists[0].getModel();
        model0.setItems(combinations);
        lists[0].setSelectedObjects(tmp);

        tmp = lists[2].getCheckBoxListSelectedValues();
        FilterableListModel model2 = (FilterableListModel) lists[2].getModel();
        model2.setItems(combinations);
        lists[2].setSelectedObjects(tmp);

        // The divider positions are saved and restored around the revalidation so that reloading
        // the lists does not move the panes.
        int[] locations = splitPane.getDividerLocations();
        lists[0].revalidate();
        lists[0].repaint();
        lists[2].revalidate();
        lists[2].repaint();
        splitPane.setDividerLocations(locations);
    }
}
