/*
 * Shows one molecule at a time in a pannable, zoomable MoleculeViewComponent, chosen from a combo
 * box filled by setMoleculeComboBoxModelContent. The chosen position is kept in selectedIndex.
 * repaintView pushes it into the combo, swaps in the selected molecule and then zooms to that
 * entry's R-groups from selectedRGroups. Combo selections, resizes of the panel or the view, and
 * new R-group sets all end in repaintView.
 */
package beldetia.alchemist.markushview;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.swing.moleculeview.MoleculeViewComponent;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class MarkushMoleculeFullViewPanel extends JPanel {
	private JComboBox molecules = null;
	private MoleculeViewComponent view = null;
	/**
	 * Indexed in parallel with the combo entries; each set holds the R-group numbers to zoom to
	 * for that molecule.
	 */
	private List<Set<Integer>> selectedRGroups = null;
	/**
	 * The index that repaintView applies to the combo on each redraw.
	 */
	private int selectedIndex = 0;
	private MarkushListCellRenderer renderer;
	private MolPainterCommon common;
	
	/**
	 * The Constructor of the class.
	 */
	public MarkushMoleculeFullViewPanel(MolPainterCommon common) {
		super(new BorderLayout());
		this.common = common;
		createGUI();
	}
	
	/**
	 * This method creates the GUI components.
	 */
	private void createGUI() {
		setMinimumSize(new Dimension(100,100));
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				super.componentResized(e);
				repaintView();
			}
			
		});
		JPanel comboPanel = new JPanel(new GridLayout(1,1));
		JPanel moleculePanel = new JPanel(new GridLayout(1,1));
		molecules = new JComboBox();
		renderer = new MarkushListCellRenderer();
		molecules.setRenderer(renderer);
		molecules.setEditable(false);
		molecules.setMaximumRowCount(15);
		molecules.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Records the user's choice so later repaints keep it, then redraws.
				selectedIndex = molecules.getSelectedIndex();
				repaintView();
			}
			
		});
		
		view = new MoleculeViewComponent(common);
		view.setMinimumSize(new Dimension(50,50));
		view.setResizeOnDoubleClick(true);
		view.setTranslateEnabled(true);
		view.setZoomEnabled(true);
		view.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				repaintView();
			}
		});
		
		
		comboPanel.add(molecules);
		moleculePanel.add(view);
		this.add(comboPanel, BorderLayout.NORTH);
		this.add(moleculePanel, BorderLayout.CENTER);
		validate();
	}
	
	
	/**
	 * This method sets the selectedRGroups.
	 * 
	 * @param selectedRGroups
	 */
	public void setSelectedRGroups(List<Set<Integer>> selectedRGroups) {
		this.selectedRGroups = selectedRGroups;
		repaintView();
	}
	
	/**
	 * This method sets the index of the selected molecule
	 * 
	 * @param index
	 */
	
	public void setSelectedIndex(Integer index) {
		// A null index resets to the first entry and recentres the current molecule. No repaint
		// happens here; the next repaintView applies the stored index.
		int newIndex = index == null ? 0 : index.intValue();
		
		if (index == null) {
			centerizeMolecule();
		}
		
		this.selectedIndex = newIndex;
	}

	/**
	 * Centerizes the molecule within the view, if there is one.
	 */
	private void centerizeMolecule() {
		if (view != null && view.getMolecule() != null) {
			view.centerize();
		}
	}
	
	/**
	 * Fills the combo box with copies of the given molecules; null clears it.
	 * 
	 * @param moleculeList
	 */
	public void setMoleculeComboBoxModelContent(List<RgMolecule> moleculeList) {
		if (moleculeList == null) {
			// A null list empties the combo and swaps in the default renderer in place of the
			// Markush one.
			molecules.setModel(new DefaultComboBoxModel());
			molecules.setRenderer(new DefaultListCellRenderer());
			return;
		}
		
	    Molecule[] mols = new Molecule[moleculeList.size()];
	    for (int i = 0; i < moleculeList.size(); i++) {
	    	mols[i] = moleculeList.get(i).cloneMoleculeWithDocument();
	    }
		molecules.setModel(new MarkushViewComboBoxModel(mols));
		molecules.setRenderer(renderer);
		// Index 0 is selected unconditionally, so the list is expected to be non-empty.
		molecules.setSelectedIndex(0);
		molecules.setSelectedItem(molecules.getModel().getElementAt(0));
		// The combo is enabled only when there is more than one molecule to choose from.
		if(moleculeList.size() > 1){
			molecules.setEnabled(true);
		}
		else{
			molecules.setEnabled(false);
		}
	}
	
	/**
	 * Repaints the molecule view.
	 */
	private void repaintView() {
		try {
		    // JComboBox throws IllegalArgumentException for an index outside the model, for
		    // example before any molecules are loaded; the repaint is then skipped.
		    molecules.setSelectedIndex(selectedIndex);
		} catch (IllegalArgumentException ex) {
		    return;
		}
	    
	    if (view.getMolecule() != null) {
	        // The outgoing molecule is expanded again before the selected one is contracted.
	        view.getMolecule().setGUIContracted(false);
	    }
	    
	    Molecule currentMolecule = (Molecule)molecules.getModel().getSelectedItem();
	    currentMolecule.setGUIContracted(true);
	    // The view gets a new molecule only when the selection changed, so its current pan and
	    // zoom are not reset on plain resizes.
	    if (currentMolecule != view.getMolecule()) {
	    	view.setMolecule(currentMolecule);
	    }
	    
	    zoom();
	}
	
	/**
	 * Zooms to the selected R groups of the molecule.
	 */
	public void zoom() {
		if (selectedRGroups != null && !selectedRGroups.isEmpty()) {
			// Zooms only when the set for the current combo index is non-empty. For example, with
			// [{1,2},{}] and index 1, the view is left as is.
			if (!selectedRGroups.get(molecules.getSelectedIndex()).isEmpty()) {
				view.zoomToRGroups(selectedRGroups.get(molecules.getSelectedIndex()));
			}
		}
	}
	
	/**
	 * Sets the painter settings and applies its display options to the view.
	 * 
	 * @param common
	 */
	public void setMolPainterCommon(MolPainterCommon common) {
		this.common = common;
		if (this.view != null) {
			// Pushes the new painter's display option flags onto the existing view.
			view.setDisplayOptions(common.getDispopts(), common.getDispoptsExt());
		}
	}
}
