package beldetia.alchemist.markushview;

import beldetia.alchemist.utils.AlchemistLinearMoleculeView;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Builds the nesting view: the scaffold followed by one fragment per R-group, joined by arrows
 * labelled with the R-group numbers.
 */
public final class MarkushLinearViewFactory {
    /**
     * This method creates the linear view panel with descriptors and arrows.
     * 
     * @param moleculeID the id of the molecule.
     * @param molecule the molecule
     * @param rGroupNumbers of the molecule.
     * 
     * @return a Panel with the Linear view.
     */
    public static JPanel createMarkushLinearView(
	                                         Integer moleculeID,
	                                         RgMolecule molecule, 
	                                         List<Integer> rGroupNumbers,
	                                         int dispOpts,
	                                         int dispOptsExt,
	                                         Color[] colors) {
        // rGroupNumbers must not be null; an empty list gives a view holding only the scaffold.
        JPanel panel = createEmptyMarkushLinearPanel(moleculeID, molecule);
        
        List<String> arrowTexts = new ArrayList<String>();
        List<Molecule> molecules = new ArrayList<Molecule>();
        
        // The scaffold is the fused graph union of the root structure (a copy: fuse moves the
        // atoms out of the graph fused).
        Molecule scaffold = new Molecule();
        scaffold.fuse((MoleculeGraph) molecule.getRoot().getGraphUnion().clone());
        
        if (colors != null) {
            MarkushViewerComponent.createDocumentFor(scaffold, colors);
        }
        
        scaffold.setGUIContracted(true);
        molecules.add(scaffold.cloneMoleculeWithDocument());
        
        // For [1, 2, 3] the arrows are R1, R2, R3 and the molecules are the scaffold, the R1
        // members holding R2, the R2 members holding R3, and all R3 members. There is always one
        // arrow fewer than molecules plus one.
        if (!rGroupNumbers.isEmpty()) {
            arrowTexts.add("R" + rGroupNumbers.get(0));
            
            if (rGroupNumbers.size() > 1) {
                for (int i = 0; i < rGroupNumbers.size() - 1; i++) {
                    arrowTexts.add("R" + rGroupNumbers.get(i + 1));
                    molecules.add(createMoleculeFromRGroup(molecule, rGroupNumbers.get(i),
                    		rGroupNumbers.get(i + 1), colors));
                }
                
            }
            
            molecules.add(createMoleculeFromRGroup(molecule, 
            		rGroupNumbers.get(rGroupNumbers.size() - 1),
            		null, colors));
        }
        
        
        panel.add(createLinearView(molecules, arrowTexts.toArray(new String[arrowTexts.size()]), dispOpts, dispOptsExt));
        
        return panel;
    }
    
    /**
     * Creates a molecule from the selected R groups.
     * 
     * @param molecule the molecule.
     * @param rGroupSearchAreaID the starting rgroup.
     * @param targetID the target rgroup, which will be hit first from the starting rgroup.
     * 
     * @return the created molecule.
     */
    private static Molecule createMoleculeFromRGroup(RgMolecule molecule, int rGroupSearchAreaID, Integer targetID, Color[] colors) {
        Molecule tmpMol = new Molecule();
        int index = molecule.findRgroupIndex(rGroupSearchAreaID);
        
        for (int i = 0; i < molecule.getRgroupMemberCount(index); i++) {
            MoleculeGraph graph = (MoleculeGraph) molecule.getRgroupMemberG(index, i).getGraphUnion().clone();
            
            if (targetID != null) {
                for (MolAtom atom : graph.getAtomArray()) {
                    // With a target, only members holding an atom with atomic number RGROUP whose
                    // R-group equals targetID are fused. With a null target, the else branch keeps
                    // every member.
                    if (atom.getAtno() == MolAtom.RGROUP && atom.getRgroup() == targetID) {
                        tmpMol.fuse(graph);
                    }
                }
            } else {
                tmpMol.fuse(graph);
            }
            
        }
        Molecule mol = tmpMol.cloneMolecule();
        
        if (colors != null) {
        	MarkushViewerComponent.createDocumentFor(mol, colors);
        }
        
        CleanUtil.arrangeComponents(mol, true, true);
        mol.setGUIContracted(true);
        
        return mol;
    }
    
    /**
     * This method creates a Panel, which is used for the Linear view.
     * 
     * @param moleculeID the id of the molecule.
     * 
     * @return a Panel to be used for the Linear view.
     */
    private static JPanel createEmptyMarkushLinearPanel(Integer moleculeID, Molecule molecule) {
        JPanel panel = new JPanel();
        panel.setBackground(Color.WHITE);
        // A null id leaves the panel without a titled border.
        if (moleculeID != null) {
            panel.setBorder(
        		BorderFactory.createTitledBorder(
    	            BorderFactory.createEmptyBorder(), 
    	            MoleculeTitleUtils.createSimpleMarkushTitle(molecule.getName(), moleculeID + 1, MoleculeTitleUtils.NO_RGROUP_NUMBER_NEEDED) + " nesting view"
	            )
	        );
        }
        
        // A 1x1 grid makes the single linear view fill the whole panel.
        panel.setLayout(new GridLayout(1, 1));
        
        return panel;
    }
    
    /**
     * This method skeleton creates the Linear View and sets its properties.
     * 
     * @param molecules the list of molecules to be built into the view.
     * @param arrowTexts the texts that will be above the arrows.
     * 
     * @return the Linear view component.
     */
    private static AlchemistLinearMoleculeView createLinearView(List<Molecule> molecules, String[] arrowTexts,
        int dispOpts, int dispOptsExt) {
	    final AlchemistLinearMoleculeView linear = new AlchemistLinearMoleculeView(1);
	    linear.setShowArrows(true);
	    linear.setMoleculeList(molecules, Collections.<Object, Integer>emptyMap(), arrowTexts);
	    
	    linear.setBackground(Color.WHITE);
	    linear.setDispOpts(dispOpts);
	    linear.setDispOptsExt(dispOptsExt);
	    
	    // Without this, the linear view keeps the layout computed for its previous size.
	    linear.addComponentListener(new ComponentAdapter() {
	        @Override
	        public void componentResized(ComponentEvent e) {
	            linear.redoLayout();
	            linear.repaint();
	        }
	    });
	    
	    return linear;
    }
    
}
