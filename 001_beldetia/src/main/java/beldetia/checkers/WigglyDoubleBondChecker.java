/*
 * Reports wavy bonds when setting crossed double bonds would change the molecule. The check runs
 * CleanUtil.setCTCrossedBond on a clone and treats a change in getGrinvCC between before and after
 * as the sign of unspecified double bond stereo.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

@CheckerInfo(
	name = "Wiggly Double Bond Checker",
	localMenuName = "Wiggly Double Bond",
	description = "Detects unspecified double bonds represented by wiggly bonded ligands",
	noErrorMessage = "No wiggly double bond found",
	oneErrorMessage = "wiggly double bond found",
	moreErrorMessage = "wiggly double bonds found",
	actionStringToken = "wigglydoublebond")
public class WigglyDoubleBondChecker extends AbstractStructureChecker {
	
	public WigglyDoubleBondChecker() {
		super(StructureCheckerErrorType.WIGGLY);
	}
	
	@Override
	protected StructureCheckerResult check1(Molecule molecule) {
		// Working on a clone keeps setCTCrossedBond from altering the checked molecule; the
		// reported bonds are taken from the original, not the clone.
		final Molecule mol = molecule.cloneMolecule();
		final long grinvcc = mol.getGrinvCC();
		CleanUtil.setCTCrossedBond(mol);
		if (mol.getGrinvCC() != grinvcc) {
			List<MolBond> bonds = new ArrayList<MolBond>();
			MolBond bond;
			for (int i = 0; i < molecule.getBondCount(); i++) {
				bond = molecule.getBond(i);
				// wavy bond: both wedge bits (STEREO1_MASK) set
				if((bond.getFlags() & MolBond.STEREO1_MASK) == MolBond.WAVY ) {
					bonds.add(bond);					
				}
			}
			// This result is returned even when no bond is wavy; its bond list is then empty.
			return new DefaultStructureCheckerResult(this, new ArrayList(), bonds, errorType, molecule, getErrorDescription(bonds.size()), getName(), getLocalMenuName(), getHelpText(), getIcon());
		} else {
			return null;
		}
	}

}
