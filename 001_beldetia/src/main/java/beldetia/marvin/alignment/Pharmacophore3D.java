/*
 * Builds a pharmacophore model from a molecule and labels each of its atoms with a bit-flag color.
 * If the molecule already carries a "PHColors" property, the molecule is used as it is and the
 * colors are parsed from that property. Otherwise the constructor works in order on a clone: it
 * adds 3D hydrogens, strips old lone-pair atoms and computes Dreiding types. It then appends
 * lone-pair atoms with geometry-specific coordinates, drops non-type-1 hydrogens, recomputes types
 * and derives colors from neighbours, bonds and charge. The static helpers test, clear and label
 * those flags.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class Pharmacophore3D {
	
	/**
	 * Either the caller's molecule, when colors are precomputed, or a clone that gains lone-pair
	 * atoms and loses some hydrogens.
	 */
	private Molecule pharmacophore;

	/**
	 * Each flag is a distinct power of two, so a color ORs several together; for example
	 * DONR|ACCP|AROMATIC_ATOM = 13.
	 */
	public static int DONR = 1;
	public static int ACCP = 4;
	public static int AROMATIC_ATOM = 8;
	public static int HYDR = 16;
	public static int POS = 32;
	public static int NEG = 64;
	public static int LP = 128;
	public static int H = 256;
	public static int AROMATIC_RINGCENTER = 512;
	public static int ALIPHATIC_RINGCENTER = 1024;
	public static int SHAPE = 2048;
	
	/**
	 * Distance in coordinate units from the heteroatom at which every lone-pair atom is placed.
	 */
	private static double lpLength = 1.8;
	
	/**
	 * Indexed in parallel with the atoms of pharmacophore.
	 */
	private int colors[];
	
	/**
	 * Target length that setHBondLength applies to every remaining hydrogen bond.
	 */
	private double H_LENGTH = 1.1;
	
	/**
	 * Leaves pharmacophore and colors null.
	 */
	public Pharmacophore3D(){
	}
	
	// constructs colors vector, and sets lone pairs 3D coordinates
	public Pharmacophore3D(Molecule m) throws AlignmentException {
		
		// A precomputed color string skips all perception, so the molecule's atom order must match
		// the stored values.
		String s = m.getProperty("PHColors");
		if (s != null) {
			pharmacophore = m;
			// For example, "4_16" gives colors {4, 16}; a non-integer token throws
			// NumberFormatException.
			String[] a = s.split("_");
			colors = new int[a.length];
			for (int i = 0; i < a.length; i++) 
				colors[i] = Integer.parseInt(a[i]);		
			return;			
		}
		
		Dreiding d = new Dreiding();
		d.setAromatize(false);
		Molecule tmp = m.cloneMolecule();
		int c;
		try {
			// Hydrogens are added to the clone only; an optimisation failure is rethrown as
			// AlignmentException.
			MolGeom.addHydrogens3D(tmp);
		} catch (GradientOptimization.GradientOptimizationException e1) {
			throw new AlignmentException(e1);
		}
		
		// remove existing lone pair atoms
		
		for (c = 0; c < tmp.getAtomCount(); ) {
			if (tmp.getAtom(c).getAtno() == MolAtom.LP) {				
				tmp.removeAtom(c);
				continue;
			}
			c++;
		}
		// Aromatization is off, so these type IDs describe the molecule's own bond orders.
		d.calculateAtomTypes(tmp);
		
		// Lone pairs are appended after the existing atoms, so tmp's ctab indices and the type IDs
		// from d stay valid for the first atoms of pharmacophore.
		pharmacophore = tmp.cloneMolecule();
		int[][] ctab = tmp.getCtab();
		int c1,carb;

		// add lone pair vertices, and make a lone pair bond with heteroatoms
		for (int i = 0; i < tmp.getAtomCount(); i++) {
			// Each lone pair becomes an LP atom bonded to atom i; the cases below only set
			// coordinates, chosen by the atom's Dreiding type ID and lone-pair count.
			int lpcount = d.addableLonePairCountOnOxNi(i);
			MolAtom[] lps;
			if (lpcount > 0) {
				lps = new MolAtom[lpcount];

				for(int j = 0; j < lpcount; j++) {
					lps[j] = new MolAtom(MolAtom.LP);
					pharmacophore.add(lps[j]);
					MolBond mb = new MolBond(pharmacophore.getAtom(i), 
							lps[j]);
					pharmacophore.add(mb);
				}
				

				// special case: carbonyl oxigen
				if (lpcount == 2 && d.getDreidingAtomTypeID(i) == 15) {
					carb = -1;
					c1 = -1;
					carb = ctab[i][0];
					if (ctab[carb].length != 3 && 
							tmp.getAtom(carb).getAtno() == 6) {
						throw new UnsupportedOperationException(
						"carbonyl carbons should have 3 neighboring bond.");
					}
					boolean found = false;
					// Stops at the first neighbour of the carbon that is not the oxygen itself.
					for (int j = 0; j < ctab[carb].length && !found; j++) {
						c1 = ctab[carb][j];
						if (c1 != i) {
							found = true;
						}
					}
					if (!found) throw new UnsupportedOperationException(
					"sp2 oxigen neighbour mismatch is this carbon monoxide?");
					addCarboxiylLonePairCrd(carb, i, c1, lps[0], lps[1]);
				}					
				// special case 2: OH group
				if (lpcount == 2 && d.getDreidingAtomTypeID(i) == 13) {
					if (ctab[i].length != 2) 
						throw new UnsupportedOperationException(
						"OH oxigens should have two neighbours.");
					addOHLonePairCrd(pharmacophore.getAtom(i), 						
							pharmacophore.getAtom(ctab[i][0]),
							pharmacophore.getAtom(ctab[i][1]),
										lps[0], lps[1]);
				}
				// special case 3: heteroatom (N, O) in a ring
				if (lpcount == 1 && (d.getDreidingAtomTypeID(i) == 14 ||		
									 d.getDreidingAtomTypeID(i) == 10)) {
					if (ctab[i].length != 2) 						 
						throw new UnsupportedOperationException(
						"Heteroatoms (N,O) should have two neighbours " +
							"in the ring.");
					addArLonePairCrd(pharmacophore.getAtom(i),
							pharmacophore.getAtom(ctab[i][0]),
							pharmacophore.getAtom(ctab[i][1]),
											lps[0]);
				}
				
				// special case 4: amine N
				if (lpcount == 1 && d.getDreidingAtomTypeID(i) == 9) {
					if (ctab[i].length != 3) 						 
						throw new UnsupportedOperationException(
						"Amines should have 3 neighbours.");
					addAmineLonePairCrd(pharmacophore.getAtom(i),
							pharmacophore.getAtom(ctab[i][0]),
							pharmacophore.getAtom(ctab[i][1]),
							pharmacophore.getAtom(ctab[i][2]), 
											lps[0]);
				}
				// special case 5: sp2 N in methylidene amine like groups
				if (lpcount == 1 && d.getDreidingAtomTypeID(i) == 11) {
					if (ctab[i].length != 2) 						 
						throw new UnsupportedOperationException(
						"The N in methylidene amin like substructures " +
						"should have 2 neighbours.");
					addMethilideneLonePairCrd(pharmacophore.getAtom(i),
							pharmacophore.getAtom(ctab[i][0]),
							pharmacophore.getAtom(ctab[i][1]), 
											lps[0]);
				}
				// special case 6: N in cyanide
				if (lpcount == 1 && d.getDreidingAtomTypeID(i) == 12) {
					if (ctab[i].length != 1) 						 
						throw new UnsupportedOperationException(
						"The N in cyanide should have 1 neighbour.");
					addCyanideLonePairCrd(pharmacophore.getAtom(i),
							pharmacophore.getAtom(ctab[i][0]), 
											lps[0]);
				}
			}
		}
		// remove all the hydrogens that are not of type 1
		for (c = pharmacophore.getAtomCount() - 1; c >= 0; c--) {
			if (pharmacophore.getAtom(c).getAtno() == 1 && 
					d.getDreidingAtomTypeID(c) != 1)
				pharmacophore.removeAtom(c);
		}
		
		// perceive characteristics
		ctab = pharmacophore.getCtab();
		d.calculateAtomTypes(pharmacophore);
		colors = new int[pharmacophore.getAtomCount()];

		for (int i = 0; i < colors.length; i++) {
			colors[i] = 0; 
			// Neighbour-based bits: a type-1 neighbour sets DONR, a neighbour with atomic number
			// 130 sets ACCP, and any aromatic bond sets AROMATIC_ATOM.
			for (int j = 0; j < ctab[i].length; j++) {
				if(d.getDreidingAtomTypeID(ctab[i][j]) == 1)
					colors[i] |= DONR;
				if (pharmacophore.getAtom(ctab[i][j]).getAtno() == 
					130) 
					colors[i] |= ACCP;
				
				// Every neighbour is scanned, so a lone pair or hydrogen bonded after the ring
				// bonds still adds its acceptor or donor bit to an aromatic atom.
				MolBond b = pharmacophore.getBond(
						pharmacophore.getBondTable().getBondIndex(
								i,ctab[i][j]));
				if (b.getType() == MolBond.AROMATIC) {
					colors[i] |= AROMATIC_ATOM;
				} 
			}
			int da = d.getDreidingAtomTypeID(i);
			// The atom's own charge sign and type add POS, NEG, H (type 1) or LP (type 58).
			if (pharmacophore.getAtom(i).getCharge() > 0) 
				colors[i] |= POS;
			if (pharmacophore.getAtom(i).getCharge() < 0) 
				colors[i] |= NEG;
			if (da == 1) colors[i] |= H;
			if (da == 58) colors[i] |= LP;
			
			// An atom that received no bit at all is labelled hydrophobic.
			if (colors[i] == 0) 
				colors[i] = HYDR;			
		}
		
		// Normalisation runs last, after the colors are set, so it moves only coordinates.
		setHBondLength(pharmacophore, H_LENGTH);
	}

	/**
	 * Moves each hydrogen that has a neighbour along the line from its first neighbour to distance
	 * h. Example: H at (2,0,0) with its neighbour at the origin and h = 1.1 ends at (1.1,0,0). The
	 * same molecule is returned.
	 */
	private static Molecule setHBondLength(Molecule m, double h) {
		int[][] ctab = m.getCtab();
		double[] hcrd = new double[3];
		double[] xcrd = new double[3];
		for (int i = 0; i < m.getAtomCount(); i++) {
			MolAtom a = m.getAtom(i);
			if (a.getAtno() == 1) {
				hcrd[0] = a.getX();
				hcrd[1] = a.getY();
				hcrd[2] = a.getZ();
				if (ctab[i].length > 0) {
					MolAtom b = m.getAtom(ctab[i][0]);
					xcrd[0] = b.getX();
					xcrd[1] = b.getY();
					xcrd[2] = b.getZ();
					MolGeom.minusVec(hcrd, xcrd, hcrd);
					double l = MolGeom.getLength(hcrd);
					MolGeom.mul(hcrd, h / l);
					MolGeom.plusVec(xcrd, hcrd, hcrd);
					a.setXYZ(hcrd[0], hcrd[1], hcrd[2]);
				}				
			}
		}
		return m;
	}
	
	/**
	 * Joins the labels of the set bits with ";" in a fixed order; for example, 12
	 * (ACCP|AROMATIC_ATOM) gives "ARM;ACC".
	 */
	public static String typeLabel(int t) {
		String s = "";
		String sep = ";";
		if (isAromatic(t)) s += "ARM"; 
		if (isAcceptor(t)) {
			if (!s.equals(""))	s += sep;
			s += "ACC";
		}
		if (isDonor(t)) {
			if (!s.equals(""))	s += sep;
			s += "DON";
		}			
		if (isNegative(t)) {
			if (!s.equals(""))	s += sep;
			s += "NEG";
		}
		if (isPositive(t)) {
			if (!s.equals(""))	s += sep;
			s += "POS";
		}
		if (isH(t)) {
			if (!s.equals(""))	s += sep;
			s += "H";
		}
		if (isHydrophobic(t)) {
			if (!s.equals(""))	s += sep;
			s += "HYD";
		}
		if (isLP(t)) {
			if (!s.equals(""))	s += sep;
			s += "LP";
		}			
		// A ring-centre bit discards the joined labels; the aliphatic flag is checked first, so it
		// wins when both are set.
		if (isAliphaticRC(t)) {
			return "ALIPHRINGC";
		}
		if (isAromaticRC(t)) {
			return "AROMRINGC";
		}			
		
		return s.trim();
	}
	
	public Molecule getPharmacophore() {
		return pharmacophore;
	}
	
	private double[] getAtomCoords(MolAtom a) {
		double[] crd = new double[3];
		crd[0] = a.getX();
		crd[1] = a.getY();
		crd[2] = a.getZ();
		return crd;
	}
	private void putAtomCoords(double[] crd, MolAtom a) {
		a.setXYZ(crd[0], crd[1], crd[2]);
	}
	
	/**
	 * Puts the lone pair on the far side of the single neighbour. With N at the origin and C at
	 * (1.16,0,0), the pair lands at (-1.8,0,0).
	 */
	private void addCyanideLonePairCrd(MolAtom an, MolAtom a1, 											
			MolAtom alp1) {
		
		double[] n, c1;
		n = getAtomCoords(an);
		c1 = getAtomCoords(a1);
		
		double[] v1 = new double[3];

		MolGeom.minusVec(c1, n, v1);
		V.normalize(v1);
		
		MolGeom.mul(v1, -1.0 * lpLength);
		MolGeom.plusVec(n, v1, v1);
		
		putAtomCoords(v1, alp1);
	}
	
	/**
	 * Sums the two unit bond vectors and places the pair lpLength away from N in the opposite
	 * direction, which bisects the outer angle.
	 */
	private void addMethilideneLonePairCrd(MolAtom an, MolAtom a1, MolAtom a2, 											
			MolAtom alp1) {
		
		double[] n, c1, c2;
		n = getAtomCoords(an);
		c1 = getAtomCoords(a1);
		c2 = getAtomCoords(a2);
		
		double[] v1 = new double[3];
		double[] v2 = new double[3];
		double[] vo = new double[3];

		MolGeom.minusVec(c1, n, v1);
		MolGeom.minusVec(c2, n, v2);
		V.normalize(v1);
		V.normalize(v2);
		
		MolGeom.plusVec(v1, v2, vo);
		V.normalize(vo);
		MolGeom.mul(vo, -1.0 * lpLength);
		MolGeom.plusVec(n, vo, vo);
		
		putAtomCoords(vo, alp1);
	}

	/**
	 * The sum of the three unit bond vectors points roughly toward the substituents, so the
	 * negated normalised sum puts the pair on the open face of the amine.
	 */
	private void addAmineLonePairCrd(MolAtom an, MolAtom a1, MolAtom a2, 
												MolAtom a3,	MolAtom alp1) {
		
		double[] n, c1, c2, c3;
		n = getAtomCoords(an);
		c1 = getAtomCoords(a1);
		c2 = getAtomCoords(a2);
		c3 = getAtomCoords(a3);
		
		double[] v1 = new double[3];
		double[] v2 = new double[3];
		double[] v3 = new double[3];
		double[] vo = new double[3];

		MolGeom.minusVec(c1, n, v1);
		MolGeom.minusVec(c2, n, v2);
		MolGeom.minusVec(c3, n, v3);
		V.normalize(v1);
		V.normalize(v2);
		V.normalize(v3);	
		
		MolGeom.plusVec(v1, v2, vo);
		MolGeom.plusVec(v3, vo, vo);
		V.normalize(vo);
		MolGeom.mul(vo, -1.0 * lpLength);
		MolGeom.plusVec(n, vo, vo);
		
		putAtomCoords(vo, alp1);
	}
	
	/**
	 * Same construction as addMethilideneLonePairCrd, centred on the ring heteroatom.
	 */
	private void addArLonePairCrd(MolAtom ao, MolAtom a1, MolAtom a2,	
            													MolAtom alp1) {
		
		double[] c, o, h;
		c = getAtomCoords(a2);
		o = getAtomCoords(ao);
		h = getAtomCoords(a1);
		
		double[] v1 = new double[3];
		double[] v2 = new double[3];
		double[] vo = new double[3];

		MolGeom.minusVec(h, o, v1);
		MolGeom.minusVec(c, o, v2);
		V.normalize(v1);
		V.normalize(v2);	
		
		MolGeom.plusVec(v1, v2, vo);
		V.normalize(vo);
		MolGeom.mul(vo, -1.0 * lpLength);
		MolGeom.plusVec(o, vo, vo);
		
		putAtomCoords(vo, alp1);		
	}

	/**
	 * Each pair has an in-plane part of sin(30°)·1.8 = 0.9 along the negated bond bisector and an
	 * out-of-plane part of ±cos(30°)·1.8 ≈ 1.559 along the normal from getVector3D. This keeps
	 * both pairs at a distance of 1.8 from O.
	 */
	private void addOHLonePairCrd(MolAtom ao, MolAtom a1, MolAtom a2,	
														MolAtom alp1, MolAtom alp2) {
						
		double[] c, o, h;
		c = getAtomCoords(a2);
		o = getAtomCoords(ao);
		h = getAtomCoords(a1);
		
		double[] v1 = new double[3];
		double[] v2 = new double[3];
		double[] vo = new double[3];

											//outpulled from the center pops out two perpendicular direction
		double[] v1v2 = new double[3];		//to the v1 and v2 plane		
		
		double[] lp1 = new double[3];
		double[] lp2 = new double[3];

		MolGeom.minusVec(h, o, v1);
		MolGeom.minusVec(c, o, v2);
		MolGeom.getVector3D(v1,v2,v1v2);
		V.normalize(v1);
		V.normalize(v2);	
		
		MolGeom.plusVec(v1, v2, vo);
		MolGeom.mul(vo, -1);				// pull out
		V.normalize(vo);
		V.normalize(v1v2);
		MolGeom.mul(vo, Math.sin(Math.PI/6) * lpLength);
		MolGeom.mul(v1v2, Math.cos(Math.PI/6) * lpLength);
		MolGeom.plusVec(vo, v1v2, lp1);
		MolGeom.plusVec(o, lp1, lp1);
		putAtomCoords(lp1, alp1);
				
		MolGeom.mul(v1v2, -1);
		MolGeom.plusVec(vo, v1v2, lp2);														
		MolGeom.plusVec(o, lp2, lp2);
		putAtomCoords(lp2, alp2);
	}

	/**
	 * Places both lone pairs in the plane of c1, O and the carbonyl carbon, each tilted 60° either
	 * side of the axis pointing away from the carbon.
	 */
	private void addCarboxiylLonePairCrd(int ac, int ao, int ac1,	
			MolAtom alp1, MolAtom alp2) {
		
		double[] c = getAtomCoords(pharmacophore.getAtom(ac));
		double[] o = getAtomCoords(pharmacophore.getAtom(ao));
		double[] c1 = null;
		if (ac1 != -1) 
			c1 = getAtomCoords(pharmacophore.getAtom(ac1));
		else {
			// c1 can be anything
			c1 = MolGeom.arrayCopy(c);
			c1[0] += 5.0;
			c1[0] += 5.0;
			c1[0] += 5.0;
		}
		double[] v1 = new double[3];
		double[] vo = new double[3];

		double[] v1v2 = new double[3];		//outpulled from the center pops out two perpendicular direction
		double[] v1v2vo = new double[3];

		double[] lp1 = new double[3];
		double[] lp2 = new double[3];

		MolGeom.minusVec(c1, o, v1);
		MolGeom.minusVec(c, o, vo);
		V.normalize(v1);
		V.normalize(vo);	

		// The first getVector3D gives the normal of the plane of O, C and c1, and the second gives
		// a direction perpendicular to both that normal and the C–O bond, which lies in the plane.
		MolGeom.getVector3D(v1, vo, v1v2);
		
		MolGeom.minusVec(c, o, vo);
		MolGeom.getVector3D(v1v2, vo, v1v2vo);
		V.normalize(v1v2vo);

		// The negated C–O vector points away from the carbon; the ±sin/cos split gives both pairs
		// a distance of 1.8 from O.
		MolGeom.mul(vo, -1);
		V.normalize(vo);
		MolGeom.mul(vo, Math.sin(Math.PI/6) * lpLength);
		MolGeom.mul(v1v2vo, Math.cos(Math.PI/6) * lpLength);

		MolGeom.plusVec(vo, v1v2vo, lp1);
		MolGeom.plusVec(o, lp1, lp1);
		putAtomCoords(lp1, alp1);

		MolGeom.mul(v1v2vo, -1);
		MolGeom.plusVec(vo, v1v2vo, lp2);
		MolGeom.plusVec(o, lp2, lp2);
		putAtomCoords(lp2, alp2);
	}
	
	public static boolean isDonor(int t) {
		return (t & DONR) == DONR;
	} 

	public static boolean isAliphaticRC(int t) {
		return (t & ALIPHATIC_RINGCENTER) == ALIPHATIC_RINGCENTER;
	}	

	public static boolean isAromaticRC(int t) {
		return (t & AROMATIC_RINGCENTER) == AROMATIC_RINGCENTER;
	}	

	/**
	 * Returns t with SHAPE set; the caller's variable is unchanged unless it stores the result.
	 */
	public static int labelWithShape(int t) {
		return t |= SHAPE;
	}

	public static boolean isShape(int t) {
		return (t & SHAPE) == SHAPE;
	}
	
	/**
	 * OR then XOR clears the tRemove bits whether or not they were set; for example,
	 * withoutType(5, 4) gives 5|4 = 5, then 5^4 = 1.
	 */
	public static int withoutType(int tOrig, int tRemove) {
		int ret = tOrig;
		ret |= tRemove;
		ret ^= tRemove;
		return ret;
	}

	public static boolean isAcceptor(int t) {
		return (t & ACCP) == ACCP;
	}

	public static boolean isAromatic(int t) {
		return (t & AROMATIC_ATOM) == AROMATIC_ATOM;
	}
	
	public static boolean isHydrophobic(int t) {
		return (t & HYDR) == HYDR;
	}
	
	public static boolean isPositive(int t) {
		return (t & POS) == POS;
	}

	public static boolean isNegative(int t) {
		return (t & NEG) == NEG;
	}

	public static boolean isH(int t) {
		return (t & H) == H;
	}
	
	public static boolean isLP(int t) {
		return (t & LP) == LP;
	}	

	/**
	 * Returns the internal array itself, so changes made by the caller show up here.
	 */
	public int[] getColors() {
		return colors;
	}
	
}
