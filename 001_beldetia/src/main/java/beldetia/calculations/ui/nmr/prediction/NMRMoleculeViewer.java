/*
 * Sets out what a Swing component must offer to show a molecule and colour-mark the atoms of a
 * multiplet. Subclasses supply the molecule storage, the drawing and the atom-number display.
 */
package beldetia.calculations.ui.nmr.prediction;

import beldetia.calculations.nmr.Multiplet;
import beldetia.struc.Molecule;

import java.awt.Color;

import javax.swing.JComponent;

public abstract class NMRMoleculeViewer extends JComponent {
	public static final String PROPERTY_KEY_MOLECULE = "molecule";
	
	public abstract void markAtoms(Multiplet multiplet, Color color);
	
	public abstract void removeColorMark(Color color);
	
	public abstract void removeColorMarks();
	
	public abstract void setAtomNumbersVisible(boolean isVisible);
	
	public abstract void setMolecule(Molecule structure);
	
	public abstract Molecule getMolecule();	
}
