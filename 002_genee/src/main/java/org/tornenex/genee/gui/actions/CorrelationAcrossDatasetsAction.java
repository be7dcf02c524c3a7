/*
 * Scores how similar each row, or each column, of the selected dataset is to its matching entry in
 * the child dataset, using a chosen metric. Entries are paired by metadata values, and only the
 * positions whose match values occur in both datasets are compared. Each score goes into a new
 * Float row metadata vector named after the metric, on a shallow copy of the selected dataset.
 * That copy becomes the dataset of a new project. Column mode runs the same steps on transposed
 * views with the row and column field names swapped, then unwraps the view.
 */
package org.tornenex.genee.gui.actions;

import gnu.trove.list.array.TIntArrayList;

import java.util.Map;

import javax.swing.tree.MutableTreeNode;

import org.tornenex.genee.application.GENEEFolderNode;
import org.tornenex.genee.application.History;
import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.gui.parameters.ComboBoxParameter;
import org.tornenex.genee.gui.parameters.RadioButtonParameter;
import org.tornenex.genee.heatmap.AbstractNodesAction;
import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.menu.analysis.NearestNeighborsAction;
import org.tornenex.genee.math.stat.function.bivariate.BivariateFloatListFunction;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetAdapter;
import org.tornenex.genee.matrix.DatasetRowView;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;

public class CorrelationAcrossDatasetsAction extends AbstractNodesAction {
	
	/**
	 * This is the map key under which the radio choice arrives; the two labels below are its
	 * options.
	 */
	private static final String ROWS_OR_COLUMNS = "Compute similarity for";
	private static final String ROWS = "rows";
	private static final String COLS = "columns";
	
	public CorrelationAcrossDatasetsAction() {
		super("Similarity Across Datasets", true, true);
		setDescription("Compute the similarity of matched rows/columns across datasets");
		addParameter("Metric", 
				new ComboBoxParameter(NearestNeighborsAction.FUNCTIONS, NearestNeighborsAction.FUNCTIONS[0]), true);
		addParameter(ROWS_OR_COLUMNS, new RadioButtonParameter(new String[] { ROWS, COLS }, 0), true);
	}

	@Override
	protected boolean accept(
			final ProjectGENEEResultTreeNode selectedNode, 
			final ProjectGENEEResultTreeNode child) {
		return true;
	}

	@Override
	protected MutableTreeNode execute(final Map<String,Object> map,
			final ProjectGENEEResultTreeNode selectedNode,
			String selectedNodeRowField, String selectedNodeColumnField,
			final ProjectGENEEResultTreeNode childNode,
			String childNodeRowField, String childNodeColumnField) {
		// This compares the chosen radio label with ROWS, so any other value selects column mode.
		final boolean isRows = map.get(ROWS_OR_COLUMNS).equals(ROWS);
		Dataset ref = DatasetUtil.shallowCopy(selectedNode.getProject().getSortedFilteredDataset());
		Dataset child = childNode.getProject().getSortedFilteredDataset();
		// column similarity is computed on the transposed datasets with row and column fields swapped
		if (isRows == false) {
			ref = DatasetUtil.transposeView(ref);
			child = DatasetUtil.transposeView(child);
			String tmp = selectedNodeRowField;
			selectedNodeRowField = selectedNodeColumnField;
			selectedNodeColumnField = tmp;
			tmp = childNodeRowField;
			childNodeRowField = childNodeColumnField;
			childNodeColumnField = tmp;
		}
		// Fails early with the available names when the selected row field is absent.
		if (ref.getRowMetadata().get(selectedNodeRowField) == null) {
			throw new RuntimeException(selectedNodeRowField + " not found in " + ref.getName() + 
					". Options are " + MetadataUtil.getNames(ref.getRowMetadata()));
		}
		// Maps each value of the selected row field to the index of its row in ref.
		final Map<Object,Integer> valueToIndex = VectorUtil.createValueToIndexMap(ref.getRowMetadata().get(selectedNodeRowField));
		
		final TIntArrayList refColumns = new TIntArrayList();
		final TIntArrayList childColumns = new TIntArrayList();
		final Vector refColumnVector = ref.getColumnMetadata().get(selectedNodeColumnField);
		if (refColumnVector == null) {
			throw new RuntimeException(selectedNodeColumnField + " not found in " + ref.getName() + 
					". Options are " + MetadataUtil.getNames(ref.getColumnMetadata()));
		}
		final Map<Object,Integer> childValueToIndex = VectorUtil.createValueToIndexMap(child.getColumnMetadata().get(childNodeColumnField));
		final int ncols = ref.getColumnCount();
		// This pairs columns by value. For example, ref values [A,B,C] and child values [C,A] give
		// refColumns [0,2] and childColumns [1,0], so both views read A then C.
		for (int i = 0; i < ncols; ++i) {
			final Integer index = childValueToIndex.get(refColumnVector.getValue(i));
			if (index != null) {
				refColumns.add(i);
				childColumns.add(index);
			}
		}
		// Computing a score needs at least one column found in both datasets.
		if (childColumns.size() == 0) {
			throw new RuntimeException("No matching columns found");
		}
		
		final Vector childRowVector = child.getRowMetadata().get(childNodeRowField);
		// Each view sees only the matched columns, in paired order, and moves to a row through
		// setIndex.
		final DatasetRowView refView = new DatasetRowView(ref, refColumns.toArray());
		final DatasetRowView childView = new DatasetRowView(child, childColumns.toArray());		
		final BivariateFloatListFunction f = (BivariateFloatListFunction) map.get("Metric");
		final Vector corr = MetadataUtil.addRowVector(ref.getRowMetadata(), f.toString(), Float.class, true);
		final int nrows = child.getRowCount();
		// The loop runs over the child's rows and finds the ref row whose match value is equal.
		// Ref rows with no match get no score. If two child rows map to one ref row, the later one
		// overwrites the earlier.
		for (int i = 0; i < nrows; ++i) {
			childView.setIndex(i);
			final Integer index = valueToIndex.get(childRowVector.getValue(i));
			if (index != null) {
				refView.setIndex(index.intValue());
				corr.setValue(index, f.evaluate(refView, childView));
			}
		}
		
		final History history = getHistory(map);
		final Project project = (Project) map.get("project");
		if (isRows == false) {
			// The cast relies on transposeView returning a DatasetAdapter. Unwrapping it gives the
			// new project the untransposed orientation.
			ref = ((DatasetAdapter) ref).getDataset();
		}
		final Project newProject = new DefaultProject(ref, project);
		final ProjectGENEEResultTreeNode resultNode = new ProjectGENEEResultTreeNode(newProject, history);
		return new GENEEFolderNode((String) map.get("Operation"), history, resultNode);
	}

}
