package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Detects atoms closer to each other than a tenth of the average bond length (of 1.54 without
 * bonds).
 */
@CheckerInfo(name = "Overlapping Atoms Checker",
        localMenuName = "Overlapping Atoms",
        description = "Detects atoms that are too close to each other",
        noErrorMessage = "No overlapping atoms found",
        oneErrorMessage = "overlapping atom found",
        moreErrorMessage = "overlapping atoms found",
        actionStringToken = "overlappingatoms")
public class OverlappingAtomsChecker extends AbstractStructureChecker {

    public OverlappingAtomsChecker() {
        super(StructureCheckerErrorType.OVERLAPPING_ATOMS);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        if (molecule.getDim() == 0) {
            return null;
        }
        double limit = averageBondLength(molecule) * 0.1;
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            MolAtom a = molecule.getAtom(i);
            for (int j = i + 1; j < molecule.getAtomCount(); j++) {
                MolAtom b = molecule.getAtom(j);
                double dx = a.getX() - b.getX(), dy = a.getY() - b.getY(), dz = a.getZ() - b.getZ();
                if (Math.sqrt(dx * dx + dy * dy + dz * dz) < limit) {
                    if (!atoms.contains(a)) {
                        atoms.add(a);
                    }
                    if (!atoms.contains(b)) {
                        atoms.add(b);
                    }
                }
            }
        }
        return atoms.isEmpty() ? null : new DefaultStructureCheckerResult(this, atoms, new ArrayList<MolBond>(),
                errorType, molecule, getErrorDescription(atoms.size()), getName(), getLocalMenuName(),
                getHelpText(), getIcon());
    }

    /**
     * Returns the average bond length of a molecule, 1.54 if it has no bonds.
     */
    static double averageBondLength(Molecule molecule) {
        double sum = 0;
        int n = 0;
        for (int i = 0; i < molecule.getBondCount(); i++) {
            double length = molecule.getBond(i).getLength();
            if (length > 0) {
                sum += length;
                n++;
            }
        }
        return n == 0 ? 1.54 : sum / n;
    }
}
