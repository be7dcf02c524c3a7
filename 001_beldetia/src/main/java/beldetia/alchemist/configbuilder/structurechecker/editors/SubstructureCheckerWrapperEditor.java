/*
 * Extends the wrapper editor so that, after the base refresh of the fixer widgets, the Fix button
 * and the fixer combo are enabled only when the checker's reaction SMARTS imports as a reaction.
 * The refresh is repeated on each change from the wrapped checker, so edits to the SMARTS update
 * these widgets.
 */
package beldetia.alchemist.configbuilder.structurechecker.editors;

import beldetia.alchemist.configbuilder.structurechecker.configelements.StructureCheckerWrapper;
import beldetia.checkers.SubstructureChecker;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.beans.PropertyChangeEvent;

/**
 * 
 * Enables the fix options only if the reaction SMARTS of the substructure checker represents a reaction
 *
 */
public class SubstructureCheckerWrapperEditor extends StructureCheckerWrapperEditor {

	@Override
	protected void updateFixers() {
		super.updateFixers();
		
		// For a SubstructureChecker, a failed import or a non-reaction result disables both
		// widgets. A reaction enables both, whatever the current fix mode.
		if (((StructureCheckerWrapper) getElement()).getItem() instanceof SubstructureChecker) {
			final SubstructureChecker item = (SubstructureChecker) ((StructureCheckerWrapper) getElement()).getItem();
			try{
				final Molecule mol = MolImporter.importMol(item.getReactionSmarts());
				if(mol.isReaction()){
					getFixersCombo().setEnabled(true);
					getFixRadio().setEnabled(true);
				}else{
					getFixersCombo().setEnabled(false);
					getFixRadio().setEnabled(false);
				}	
			}catch (Exception e){
				getFixersCombo().setEnabled(false);
				getFixRadio().setEnabled(false);
			}
		}
		// Unlike the base class, both widgets stay visible even when no fixers were found.
		getFixersCombo().setVisible(true);
		getFixRadio().setVisible(true);
	}
	
	@Override
	protected void handleElementChange(PropertyChangeEvent evt) {
		super.handleElementChange(evt);
		// Runs for every event, including those during initialize, because only the re-fire in the
		// superclass checks the initializing flag.
		updateFixers();
	}	
}
