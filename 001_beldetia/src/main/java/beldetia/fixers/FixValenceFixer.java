package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Corrects valence errors: explicit hydrogens of the atom are removed one by one, then a fixed
 * implicit hydrogen count is lowered, and a nitrogen, oxygen, phosphorus or sulfur atom that
 * still has too many bonds gets a positive charge.
 */
@FixerInfo(name = "Fix Valence Fixer",
        description = "Corrects valence problems by removing hydrogens or setting charges",
        actionStringToken = "fixvalence",
        errorTypes = StructureCheckerErrorType.VALENCE_ERROR)
public class FixValenceFixer extends AbstractStructureFixer {

    @Override
    protected boolean fix1(StructureCheckerResult result) {
        Molecule molecule = result.getMolecule();
        boolean fixed = true;
        for (MolAtom atom : result.getAtoms()) {
            atom.valenceCheck();
            while (atom.hasValenceError()) {
                MolAtom hydrogen = null;
                for (int i = 0; i < atom.getLigandCount() && hydrogen == null; i++) {
                    if (atom.getLigand(i).getAtno() == 1) {
                        hydrogen = atom.getLigand(i);
                    }
                }
                if (hydrogen != null) {
                    molecule.removeAtom(hydrogen);
                } else if (atom.isImplicitHcountFixed() && atom.getImplicitHcount() > 0) {
                    atom.setImplicitHcount(atom.getImplicitHcount() - 1);
                } else if (atom.getCharge() == 0 && isChargeable(atom.getAtno())) {
                    atom.setCharge(1);
                } else {
                    break;
                }
                atom.valenceCheck();
            }
            fixed &= !atom.hasValenceError();
        }
        return fixed;
    }

    private static boolean isChargeable(int atno) {
        return atno == 7 || atno == 8 || atno == 15 || atno == 16;
    }
}
