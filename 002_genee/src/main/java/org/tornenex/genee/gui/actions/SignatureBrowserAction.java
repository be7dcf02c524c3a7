/*
 * Lets the user pick control columns and one or more groups of signature columns in a Swing
 * dialog. It scores every row of the project's original dataset by signal-to-noise between the
 * control columns and the pooled signature columns. The dialog is built once, on the first action.
 * notifyShowing has to run before any update, because it stores the project that updateView reads.
 * Each change to the comparison, the marker count or either checkbox re-runs updateView. That
 * method writes a Signature column label and a Rank row value into the dataset metadata, then sets
 * the project's column filter, sort orders and grouping, plus a top/bottom row filter when the
 * marker count is positive.
 */
package org.tornenex.genee.gui.actions;

import gnu.trove.list.array.TIntArrayList;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEEWindow;
import org.tornenex.genee.application.GENEEWindowNotifier;
import org.tornenex.genee.filter.AbstractFilter;
import org.tornenex.genee.filter.CombinedFilter;
import org.tornenex.genee.filter.Filters;
import org.tornenex.genee.gui.Combination;
import org.tornenex.genee.gui.FormBuilder;
import org.tornenex.genee.gui.TimerTextField;
import org.tornenex.genee.gui.TwoClassComparisonComponent;
import org.tornenex.genee.gui.parameters.TwoClassComparison;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.ProjectEvent;
import org.tornenex.genee.heatmap.ProjectListener;
import org.tornenex.genee.heatmap.ProjectSortKey;
import org.tornenex.genee.heatmap.SortKeys;
import org.tornenex.genee.heatmap.SortOrder;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.math.stat.function.bivariate.SignalToNoise;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetRowView;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.stats.Sorting;

public class SignatureBrowserAction extends AbstractAction implements GENEEWindowNotifier, ProjectListener {
    /**
     * Null until the first actionPerformed; that call builds the form and this window, and later
     * calls only show it again.
     */
    private GENEEWindow dialog;

    private TwoClassComparisonComponent twoClassComparisonComponent;

    /**
     * Set only in notifyShowing and read by updateView and notifyHidden.
     */
    private Project project;
    private JTextField numberOfMarkersInput;
    private JCheckBox adjustStandardDeviationCheckBox;
    private JCheckBox useMedianCheckBox;

    public SignatureBrowserAction() {
        super("Signature Browser\u2026");
    }

    public void actionPerformed(ActionEvent e) {
        if (dialog == null) {
            FormBuilder formBuilder = new FormBuilder();
            formBuilder.nextRow();
            formBuilder.addLabel("Signatures:");
            // Only the negative-control side builds its list through the superclass; the signature
            // side gets the incoming combinations back unchanged.
            twoClassComparisonComponent = new TwoClassComparisonComponent(true, false, "Negative Control", "Signatures") {
                @Override
                protected java.util.List<Combination> createCombinations(Dataset dataset, java.util.List<Combination> combinations, List<String> selectedMetadataNames, boolean intersection, boolean classA) {
                    if (classA)
                        return super.createCombinations(dataset, combinations, selectedMetadataNames, intersection, classA);
                    else
                        return combinations;
                }
            };
            formBuilder.add(twoClassComparisonComponent.getJComponent());

            formBuilder.nextRow();
            formBuilder.addLabel("Number of markers:");
            // Starts at 50; each update re-runs the whole view, so the text must parse as an
            // integer when updateView reads it.
            numberOfMarkersInput = new TimerTextField("50") {
                @Override
                public void update() {
                    updateView();
                }
            };
            formBuilder.add(numberOfMarkersInput);

            formBuilder.nextRow();
            adjustStandardDeviationCheckBox = new JCheckBox("Ensure standard deviation is at least 20% of the class mean/median", true);
            formBuilder.addSpanned(adjustStandardDeviationCheckBox);
            useMedianCheckBox = new JCheckBox("Use median instead of mean", false);
            formBuilder.nextRow();
            formBuilder.addSpanned(useMedianCheckBox);

            // This action is passed as the window's notifier, so the showing and hidden callbacks
            // below attach and detach the project listener.
            dialog = Application.getWindowManager().createInputWindow("Signature Browser", this);
            dialog.getContentPane().add(formBuilder.getPanel());

            adjustStandardDeviationCheckBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    updateView();
                }
            });

            useMedianCheckBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    updateView();
                }
            });

            twoClassComparisonComponent.addComparisonListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    updateView();
                }
            });

            dialog.pack();
        }
        dialog.setVisible(true);
    }

    public void notifyHidden() {
        // Removes the listener from the project captured when the window was last shown.
        project.removeProjectListener(this);
    }

    public void notifyShowing() {
        Project project = Application.getProject();
        this.project = project;
        project.addProjectListener(this);
        // The component is initialised from the current project on every showing, not only on the
        // first.
        twoClassComparisonComponent.init(project);
    }

    /**
     * Project events are ignored, so the view is recomputed only when a control in this dialog
     * changes.
     */
    public void projectChanged(ProjectEvent e) {
    }


    private void updateView() {
        Dataset dataset = project.getOriginalDataset();

        boolean useMedian = useMedianCheckBox.isSelected();
        boolean adjust = adjustStandardDeviationCheckBox.isSelected();

        SignalToNoise signalToNoise = new SignalToNoise();
        signalToNoise.setUseMedian(useMedian);
        signalToNoise.setEnableMinStandardDeviationPercent(adjust);

        TwoClassComparison[] comparisons = twoClassComparisonComponent.getTwoClassComparisons();
        // There is no comparison until both the control and a signature are chosen. Only the
        // first comparison's class one is used as the control, so class one of any later
        // comparison is ignored.
        if (comparisons.length == 0)
            return;
        // The control slice keeps every row and only the columns of the first comparison's class
        // one.
        Dataset controlDataset = DatasetUtil.sliceView(dataset, null, IOUtil.toIntArray(comparisons[0].getClassOneIndices()));

        Vector signatureVector = MetadataUtil.addColumnVector(dataset.getColumnMetadata(), "Signature", java.lang.Integer.class);
        // Every column starts at Integer.MAX_VALUE, the marker for a column that is in neither the
        // control nor any signature.
        int size = signatureVector.size();
        for (int j = 0; j < size; j++) {
            signatureVector.setValue(j, Integer.MAX_VALUE);
        }

        
        Set<Integer> classOneIndices = comparisons[0].getClassOneIndices();
        // This return comes after the reset, so the labels stay all MAX_VALUE and the filters and
        // sorts from the previous run stay in place.
        if (classOneIndices.size() == 0)
            return;

        // Class-two columns of all comparisons are appended in order, so a column chosen in two
        // comparisons appears twice in the test slice.
        TIntArrayList testIndices = new TIntArrayList();
        for (TwoClassComparison c : comparisons) {
            testIndices.addAll(IOUtil.toIntArray(c.getClassTwoIndices()));
        }
        if (testIndices.size() == 0)
            return;

        // Build the signature mask vector
        for (Integer index : classOneIndices) {
            // Control columns are labelled 0, and the columns of comparison i are labelled i+1.
            // With control {0,1}, comparison 0 on {2,3} and comparison 1 on {4}, the labels are
            // 0,0,1,1,2 and MAX_VALUE after that. A column in several comparisons keeps the last
            // label written.
            signatureVector.setValue(index, 0);
        }
        for (int i = 0; i <  comparisons.length; i++) {
            TwoClassComparison c = comparisons[i];
            for (Integer index : c.getClassTwoIndices()) {
                signatureVector.setValue(index, i+1);
            }
        }
        DatasetRowView controlRowView = new DatasetRowView(controlDataset);
        // Integer.parseInt throws NumberFormatException on non-integer text, so nothing below runs
        // in that case.
        int numMarkers = Integer.parseInt(numberOfMarkersInput.getText().trim());
        float[] values = new float[dataset.getRowCount()];
        Dataset testDataset = DatasetUtil.sliceView(dataset, null, testIndices.toArray());
        DatasetRowView testRowView = new DatasetRowView(testDataset);
        int nrows = dataset.getRowCount();
        for (int i = 0; i < nrows; i++) {
            // Both views are moved to the same row i, so each score compares one row's control
            // values with that row's signature values.
            testRowView.setIndex(i);
            controlRowView.setIndex(i);
            values[i] = signalToNoise.evaluate(controlRowView, testRowView);
        }
        // The rows are ordered by score, with the false flag choosing the direction. rank turns
        // that permutation into a per-row rank, which is stored below as the Rank metadata.
        int[] index = Sorting.index(values, false);
        int[] ranks = Sorting.rank(index);

        // Hide the columns not used in the "signature"
        project.setColumnFilter(new AbstractFilter() {
            Vector vector;

            @Override
            public void init(Object object) {
                Dataset dataset = (Dataset) object;
                vector = dataset.getRowMetadata().get("Signature");
            }

            public boolean accept(int index) {
                // An index is rejected when its Signature value is still the MAX_VALUE marker.
                return Integer.MAX_VALUE != (Integer) vector.getValue(index);
            }

            public boolean isEmpty() {
                return false;
            }
        });


        // Set row sort order on rank, grouped by Signature
        Vector rankVector = MetadataUtil.addRowVector(dataset.getRowMetadata(), "Rank", Integer.class);
        int rowCount = dataset.getRowCount();
        for (int i = 0; i < rowCount; i++) {
            rankVector.setValue(i, ranks[i]);
        }

        List<ProjectSortKey> columnSortOrder = new ArrayList<ProjectSortKey>();
        // A descending Signature sort that is also used for grouping places the columns of later
        // comparisons first and the control group, labelled 0, last.
        columnSortOrder.add(new SortKeys.VectorSortKey("Signature", SortOrder.DESCENDING, false));
        project.setColumnSortOrder(columnSortOrder);
        project.setColumnGroupBy(columnSortOrder.toArray(new ProjectSortKey[0]));

        SortKeys.VectorSortKey rowSortKey = new SortKeys.VectorSortKey("Rank", SortOrder.DESCENDING, true);
        List<ProjectSortKey> rowSortKeys = Arrays.asList((ProjectSortKey) rowSortKey);
        project.setRowSortOrder(rowSortKeys);

        // With a count of zero or less, no row filter is set here, and any row filter already on
        // the project is left as it was.
        if (numMarkers > 0) {
            CombinedFilter combinedFilter = new CombinedFilter();
            // Two TopFilters on Rank, one taking the top N and one the bottom N, are put into one
            // CombinedFilter, so both ends of the ranking are selected.
            Filters.TopFilter topFilter = new Filters.TopFilter();
            topFilter.setTop(true);
            topFilter.setMetadataColumnName("Rank");
            topFilter.setN(numMarkers);
            combinedFilter.add(topFilter);

            Filters.TopFilter bottomFilter = new Filters.TopFilter();
            bottomFilter.setTop(false);
            bottomFilter.setMetadataColumnName("Rank");
            bottomFilter.setN(numMarkers);
            combinedFilter.add(bottomFilter);

            project.setRowFilter(combinedFilter);
            // The filter's listeners are notified after the filter has been installed on the
            // project.
            combinedFilter.fireFilterChanged();
        }
    }
}
