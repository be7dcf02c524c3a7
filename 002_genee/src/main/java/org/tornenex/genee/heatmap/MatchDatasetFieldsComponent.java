/*
 * Builds a Swing panel for choosing a second dataset node to match against a selected node, and
 * the row and column metadata fields on each side to match on. setSelectedNode fills the dataset
 * combo box with every other ProjectGENEEResultTreeNode in the navigator tree that the subclass's
 * accept allows. updateUI then refills the four field choosers from both nodes' original datasets.
 * Callers read the results through the getters, and setSelectedNode should come first because
 * updateUI does nothing while no node is selected.
 */
package org.tornenex.genee.heatmap;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.TreeNode;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.gui.BreadthFirstEnumeration;
import org.tornenex.genee.gui.parameters.ComboBoxParameter;
import org.tornenex.genee.matrix.MetadataUtil;

public abstract class MatchDatasetFieldsComponent {
	
	// Main UI panel
	private JComponent bottomPanel;

	// Rows and columns for the main Parent Node
	private JComboBox selectedNodeRowsChooser, selectedNodeColumnsChooser;
	
	// Rows and columns for the chosen node 
	private JComboBox childNodeRowsChooser, childNodeColumnsChooser;
	
	// Labels for dataset names
	private JLabel selectedNodeLabel, childNodeLabel;
	
	// Main parameter - selected node - this is the parent node for join datasets
	private ProjectGENEEResultTreeNode selectedNode;
	
	// Node combo box to choose the dataset
	private ComboBoxParameter datasetComboBoxParameter = new ComboBoxParameter(null);
	
	// Action listener for the above combo box
	private ActionListener datasetActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			ProjectGENEEResultTreeNode selected = (ProjectGENEEResultTreeNode) datasetComboBoxParameter.getSelectedItem();
			updateUI(selected);
		}
	};
	
	/**
	 * showRows and showColumns only decide which chooser rows are placed in the grid. All four
	 * combo boxes are created either way, so the getters never read a null box.
	 */
	public MatchDatasetFieldsComponent(boolean showRows, boolean showColumns) {

		// Set up the parameter and its action listener
		datasetComboBoxParameter.addActionListener(datasetActionListener);
		
		// Components which receive user input
		childNodeRowsChooser = new JComboBox();
		childNodeColumnsChooser = new JComboBox();
		selectedNodeRowsChooser = new JComboBox();
		selectedNodeColumnsChooser = new JComboBox();
		
		bottomPanel = new JPanel (new BorderLayout());
		bottomPanel.setPreferredSize(new Dimension(800, 100));
		// Lays out three columns (label, selected-node field, child-node field) with 6-pixel gaps,
		// and three rows (names, row match, column match) with 4-pixel gaps.
		JPanel panel = new JPanel(new FormLayout("p, 6px, p, 6px, p", "p, 4px, p, 4px, p"));
		CellConstraints cc = new CellConstraints();

		selectedNodeLabel = new JLabel("");
		panel.add(selectedNodeLabel, cc.xy(3,1));

		if (showRows) {
			panel.add(new JLabel("Match row annotations on:"), cc.xy(1, 3));
			panel.add(selectedNodeRowsChooser, cc.xy(3, 3));
			panel.add(childNodeRowsChooser, cc.xy(5, 3));
		}
		
		if (showColumns) {
			panel.add(selectedNodeColumnsChooser, cc.xy(3, 5));
			panel.add(new JLabel("Match column annotations on:"), cc.xy(1, 5));
			panel.add(childNodeColumnsChooser, cc.xy(5, 5));
		}
		
		childNodeLabel = new JLabel("");
		panel.add(childNodeLabel, cc.xy(5,1));
		bottomPanel.add(panel);
	}

	/**
	 * Only datasetActionListener is detached during setSelectedNode, so listeners added here stay
	 * attached while the list is rebuilt.
	 */
	public void addDatasetActionListener(ActionListener l) {
		datasetComboBoxParameter.addActionListener(l);
	}
	
	public ProjectGENEEResultTreeNode getChildNode() {
		return (ProjectGENEEResultTreeNode) datasetComboBoxParameter.getSelectedItem();
	}
	
	public String getChildNodeColumnField() {
		return (String) childNodeColumnsChooser.getSelectedItem();
	}

	public String getChildNodeRowField() {
		return (String) childNodeRowsChooser.getSelectedItem();
	}

	public ComboBoxParameter getDatasetComponent() {
		return datasetComboBoxParameter;
	}
	
	public Component getMatchComponent() {
		return bottomPanel;
	}
	
	public String getSelectedNodeColumnField() {
		return (String) selectedNodeColumnsChooser.getSelectedItem();
	}

	public String getSelectedNodeRowField() {
		return (String) selectedNodeRowsChooser.getSelectedItem();
	}
	
	/**
	 * Saves the current dataset choice and tries to restore it after the rebuild. Returns true
	 * when some dataset ends up selected, so false means no other node was offered.
	 */
	public boolean setSelectedNode(ProjectGENEEResultTreeNode node) {
		datasetComboBoxParameter.removeActionListener(datasetActionListener);
		Object selected = datasetComboBoxParameter.getSelectedItem();
		selectedNode = node;
		
		TreeNode root = Application.getNavigator().getRoot();
		// Walks the navigator tree breadth-first, so candidates are listed level by level.
		BreadthFirstEnumeration e = new BreadthFirstEnumeration(root);
		datasetComboBoxParameter.removeAllItems();
		while (e.hasMoreElements()) {
			Object next = e.nextElement();
			
			if (!(next instanceof ProjectGENEEResultTreeNode)) continue;
			ProjectGENEEResultTreeNode childNode = (ProjectGENEEResultTreeNode) next;
			// Compares by identity, so only the selected node object itself is left out.
			if (childNode != selectedNode && accept(selectedNode, childNode)) {
				datasetComboBoxParameter.addItem(childNode);
			}
		}
		datasetComboBoxParameter.setSelectedItem(selected);
		updateUI((ProjectGENEEResultTreeNode) datasetComboBoxParameter.getSelectedItem());
		datasetComboBoxParameter.addActionListener(datasetActionListener);
		return datasetComboBoxParameter.getSelectedItem() != null;
	}
	protected abstract boolean accept(ProjectGENEEResultTreeNode selected, ProjectGENEEResultTreeNode child);
	/**
	 * Returns early when either node is null, leaving the labels and choosers as they were.
	 */
	private void updateUI(ProjectGENEEResultTreeNode childNode) {
		if (childNode == null || selectedNode == null) return;
		selectedNodeLabel.setText(selectedNode.toString());
		childNodeLabel.setText(childNode.toString());

		String[] childNodeRowMetadataNames = MetadataUtil.getNames(childNode.getProject().getOriginalDataset().getRowMetadata()).toArray(new String[] {});
		String[] childNodeColumnMetadataNames = MetadataUtil.getNames(childNode.getProject().getOriginalDataset().getColumnMetadata()).toArray(new String[] {});
		String[] selectedNodeRowMetadataNames = MetadataUtil.getNames(selectedNode.getProject().getOriginalDataset().getRowMetadata()).toArray(new String[] {});
		String[] selectedNodeColumnMetadataNames = MetadataUtil.getNames(selectedNode.getProject().getOriginalDataset().getColumnMetadata()).toArray(new String[] {});
		updateItems(childNodeRowsChooser, childNodeRowMetadataNames);
		updateItems(childNodeColumnsChooser, childNodeColumnMetadataNames);
		updateItems(selectedNodeRowsChooser, selectedNodeRowMetadataNames);
		updateItems(selectedNodeColumnsChooser, selectedNodeColumnMetadataNames);
	}
	
	/**
	 * Keeps the old selection when the new list still contains it. Otherwise a non-editable
	 * JComboBox keeps the first item, which adding to the emptied box selected.
	 */
	private static void updateItems(JComboBox cb, String[] items) {
		Object selection = cb.getSelectedItem();
		cb.removeAllItems();
		for (String item: items) {
			cb.addItem(item);
		}
		cb.setSelectedItem(selection);
	}
}
