package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/*
 * The "nor" prefix: removes the locanted atom from the parent structure.
 */
public class Nor extends Str {
	
	Nor() {
		super("nor");
	}
	
	/**
	 * Requires exactly one locant, and the atom at that position in the parent must have a single
	 * bond. That atom is deleted from the parent molecule.
	 */
	protected void connectToParent(Str parent) {
		Locant l = locantInParent.getSingleLocant();
		if (l == null)
			throw new RuntimeException("Unlocanted nor not supported yet");
		MolAtom toRemove = parent.getAtom(l);
		// This is brute-force, in the name it is not noted if the remaining hydrogen should 
		// be on the particular atom too or it can be moved 
		// TODO support ring size limits (more/less)
		if (toRemove.getBondCount() != 1)
			throw new RuntimeException("Expecting a single bond on the nor atom");
		parent.getMol().removeAtom(toRemove);
	}
	
	public Str cloneMe() {
		return this;
	}
	/**
	 * nor only edits its parent and never builds a molecule of its own.
	 */
	public Molecule createParentMolecule() {
		throw new RuntimeException("nor should not be generated");
	}
}
