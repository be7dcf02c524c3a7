/*
 * Holds one hetero atom parsed from a name: its element number and an optional +1 charge, both
 * read from a symbol string. Instances are made from tokens, and they cannot act as a parent
 * structure.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

public class HeteroAtomStr extends Str {
	private int atno;
	private int charge;

	/**
	 * An existing hetero atom token is cloned, and the thi token is mapped to sulfur.
	 */
	public static HeteroAtomStr create(Token t) {
		if (t instanceof HeteroAtomStr)
			return ((HeteroAtomStr) t).cloneMe();
		if (t.is("thi"))
			return create("thi", "S");
		return create(t.getName(), t.getValue());
	}
	
	public static HeteroAtomStr create(String name, String representation) {
		return new HeteroAtomStr(name, representation);
	}

	public HeteroAtomStr(String name, int atno) {
		super(name);
		this.atno = atno;
	}

	private HeteroAtomStr(String name, String representation) {
		super(name);
		// In a bracketed form the two characters after the bracket are taken as the symbol, so
		// [Se] gives Se, and the charge stays 0.
		if (representation.startsWith("[")) {
			representation = representation.substring(1, 3);
			atno = PeriodicSystem.getAtomicNumber(representation);
			return;
		}
		// A trailing plus sets the charge to 1 and is removed before lookup, so N+ gives nitrogen
		// with charge 1.
		if (representation.endsWith("+")) {
			charge = 1;
			representation = representation.substring(0, representation.length()-1);
		}
		atno = PeriodicSystem.getAtomicNumber(representation);
	}
	
	@Override
	public boolean isMonoAtomic() {
		return true;
	}

	@Override
	public boolean cannotBeParent() {
		return true;
	}
	
	protected String printValue() {
		return getValue();
	}
	
	@Override
	public HeteroAtomStr cloneMe() {
		return (HeteroAtomStr) clone();
	}

	public int getRadicalMultiplicity() {
		return 0;
	}
	
	public int getAtno() {
		return atno;
	}
	
	public int getCharge() {
		return charge;
	}
	
	public String getSymbol() {
		return PeriodicSystem.getSymbol(atno);
	}
	
	@Override
	protected MolAtom[] getConnectionPointInParent(Str str) {
		// For thia, selena and tellura, the first two-bonded oxygen in the parent is the
		// replacement site; otherwise the result is null.
		if (is("thia") || is("selena") || is("tellura"))
			for (MolAtom a : str.parentAtoms())
				if (a.getAtno() == 8 && a.getBondCount() == 2)
					return new MolAtom[]{a};
		
		return null;
	}
	
	@Override
	public Molecule createParentMolecule() {
		throw new RuntimeException("Should not happen");
	}
	
	@Override
	public MolAtom getAtomInCore(Locant l) {
		return null;
	}
}
