/*
 * Builds a von Baeyer polycyclic skeleton from a bracket numbering list and one or two element
 * numbers. createParentMolecule writes SMILES with a label list that numbers the atoms in order,
 * reads it, and resets valence and implicit hydrogens on every atom. The one-element builder
 * repeats a single symbol, while the two-element builder alternates two symbols. Any failure while
 * building is reported as a NameImportException.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.NameImportException;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.RingNumber;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

public class VonBaeyerStr extends Str {
	@Override
	public Str cloneMe()
	{
		return this.clone();
	}

	/**
	 * The first three entries are the main bridge sizes; the later entries are RingNumbers giving
	 * each secondary bridge's size and end positions.
	 */
	protected LocantList numbering;

	protected int atom;

	@Override
	public Molecule createParentMolecule() {
		Molecule res = StructureLegacy.readMol(this.toSmiles());
		for(MolAtom a : res.getAtomArray())
		{
			a.setValenceProp(-1);
			// Hydrogens follow from each atom's ring bonds, not from a bracket of the SMILES.
			a.resetImplicitHcount();
		}
		return res;
	}

	/**
	 * -1 means every ring atom uses the element in atom.
	 */
	protected int atom2 = -1;

	/**
	 * When true, toSmiles lowercases the whole SMILES.
	 */
	protected boolean aromatic = false;

	public VonBaeyerStr(LocantList numbering, int atom, int atom2) {
		this.name = "VonBaeyer";
		this.numbering = numbering;
		this.atom = atom;
		this.atom2 = atom2;
	}

	public VonBaeyerStr(LocantList numbering, int atom) {
		this.name = "VonBaeyer";
		this.numbering = numbering;
		this.atom = atom;
	}

	@Override
	public boolean isCyclic() {
		return true;
	}

	protected String printValue() {
		String atom2 = this.atom2 == -1 ? "" : " " + this.atom2;
		return '"' + this.numbering.toString() + " " + this.atom + atom2 + '"';
	}

	private String toSmiles() {
		String smiles = getComplexRing();
		if (aromatic) {
			smiles = smiles.toLowerCase();
		}
		return smiles;
	}

	/**
	 * atom2 is passed as a1, so its element takes position 1 and every odd position after it. Any
	 * exception, including one from a numbering list that is too short, becomes the same fixed
	 * message.
	 */
	private String getComplexRing() {
		String retVal = null;
		String exmsg = "Invalid ring-numbering";
		try {
			if (atom2 != -1) {
				retVal = buildSmiles(this.numbering, atom2, atom);
			} else {
				retVal = buildSmiles(this.numbering, atom);
			}
		} catch (Exception e) {
			 throw new NameImportException(exmsg);
		}
		return retVal;
	}

	/**
	 * Writes main ring atom 1, the first bridge, the second bridgehead, and the second bridge,
	 * then closes the ring back to atom 1. For [2.2.1], atoms 1 through 6 form the ring, with 1
	 * and 4 as bridgeheads.
	 */
	private String buildSmiles(LocantList numbering, int a) {
		String atom = PeriodicSystem.getSymbol(a);
		// Two-letter symbols need brackets in SMILES; their hydrogens are counted after reading.
		if (atom.length() == 2) {
			atom = "[" + atom + "]";
		}
		StringBuffer retVal = new StringBuffer();
		StringBuffer numbers = new StringBuffer("|$");
		int locant = 0;
		int ringIndex = 1;
		RingUtil.appendAtom(retVal, numbers, atom, ++locant);
		retVal.append(ringIndex);
		for (int i = 0; i < numbering.getLocant(0).getValue(); i++) {
			RingUtil.appendAtom(retVal, numbers, atom, ++locant);
		}
		RingUtil.appendAtom(retVal, numbers, atom, ++locant);
		for (int i = 0; i < numbering.getLocant(1).getValue(); i++) {
			RingUtil.appendAtom(retVal, numbers, atom, ++locant);
		}
		retVal.append(ringIndex);
		// The second bridgehead's position is the first bridge size plus 2, so 4 for [2.2.1].
		int i = numbering.getLocant(0).getValue() + 2;
		int value = numbering.getLocant(2).getValue();
		RingUtil.appendBridge(retVal, numbers, 1, i, value, ++ringIndex, atom,
				++locant);
		// ++locant numbered the bridge's first atom, and this skips the rest, so the next bridge
		// starts after it. A zero-size bridge leaves the count unchanged.
		locant += numbering.getLocant(2).getValue() - 1;
		for (int i1 = 3; i1 < numbering.size(); i1++) {
			RingNumber ringnum = (RingNumber) numbering.getLocant(i1);
			int second = ringnum.getSecond();
			int first = ringnum.getFirst();
			int value1 = ringnum.getValue();
			RingUtil.appendBridge(retVal, numbers, second, first, value1,
					++ringIndex, atom, ++locant);
			locant += ringnum.getValue() - 1;
		}
		numbers.deleteCharAt(numbers.length() - 1);
		numbers.append("$|");
		return retVal.toString() + " " + numbers.toString();
	}

	private String buildSmiles(LocantList numbering, int a1, int a2) {
		String atom1 = PeriodicSystem.getSymbol(a1);
		String atom2 = PeriodicSystem.getSymbol(a2);
		// Two-letter symbols need brackets in SMILES; their hydrogens are counted after reading.
		atom1 = atom1.length() == 2 ? "[" + atom1 + "]" : atom1;
		atom2 = atom2.length() == 2 ? "[" + atom2 + "]" : atom2;
		StringBuffer retVal = new StringBuffer();
		StringBuffer numbers = new StringBuffer("|$");
		int locant = 0;
		int shift = 1;
		int ringIndex = 1;
		String[] atoms = { atom1, atom2 };
		// locant % 2 picks atoms[0] for odd positions and atoms[1] for even ones, since locant is
		// incremented only after the pick.
		RingUtil.appendAtom(retVal, numbers, atoms[locant % 2], ++locant);
		retVal.append(ringIndex);
		for (int i = 0; i < numbering.getLocant(0).getValue(); i++) {
			RingUtil.appendAtom(retVal, numbers, atoms[locant % 2], ++locant);
		}
		RingUtil.appendAtom(retVal, numbers, atoms[locant % 2], ++locant);
		for (int i = 0; i < numbering.getLocant(1).getValue(); i++) {
			RingUtil.appendAtom(retVal, numbers, atoms[locant % 2], ++locant);
		}
		retVal.append(ringIndex);
		int i = numbering.getLocant(0).getValue() + 2;
		int value = numbering.getLocant(2).getValue();
		RingUtil.appendBridge(retVal, numbers, 1, i, value, ++ringIndex,
				atoms, ++locant, shift);
		locant += numbering.getLocant(2).getValue() - 1;
		for (int i1 = 3; i1 < numbering.size(); i1++) {
			RingNumber ringnum = (RingNumber) numbering.getLocant(i1);
			// shift becomes 0 when atom1's symbol appears later in the SMILES written so far than
			// atom2's, and 1 otherwise. It is handed to appendBridge together with the alternating
			// symbols.
			String tmp = retVal.toString();
			if (tmp.lastIndexOf(atom1) > tmp.lastIndexOf(atom2))
				shift = 0;
			else
				shift = 1;
			int second = ringnum.getSecond();
			int first = ringnum.getFirst();
			int value1 = ringnum.getValue();
			RingUtil.appendBridge(retVal, numbers, second, first, value1,
					++ringIndex, atoms, ++locant, shift);
			locant += ringnum.getValue() - 1;
		}
		numbers.deleteCharAt(numbers.length() - 1);
		numbers.append("$|");
		return retVal.toString() + " " + numbers.toString();
	}
}
