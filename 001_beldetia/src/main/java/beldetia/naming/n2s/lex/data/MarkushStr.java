/*
 * Token for a Markush structure that can take a carbon atom range as locants and records it as a
 * text note on its first atom. Each construction registers the name in a static set shared by all
 * instances, read by isMarkush(String), and marks the global N2S state as generic. consume stores
 * the locants, and generate later reads them back.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.N2S;
import beldetia.struc.MolAtom;

import java.util.HashSet;

public class MarkushStr extends StructureToken {

	private static final HashSet<String> markushNames = new HashSet<String>();

	public static boolean isMarkush(String name) {
		return markushNames.contains(name);
	}

	public MarkushStr(String name, String struc) {
		super(name, struc);
		markushNames.add(name);
		N2S.getState().generic = true;
	}
	@Override
	public boolean isMarkush() {
		return true;
	}
	//---------------------
	// Particular implementation
	private LocantList rangeLocants = new LocantList();

	static final String TEXTNOTES = "TEXTNOTES";
	
	@Override
	public boolean consume(LocantList locants, int mul) {
		// Accepts only when mul is -1 and every locant is an AtomLocant on carbon with a positive
		// index.
		if (mul != -1)
			return false;
		for (Locant l : locants.getLocantsList()) {
			if (!(l instanceof AtomLocant))
				return false;
			AtomLocant al = (AtomLocant)l;
			if (al.getAtno() != 6)
				return false;
			if (al.getLocantIndex() <= 0)
				return false;
		}
		rangeLocants.tryAddLocant(locants);
		return true;
	}
	@Override
	public void generate() {
		super.generate();
		if (rangeLocants.size() == 0)
			return;
		if (rangeLocants.size() == 2) {
			AtomLocant l0 = (AtomLocant)rangeLocants.getLocant(0);
			AtomLocant l1 = (AtomLocant)rangeLocants.getLocant(1);
			MolAtom a = getMol().getAtom(0);
			// Writes the second locant's index first: locants C1 then C4 give the note "C4-1".
			a.putProperty(TEXTNOTES, "C" + l1.getLocantIndex() + "-" + l0.getLocantIndex());
		} else {
			throw new RuntimeException("Unexpected number of range locants in " + this);
		}
	}
	@Override
	public String toString() {
		if (rangeLocants.hasLocant())
			return "[" + rangeLocants + "]" + super.toString();
		return super.toString();
	}
}
