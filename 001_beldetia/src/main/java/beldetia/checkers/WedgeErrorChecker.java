/*
 * Reports stereo wedge bonds that are invalid for their atoms. check1 first gathers every bond
 * with a STEREO1_MASK bit set. In a molecule whose dimension is not 2, all of those bonds are
 * reported together. Otherwise each one is tested, through the private helpers, against the
 * parities of its two atoms, the double bonds around it and the other wedges. The result carries
 * bonds but no atoms, and null means nothing was found.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

@CheckerInfo(
	name = "Wedge Error Checker",
	localMenuName = "Wedge Error",
	description = "Detects wedges of non chiral atoms and other wedge errors",
	noErrorMessage = "No Invalid wedge found",
	oneErrorMessage = "invalid wedge found",
	moreErrorMessage = "invalid wedges found",
	severity = CheckerSeverity.ERROR,
	actionStringToken = "wedge")
public class WedgeErrorChecker extends AbstractStructureChecker {

	public WedgeErrorChecker() {
		super(StructureCheckerErrorType.INVALID_WEDGE);
	}

	// Wedge bits of the bond flags (0x30): 16 up, 32 down, 48 wavy.
	@Override
	protected StructureCheckerResult check1(Molecule molecule) {
		final List<MolBond> wedgeBonds = new ArrayList<MolBond>();
		MolBond bond;
		for (int i = 0; i < molecule.getBondCount(); i++) {
			bond = molecule.getBond(i);
			if ((bond.getFlags() & MolBond.STEREO1_MASK) != 0) {
				wedgeBonds.add(bond);
			}
		}

		// An empty wedge list falls through to the else branch even outside 2D; there the loop
		// does nothing and null is returned.
		if (!wedgeBonds.isEmpty() && molecule.getDim() != 2) {
			return new DefaultStructureCheckerResult(this, new ArrayList(), wedgeBonds, errorType, molecule, getErrorDescription(wedgeBonds.size()), getName(), getLocalMenuName(), getHelpText(), getIcon());
		} else {
			final List<MolBond> bonds = new ArrayList<MolBond>();

			int type;

			MolBond molBond;
			int parity1;
			int parity2;
			boolean wedgeBetweenTwoParityAtoms;
			boolean rootHasNoParity;
			boolean upOrDownWedgeWithInvalidRootParity;
			boolean wigglyWedgeWithBadParity;
			boolean wigglyWedgeConnectedToCrossedDoubleBond;

			for (Object aWedgeBond : wedgeBonds) {
				molBond = (MolBond) aWedgeBond;
				type = molBond.getFlags() & MolBond.STEREO1_MASK;
				parity1 = molecule.getParity(molecule.indexOf(molBond.getAtom1()));
				parity2 = molecule.getParity(molecule.indexOf(molBond.getAtom2()));


				// atom1 is treated as the wedge root. For example, an UP wedge with parity1 1 and
				// parity2 0 passes every test unless a neighbour wedge clashes. The same wedge
				// with parity2 2 is reported, because both ends carry parity.
				wedgeBetweenTwoParityAtoms = parity1 != 0 && parity2 != 0;
				rootHasNoParity = parity1 == 0;
				// An UP or DOWN root must have parity 1 or 2, and a WAVY root must have parity 3;
				// any other root parity, including 0, reports the bond.
				upOrDownWedgeWithInvalidRootParity = (type == MolBond.UP || type == MolBond.DOWN) && (parity1 != 1 && parity1 != 2);
				wigglyWedgeWithBadParity = type == MolBond.WAVY && parity1 != 3;
				wigglyWedgeConnectedToCrossedDoubleBond = type == MolBond.WAVY && connectedToCrossedDoubleBond(molBond);

				// a wavy bond next to a double bond is never reported
				if (!(type == MolBond.WAVY && connectedToDoubleBond(molBond)) &&
						(wedgeBetweenTwoParityAtoms || rootHasNoParity || upOrDownWedgeWithInvalidRootParity || wigglyWedgeWithBadParity || wigglyWedgeConnectedToCrossedDoubleBond ||
						connectedToInvalidNeighbourWedge(molBond, wedgeBonds))) {
					bonds.add(molBond);
				}
			}
			return bonds.isEmpty() ? null : new DefaultStructureCheckerResult(this, new ArrayList(), bonds, errorType, molecule, getErrorDescription(bonds.size()), getName(), getLocalMenuName(), getHelpText(), getIcon());
		}
	}


	/**
	 * Only atom1's bonds are checked, and a bond counts only when its whole flags value equals DOUBLE,
	 * not just its type.
	 */
	private boolean connectedToDoubleBond(final MolBond molBond) {
		final MolAtom atom1 = molBond.getAtom1();

		for (int i = 0; i < atom1.getBondCount(); i++) {
			final MolBond bond = atom1.getBond(i);

			if (!bond.equals(molBond) && bond.getFlags() == MolBond.DOUBLE) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Unlike connectedToDoubleBond, this checks both ends. It counts double bonds whose STEREO2_MASK bits
	 * equal CTUNKNOWN.
	 */
	private boolean connectedToCrossedDoubleBond(final MolBond molBond) {
		final MolAtom atom1 = molBond.getAtom1();

		for (int i = 0; i < atom1.getBondCount(); i++) {
			final MolBond bond = atom1.getBond(i);

			if ((!bond.equals(molBond)) && bond.getType() == MolBond.DOUBLE && (bond.getFlags() & MolBond.STEREO2_MASK) == MolBond.CTUNKNOWN) {
				return true;
			}
		}

		final MolAtom atom2 = molBond.getAtom2();

		for (int i = 0; i < atom2.getBondCount(); i++) {
			final MolBond bond = atom2.getBond(i);

			if ((!bond.equals(molBond)) && bond.getType() == MolBond.DOUBLE && (bond.getFlags() & MolBond.STEREO2_MASK) == MolBond.CTUNKNOWN) {
				return true;
			}
		}

		return false;
	}


	/**
	 * Bonds are compared by identity, so the bond itself is skipped. Any of the four atom pairings
	 * counts as sharing an atom, and the whole wedge list is scanned for each wedge.
	 */
	private boolean connectedToInvalidNeighbourWedge(final MolBond molBond, final List<MolBond> wedgeBonds) {
		for (final MolBond molBond2 : wedgeBonds) {
			if (molBond != molBond2) {
				if (hasIncompatibleType(molBond, molBond2) &&
						(molBond.getAtom1() == molBond2.getAtom1() ||
						molBond.getAtom1() == molBond2.getAtom2() ||
						molBond.getAtom2() == molBond2.getAtom2() ||
						molBond.getAtom2() == molBond2.getAtom1())) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Two UP wedges clash, as do two DOWN wedges, or a WAVY wedge paired with any non-WAVY one. An
	 * UP with a DOWN, or two WAVY wedges, are compatible, so an UP and a DOWN on the same atom are
	 * not reported by this test.
	 */
	private boolean hasIncompatibleType(final MolBond molBond, final MolBond molBond2) {
		final int type1 = molBond.getFlags() & MolBond.STEREO1_MASK;
		final int type2 = molBond2.getFlags() & MolBond.STEREO1_MASK;

		final boolean wigglyWithUpOrDown = (type1 == MolBond.WAVY && type2 != MolBond.WAVY) || (type1 != MolBond.WAVY && type2 == MolBond.WAVY);
		final boolean twoUpWedge = type1 == MolBond.UP && type2 == MolBond.UP;
		final boolean twoDownWedge = type1 == MolBond.DOWN && type2 == MolBond.DOWN;

		return twoUpWedge || twoDownWedge || wigglyWithUpOrDown;
	}


}
