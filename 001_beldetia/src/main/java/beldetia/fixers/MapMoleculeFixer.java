package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Gives map numbers to the atoms without one, counting on from the largest map number of the
 * molecule.
 */
@FixerInfo(name = "Map Molecule Fixer",
        description = "Adds atom maps to each atom of the molecule",
        actionStringToken = "mapmolecule",
        errorTypes = StructureCheckerErrorType.MISSING_ATOM_MAP)
public class MapMoleculeFixer extends AbstractStructureFixer {

    @Override
    protected boolean fix1(StructureCheckerResult result) {
        Molecule molecule = result.getMolecule();
        int max = 0;
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            max = Math.max(max, molecule.getAtom(i).getAtomMap());
        }
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            MolAtom atom = molecule.getAtom(i);
            if (atom.getAtomMap() == 0 && atom.getAtno() != 1) {
                atom.setAtomMap(++max);
            }
        }
        return true;
    }
}
