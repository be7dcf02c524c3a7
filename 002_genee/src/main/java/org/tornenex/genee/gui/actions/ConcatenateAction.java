/*
 * Joins the original datasets of two result nodes into one, either stacking rows or, through
 * transposed views, stacking columns, with each node naming the metadata field its entries are
 * matched on. The merged dataset becomes a new project whose parent is the map's "project" entry.
 * That project is wrapped in a result node inside a folder named by the map's "Operation" entry.
 * In row mode a customizer colors the rows from the child dataset with a copy of the child's own
 * heat map scheme.
 */
package org.tornenex.genee.gui.actions;

import java.awt.Component;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.tree.MutableTreeNode;

import org.tornenex.genee.application.ComponentCustomizer;
import org.tornenex.genee.application.GENEEFolderNode;
import org.tornenex.genee.application.History;
import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.heatmap.AbstractNodesAction;
import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.HeatMapColorSchemeSupplier;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;

public class ConcatenateAction extends AbstractNodesAction {

	/**
	 * Fixed at construction; it selects row or column concatenation for every run of this action.
	 */
	private boolean concatRows;
	
	public ConcatenateAction(final boolean concatRows) {
		super("Concatenate " + (concatRows ? "Rows" : "Columns"), concatRows == false, concatRows);
		setDescription("Merges two datasets by concatenating " + (concatRows ? "rows" : "columns"));
		this.concatRows = concatRows;
	}

	@Override
	protected boolean accept(final ProjectGENEEResultTreeNode selectedNode, final ProjectGENEEResultTreeNode child) {
		// Any pair of nodes is accepted.
		return true;
	}

	@Override
	protected MutableTreeNode execute(final Map<String,Object> map,
			final ProjectGENEEResultTreeNode selectedNode,
			final String selectedNodeRowField, final String selectedNodeColumnField,
			final ProjectGENEEResultTreeNode childNode,
			final String childNodeRowField, final String childNodeColumnField) {
		final List<String> matchOn;
		Dataset refDataset;
		Dataset childDataset;
		// column concatenation is done by concatenating the rows of the transposed datasets
		if (concatRows == false) {
			// Columns are joined by stacking rows of the transposed views, so the original row
			// fields are used here; row mode uses the column fields instead.
			matchOn = Arrays.asList(selectedNodeRowField, childNodeRowField);
			refDataset = DatasetUtil.transposeView(selectedNode.getProject().getOriginalDataset());
			childDataset = DatasetUtil.transposeView(childNode.getProject().getOriginalDataset());
		}
		else {
			matchOn = Arrays.asList(selectedNodeColumnField, childNodeColumnField);
			refDataset = selectedNode.getProject().getOriginalDataset();
			childDataset = childNode.getProject().getOriginalDataset();
		}
		// The selected node's dataset comes first and names the result; the child's dataset is the
		// second input.
		Dataset result = DatasetUtil.concatenateRows(refDataset, childDataset, 
				matchOn.get(0), matchOn.get(1), 
				refDataset.getName());
		if (concatRows == false) {
			// Transposing back gives the result the same orientation as the inputs.
			result = DatasetUtil.transposeView(result);
		}
		final History history = getHistory(map);
		final Project project = (Project) map.get("project");
		final Project newProject = new DefaultProject(result, project);
		final ComponentCustomizer customizer = new ComponentCustomizer() {
			@Override
			public void customize(final Component c) {
				// Only row mode sets a separate scheme; column mode keeps the default coloring.
				if (concatRows) {
					final HeatMapPanel p = (HeatMapPanel) c;
					final HeatMapColorSchemeSupplier cs = (HeatMapColorSchemeSupplier) p.getColorScheme();
					// Rows are told apart by the "Source" row metadata field, and the child
					// dataset's name is the value that gets its own scheme.
					cs.setSeparateColorSchemesForRowMetadataField("Source");
					cs.setCurrentValue(childNode.getProject().getOriginalDataset().getName());
					// The casts require both the new component and the child's display component
					// to be heat map panels.
					cs.setColorScheme(((HeatMapPanel) childNode.getDisplayInfo().getComponent()).getColorScheme().copy());
				}
			}
			@Override
			public boolean inherits() { 
				return false; 
			}
		};
		final ProjectGENEEResultTreeNode resultNode = new ProjectGENEEResultTreeNode(newProject, history, customizer);
		return new GENEEFolderNode((String) map.get("Operation"), history, resultNode);
	}
}
