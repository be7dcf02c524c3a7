/*
 * Builds an unbranched chain from one repeated hetero atom, or an alternating chain from two, with
 * locants numbered from 1. The name records the atoms and the multiplicity.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class HeteroChainStr extends Str {
	final HeteroAtomStr atom;
	/**
	 * Null for a single-element chain.
	 */
	final HeteroAtomStr atom2;
	final int mul;
	
	public HeteroChainStr(HeteroAtomStr atom, int multiplicity) {
		this(atom, null, multiplicity);
	}
	
	public HeteroChainStr(HeteroAtomStr atom1, HeteroAtomStr atom2, int multiplicity) {
		name = "HeteroChain " + atom1;
		if (atom2 != null)
			name += "-" + atom2;
		name += " \u00D7" + multiplicity;
		atom = atom1;
		this.atom2 = atom2;
		mul = multiplicity;
	}
	
	public boolean hasBoth() {
		return atom2 != null;
	}
	
	public int getMultiplicity() {
		return mul;
	}
	
	protected String printValue() {
		String atom2 = this.atom2 == null ? "" : " " + this.atom2;
		return "\"" + atom + atom2 + " " + mul + '"';
	}
	
	public boolean checkSyntax(ArrayList<Token> tokenlist) {
		return true;
	}
	
	@Override
	public Str cloneMe() {
		return clone();
	}
	
	@Override
	public Molecule createParentMolecule() {
		Molecule res = Util.newMolecule();
		MolAtom prev = null;
		int locant = 1;
		// With one element the chain has mul atoms, so mul 0 gives an empty molecule.
		if (atom2 == null) {
			for (int i = mul; --i >= 0; ) {
				MolAtom a = new MolAtom(atom.getAtno());
				setLocant(a, Integer.toString(locant++));
				res.add(a);
				if (prev != null)
					res.add(new MolBond(prev, a));
				prev = a;
			}
		} else {
			// With two elements the chain starts and ends with atom2 and has 2*mul-1 atoms: mul 3
			// gives atom2, atom, atom2, atom, atom2 at locants 1 to 5.
			MolAtom a1, a2;
			a2 = new MolAtom(atom2.getAtno());
			res.add(a2);
			setLocant(a2, Integer.toString(locant++));
			prev = a2;
			
			for (int i = mul; --i > 0; ) {
				a1 = new MolAtom(atom.getAtno());
				res.add(a1);
				setLocant(a1, Integer.toString(locant++));
				if (prev != null)
					res.add(new MolBond(prev, a1));
					
				a2 = new MolAtom(atom2.getAtno());
				res.add(a2);
				setLocant(a2, Integer.toString(locant++));
				res.add(new MolBond(a1, a2));
				prev = a2;
			}
		}
		return res;
	}
	
	public int getAtom() {
		return atom.getAtno();
	}
	
	public int getAtom2() {
		// -1 signals a single-element chain.
		if (atom2 == null)
			return -1;
		return atom2.getAtno();
	}
}
