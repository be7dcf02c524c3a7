package beldetia.alchemist.configbuilder.structurechecker.configelements;

import beldetia.checkers.FixMode;
import beldetia.checkers.SubstructureChecker;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

/**
 * 
 * In fix mode this element is only valid if the reaction SMARTS of the
 * wrapped substructure checker represents a reaction.
 *
 */
public class SubstructureCheckerWrapper extends StructureCheckerWrapper {
	
	@Override
	protected void validate() {
		super.validate();
		 // This can only lower the base result, never raise it. In FIX mode the reaction SMARTS
		 // must import as a reaction, and any import exception also makes the element invalid.
		 if (getFixMode() == FixMode.FIX) {
			    String smarts = ((SubstructureChecker) getItem()).getReactionSmarts();
				try{
					Molecule mol = MolImporter.importMol(smarts);
					if(!mol.isReaction()){
						setValid(false);
					}
				}catch (Exception e){
					setValid(false);
				}
	      }
	}
}
