/*
 * Lets the user pick a second dataset node and the row and column fields that match it to the node
 * selected in the application window, then passes both nodes and all four field names to a
 * subclass. The constructor builds a MatchDatasetFieldsComponent, and its candidate filter defers
 * to the subclass's accept. beforeWindowShown captures the selected node and sets the OK button's
 * starting state. execute reads the user's choices from the component at run time and forwards
 * them to the abstract seven-argument execute, so beforeWindowShown must run first to set
 * selectedNode.
 */
package org.tornenex.genee.heatmap;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.tree.MutableTreeNode;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.gui.AbstractInputAction;
import org.tornenex.genee.gui.ProgressNotifier;

public abstract class AbstractNodesAction extends AbstractInputAction {

	private MatchDatasetFieldsComponent matchDatasetFieldsComponent;
	/**
	 * Set only in beforeWindowShown and read in execute; it stays null if execute runs before the
	 * window has been shown.
	 */
	private ProjectGENEEResultTreeNode selectedNode;

	@SuppressWarnings("serial")
	public AbstractNodesAction(String name, boolean showRows, boolean showColumns) {
		super(name);

		setResetButtonVisible(false);

		// The anonymous subclass routes the component's candidate test to this action's accept, so
		// each concrete action decides which datasets are offered.
		matchDatasetFieldsComponent = new MatchDatasetFieldsComponent(showRows, showColumns) {

			@Override
			protected boolean accept(ProjectGENEEResultTreeNode rootNode,
					ProjectGENEEResultTreeNode childNode) {
				return AbstractNodesAction.this.accept(rootNode, childNode);
			}

		};

		matchDatasetFieldsComponent.addDatasetActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Re-evaluated on every dataset change, so OK is enabled only while a second
				// dataset is chosen.
				setOkButtonEnabled(matchDatasetFieldsComponent.getChildNode() != null);

			}

		});

		addParameter("Dataset", matchDatasetFieldsComponent.getDatasetComponent(), true);

		getInputPanelBuilder().getFormBuilder().addSpanned(matchDatasetFieldsComponent.getMatchComponent());
		getInputPanelBuilder().getFormBuilder().nextRow();
	}
	
	@Override
	public boolean beforeWindowShown() {
		super.beforeWindowShown();
		// The cast throws ClassCastException if the window manager's current node is not a
		// ProjectGENEEResultTreeNode.
		selectedNode = (ProjectGENEEResultTreeNode) Application.getWindowManager().getNode();
		// The OK button starts in whatever state setSelectedNode reports for this node.
		setOkButtonEnabled(matchDatasetFieldsComponent.setSelectedNode(selectedNode));
		return true;
	}


	/**
	 * Called by the match component for each candidate node; returning true lets nodeToAdd be
	 * chosen as the dataset matched against rootNode.
	 */
	protected abstract boolean accept(ProjectGENEEResultTreeNode rootNode, ProjectGENEEResultTreeNode nodeToAdd);

	@Override
	protected MutableTreeNode execute(Map<String, Object> params, ProgressNotifier status) throws Exception {

		// All five values are read when the action runs, so they reflect the user's final choices
		// in the dialog.
		ProjectGENEEResultTreeNode childNode = matchDatasetFieldsComponent.getChildNode();
		String childNodeRowField = matchDatasetFieldsComponent.getChildNodeRowField();
		String childNodeColumnField = matchDatasetFieldsComponent.getChildNodeColumnField();
		String selectedNodeRowField = matchDatasetFieldsComponent.getSelectedNodeRowField();
		String selectedNodeColumnField = matchDatasetFieldsComponent.getSelectedNodeColumnField();

		return execute(params, selectedNode, selectedNodeRowField, selectedNodeColumnField, childNode, childNodeRowField, childNodeColumnField);

	}

	protected abstract MutableTreeNode execute(Map<String, Object> params, ProjectGENEEResultTreeNode selectedNode, String selectedNodeRowField, String selectedNodeColumnField, ProjectGENEEResultTreeNode childNode, String childNodeRowField, String childNodeColumnField);

}
