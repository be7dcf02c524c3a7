/*
 * Shows one panel at a time from a list, with Previous and Next buttons on the right, and keeps a
 * parallel list of tree nodes in step with it. Each move flips the tagged flag of the node being
 * left and of the node reached, so if one node starts tagged, the tag follows the shown panel.
 * Each move then fires a "nodesUpdated" property change. setContent loads both lists and starts at
 * index 0. resetLinears clears the view and can show a label instead.
 */
package beldetia.alchemist.markushview;

import beldetia.alchemist.utils.moleculetree.AlchemistTreeNode;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MarkushNestingViewPanel extends JPanel {

	private List<JPanel> linears;
	private List<AlchemistTreeNode> nodes;
	private JPanel linearPanel;
	private JPanel buttonPanel;
	private JButton previousButton;
	private JButton nextButton;
	/**
	 * Index into both linears and nodes; the buttons are enabled so that it stays within 0 to
	 * linears.size() - 1.
	 */
	private int currentLinearIndex = 0;

	public static final String PROPERTY_KEY_NODES_UPDATED = "nodesUpdated";

	public MarkushNestingViewPanel() {
		super(new BorderLayout());

		linearPanel = new JPanel(new GridLayout(1, 1));
		buttonPanel = new JPanel(new GridLayout(2, 1));
		previousButton = new JButton("Previous");
		previousButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				changeCurrentIndex(false);
				// After stepping back, index 0 has no predecessor, so Previous goes off. Reaching
				// size - 2 means the last panel was just left, so Next comes back on: with three
				// panels, going from 2 to 1 enables Next.
				if (currentLinearIndex == 0) {
					previousButton.setEnabled(false);
				}
				if (currentLinearIndex == linears.size() - 2) {
					nextButton.setEnabled(true);
				}
				linearPanel.removeAll();
				linearPanel.add(linears.get(currentLinearIndex));
				linearPanel.validate();
				linearPanel.repaint();
				fireChanged();
			}
		});
		previousButton.setEnabled(false);
		nextButton = new JButton("Next");
		nextButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				changeCurrentIndex(true);
				// Mirror of the Previous handler: with three panels, moving from 1 to 2 disables
				// Next, and moving from 0 to 1 enables Previous.
				if (currentLinearIndex == linears.size() - 1) {
					nextButton.setEnabled(false);
				}
				if (currentLinearIndex == 1) {
					previousButton.setEnabled(true);
				}
				linearPanel.removeAll();
				linearPanel.add(linears.get(currentLinearIndex));
				linearPanel.repaint();
				linearPanel.validate();
				fireChanged();
			}
		});
		nextButton.setEnabled(false);
		buttonPanel.setMinimumSize(new Dimension(500, 1));
		linearPanel.setMinimumSize(new Dimension(1, 1));
		buttonPanel.add(previousButton);
		buttonPanel.add(nextButton);
		this.add(linearPanel, java.awt.BorderLayout.CENTER);
		this.add(buttonPanel, java.awt.BorderLayout.EAST);

	}

	private void changeCurrentIndex(boolean increase) {
		int change = increase ? 1 : -1;

		// untag the node being left, then tag the newly shown one
		changeNodeTag(currentLinearIndex);
		// Flipping rather than setting relies on the old node being the tagged one; an index with
		// no node is skipped by changeNodeTag.
		currentLinearIndex += change;
		changeNodeTag(currentLinearIndex);
	}

	private void fireChanged() {
		// Old and new values differ, so the event is always delivered to listeners.
		this.firePropertyChange(PROPERTY_KEY_NODES_UPDATED, false, true);
	}

	private void changeNodeTag(int index) {
	
		// Fewer nodes than panels is allowed: indices with no node, and null entries, are ignored.
		if ((this.getNodes() == null) || (this.getNodes().size() <= index)) {
			return;
		}
		AlchemistTreeNode node = this.getNodes().get(index);
		if (node != null) {
			node.setTagged(!node.isTagged());
		}

	}

	public void setContent(List<JPanel> linears, List<AlchemistTreeNode> nodes) {
		// The reset puts the index back to 0, so below Previous stays disabled and Next is enabled
		// only when there are at least two panels.
		resetLinears(null);
		if (linears != null && !linears.isEmpty()) {

			if (linears.size() > 1) {
				previousButton.setEnabled(currentLinearIndex != 0);
				nextButton.setEnabled(currentLinearIndex != linears.size() - 1);
			}
			linearPanel.removeAll();
			linearPanel.add(linears.get(0));
		}
		this.linears = linears;
		this.nodes = nodes;
		if (nodes != null && !nodes.isEmpty()) {
			// Tags the node of the first panel; no property change is fired here.
			changeNodeTag(currentLinearIndex);
		}
		linearPanel.repaint();
		linearPanel.validate();
	}

	public void resetLinears(JLabel label) {
		linearPanel.removeAll();
		if (label != null) {
			linearPanel.add(label);
		}
		currentLinearIndex = 0;
		previousButton.setEnabled(false);
		nextButton.setEnabled(false);
		linearPanel.repaint();
		linearPanel.validate();
	}

	public List<AlchemistTreeNode> getNodes() {
		return this.nodes;
	}
}
