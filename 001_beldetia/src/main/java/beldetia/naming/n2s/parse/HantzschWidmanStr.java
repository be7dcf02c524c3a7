/*
 * Turns a parsed Hantzsch-Widman ring name into a ring molecule. create checks the hetero atom
 * prefixes and the ending, derives the ring size and aromaticity, and normalizes word or numeric
 * locants, returning null for any combination it rejects. createParentMolecule later decides where
 * each hetero atom sits, then builds the ring position by position, taking each position's atom
 * from getHeteroAt. The hetero atom list is the caller's own, and its entries receive their ring
 * locants here, so they must be placed before getHeteroAt is used.
 */
package beldetia.naming.n2s.parse;

import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.SpecialLocant;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.Misc;

import java.util.ArrayList;

public class HantzschWidmanStr extends Str {
	private int ringSize;
	private boolean aromatic;
	private boolean oline;
	private boolean iso;

	/**
	 * This is the caller's list itself, not a copy, and createParentMolecule writes each entry's
	 * ring locant into it.
	 */
	private ArrayList<HeteroAtomStr> heteroAtoms;
	
	public static HantzschWidmanStr create(LocantList locants, ArrayList<HeteroAtomStr> heteros, 
			String ending, boolean iso) {
		
		Boolean aromatic;
		int ringSize;
		// The bare pair imid + azo with no ending is accepted as a five-membered aromatic ring,
		// while any other hetero list needs an ending.
		if (is(heteros, ending, "imid", "azo", null)) {
			ringSize = 	5;
			aromatic = true;
		} else {
			if (ending == null)
				return null;
			
			// A saturated -ane ring is accepted only when every hetero atom is a chalcogen.
			if (UtilLegacy.isName(ending, "ane"))
				for (HeteroAtomStr h : heteros)
					if (!Chem.isChalcogen(h.getAtno()))
						return null;
			
			ringSize = getRingSize(ending, heteros.get(heteros.size()-1));
			if (ringSize == -1)
				return null;
			
			aromatic = isAromatic(ending);
			if (aromatic == null)
				return null;
		}
		
		// A first prefix starting with pyr is valid only in a five-membered ring.
		if (heteros.get(0).getName().startsWith("pyr"))
			if (ringSize != 5)
				return null;

		if (locants != null) {
			// Word locants become fixed positions: sym gives 1,3,5 for three hetero atoms in a
			// six-ring, 1,2,4,5 for four, and 1,2,4 for three in a five-ring; asym gives 1,2,4 and
			// vicinal gives 1,2,3, both only for three hetero atoms in a five- or six-ring.
			if (locants.is(SpecialLocant.sym)) {
				if (ringSize == 6 && heteros.size() == 3)
					locants = LocantList.simpleList(1, 3, 5);
				else if (ringSize == 6 && heteros.size() == 4)
					locants = LocantList.simpleList(1, 2, 4, 5);
				else if (ringSize == 5 && heteros.size() == 3)
					locants = LocantList.simpleList(1, 2, 4);
				else
					return null;
			} else if (locants.is(SpecialLocant.asym)) {
				if ((ringSize != 5 && ringSize != 6) || heteros.size() != 3)
					return null;
				else
					locants = LocantList.simpleList(1, 2, 4);
			} else if (locants.is(SpecialLocant.vicinal)) {
				if ((ringSize != 5 && ringSize != 6) || heteros.size() != 3)
					return null;
				else
					locants = LocantList.simpleList(1, 2, 3);
			} else {
				// Other locants are expanded to the hetero count and must then pair with the
				// hetero atoms one to one.
				locants = locants.expandOMP(heteros.size());
				if (locants.size() != heteros.size())
					return null;
			}
		}
			

		HantzschWidmanStr hw = new HantzschWidmanStr(ringSize, heteros, aromatic, "oline".equals(ending), iso);
		if (locants != null)
			hw.locantsBefore = locants;
		
		return hw;
	}
	
	/**
	 * True when ending equals the last component and the hetero names match the earlier components
	 * position by position; for example, imid, azo, null matches exactly two hetero atoms named
	 * imid and azo with no ending.
	 */
	private static boolean is(ArrayList<HeteroAtomStr> heteros, String ending, String... components) {
		if (!Misc.isEqual(components[components.length-1], ending))
			return false;
		if (heteros.size() != components.length-1)
			return false;
		for (int i = components.length-1; --i >= 0; ) {
			if (!components[i].equals(heteros.get(i).getName()))
				return false;
		}
		return true;
	}
	
	@Override
	public boolean isCyclic() {
		return true;
	}
	
	/**
	 * For an -oline ring, returns the loop index that createParentMolecule uses for the one double
	 * bond: 2 with no locant, otherwise the single locant 2 or 4, and anything else throws. Index
	 * 2 puts the double bond between ring positions 2 and 3. The locant is removed from the list.
	 */
	private int getDoubleBondPosition() {
		if (!oline)
			return -1;
		LocantList l = getLocantsBefore();
		if (l == null)
			return 2;
		if (l.size() != 1)
			throw new RuntimeException("imidazoline");
		Locant loc = l.removeLocant(0);
		if (loc.getValue() == 2)
			return 2;
		if (loc.getValue() == 4)
			return 4;
		throw new RuntimeException("imidazoline");
	}
	
	@Override
	public Molecule createParentMolecule() {
		// Locants taken by suffixes are dropped so they are not read as hetero positions.
		if (locantsBefore != null)
			if (useLocantsForSuffixes(locantsBefore, true))
				locantsBefore = null;
						 
		// Locants that match the hetero count are assigned in order and then discarded.
		if (locantsBefore != null && locantsBefore.size() == heteroAtoms.size()) {
			int n = 0;
			for (Locant l : locantsBefore.getLocantsList())
				heteroAtoms.get(n++).setLocantInParent(l);
			locantsBefore = null;
		} else if (heteroAtoms.get(0).getLocantInParent() == null) {
			LocantList locants = null;
			// Without locants, the pyr + az pair and iso names get positions 1,2; otherwise
			// RevolutionParser places the hetero atoms using only the ring size.
			if (is(heteroAtoms, null, "pyr", "az", null))
				locants = LocantList.simpleList(1, 2);
			else if (iso)
				locants = LocantList.simpleList(1, 2);
			
			RevolutionParser.setLocants(heteroAtoms, locants, ringSize);
		}

		// A fixed double bond makes the ring non-aromatic, so all other bonds become single.
		int doubleBond = getDoubleBondPosition();
		if (doubleBond != -1)
			aromatic = false;
		
		int bondType = aromatic ? MolBond.AROMATIC : MolBond.SINGLE;
		String currentN = "N";
		Molecule res = Util.newMolecule();
		for (int i = 0; i < ringSize; ++i) {
			HeteroAtomStr hetero = getHeteroAt(i+1);
			int atno;
			if (hetero == null) {
				atno = 6;
			} else
				atno = hetero.getAtno();
			MolAtom a = new MolAtom(atno);
			if (hetero != null)
				hetero.getLocantInParent().getLocant(0).applyTo(a);
			
			addLocant(a, Integer.toString(i+1));
			// Each nitrogen also gets a label N, N', N'' and so on, in ring order.
			if (atno == 7) {
				addLocant(a, currentN);
				currentN += "'";
			}
			
			res.add(a);
			
			if (i == 0)
				Util.enableDefaultHydro(a);
			
			int bond;
			if (doubleBond == i)
				bond = MolBond.DOUBLE;
			else
				bond = bondType;
			if (i > 0)
				res.add(new MolBond(res.getAtom(i-1), a, bond));
			// The closing bond always uses the base bond type, so the double bond never falls
			// here.
			if (i == ringSize-1)
				res.add(new MolBond(res.getAtom(0), a, bondType));
		}
		Util.valenceCheck(res);

		// After the valence check, the first atom that still has implicit hydrogens becomes the
		// default attachment point.
		for (int i = 0; i < ringSize; ++i) {
			MolAtom a = res.getAtom(i);
			if (a.getImplicitHcount() > 0) {
				addLocant(a, "defCon");
				addLocant(a, "defaultRadical");
				break;
			}
		}
		
		return res;
	}
	
	/**
	 * Searches linearly by simple locant, so every hetero atom must already have its locant in the
	 * parent; a miss means carbon.
	 */
	private HeteroAtomStr getHeteroAt(int locant) {
		for (HeteroAtomStr hetero : heteroAtoms)
			if (hetero.getLocantInParent().getSimpleLocant().getValue() == locant)
				return hetero;
		return null;
	}

	private HantzschWidmanStr(int ringSize, ArrayList<HeteroAtomStr> heteroAtoms, 
			boolean aromatic, boolean oline, boolean iso) {
		name = "HW";
		this.ringSize = ringSize;
		this.aromatic = aromatic;
		this.oline = oline;
		this.heteroAtoms = heteroAtoms;
		this.iso = iso;
	}
	
	@Override
	public Str cloneMe() {
		return clone();
	}
	
	/**
	 * Prefix endings fix the size directly. Six-membered endings are checked against the last
	 * hetero atom's group, with inine and inane tested before ine. Returns -1 when nothing fits.
	 */
	private static int getRingSize(String ending, HeteroAtomStr h) {
		if (ending.startsWith("ir"))
			return 3;
		if (ending.startsWith("et"))
			return 4;
		if (ending.startsWith("ol"))
			return 5;
		if (ending.startsWith("ep"))
			return 7;
		if (ending.startsWith("oc"))
			return 8;
		if (ending.startsWith("on"))
			return 9;
		if (ending.startsWith("ec"))
			return 10;
		
		int atno = h.getAtno();
		if (UtilLegacy.isName(ending, "ane")) {
			if (Chem.getHantzschWidmanGroup(atno) != Chem.HantzschWidmanGroup.Group6A)
				return -1;
			return 6;
		} else if (UtilLegacy.isName(ending, "inine")) {
			if (Chem.getHantzschWidmanGroup(atno) != Chem.HantzschWidmanGroup.Group6C)
				return -1;
			return 6;
		} else if (UtilLegacy.isName(ending, "inane")) {
			Chem.HantzschWidmanGroup group = Chem.getHantzschWidmanGroup(atno);
			if (group != Chem.HantzschWidmanGroup.Group6B && group != Chem.HantzschWidmanGroup.Group6C)
				return -1;
			return 6;
		} else if (UtilLegacy.isName(ending, "ine")) {
			Chem.HantzschWidmanGroup group = Chem.getHantzschWidmanGroup(atno);
			if (group != Chem.HantzschWidmanGroup.Group6A 
					&& group != Chem.HantzschWidmanGroup.Group6B 
					&& !h.is("phosphor"))
				return -1;
			return 6;
		}
		
		return -1;
	}
	
	private static Boolean isAromatic(String ending) {
		// Saturated endings are tested first because idine also ends in ine. Null marks an unknown
		// ending, which create rejects.
		if (ending.endsWith("ane") || ending.endsWith("an") || ending.endsWith("idine") || ending.endsWith("idin"))
			return false;
		if (ending.endsWith("ine") || ending.endsWith("in") || UtilLegacy.isName(ending, "irene") || 
				UtilLegacy.isName(ending, "ete") || UtilLegacy.isName(ending, "ole"))
			return true;
		if ("olid".equals(ending))
			return false;
		return null;
	}
	
	@Override
	public void addSubstituent(Locant locant, Str substituent) {
		if (locant == null && substituent.is("benz"))
			throw new RuntimeException("Unrecognized benzofused");
		super.addSubstituent(locant, substituent);
	}
	
	@Override
	public void addDefaultLocantsFrom(Molecule m, boolean suffix) {
		if (suffix)
			super.addDefaultLocantsFrom(m, true);
	}
	
	@Override
	public boolean hasLocant(Locant l, boolean strictGreek) {
		if (l.isGreekLetter())
			return false; // there is defCons
		int val = l.getSimpleValue();
		// Any number from 1 to the ring size is a ring position; other locants go to the
		// superclass.
		if (val >= 1 && val <= ringSize)
			return true;
		return super.hasLocant(l, strictGreek);
	}
}
