package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * Detects metallocenes drawn with covalent bonds from the metal to two or more atoms of a
 * five-membered ring, instead of a coordinate bond to a multicenter.
 */
@CheckerInfo(name = "Metallocene Error Checker",
        localMenuName = "Metallocene Error",
        description = "Detects incorrect metallocene representations",
        noErrorMessage = "No incorrect metallocene found",
        oneErrorMessage = "incorrect metallocene representation found",
        moreErrorMessage = "incorrect metallocene representations found",
        actionStringToken = "metallocene")
public class MetalloceneChecker extends AbstractStructureChecker {

    public MetalloceneChecker() {
        super(StructureCheckerErrorType.METALLOCENE);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        List<MolBond> bonds = new ArrayList<MolBond>();
        int count = 0;
        for (int[] ring : findRings(molecule)) {
            if (ring.length != 5) {
                continue;
            }
            for (int i = 0; i < molecule.getAtomCount(); i++) {
                MolAtom metal = molecule.getAtom(i);
                if (!PeriodicSystem.isMetal(metal.getAtno())) {
                    continue;
                }
                List<MolBond> ringBonds = findRingBonds(molecule, metal, ring);
                if (ringBonds.size() >= 2) {
                    count++;
                    if (!atoms.contains(metal)) {
                        atoms.add(metal);
                    }
                    bonds.addAll(ringBonds);
                }
            }
        }
        return count == 0 ? null : new DefaultStructureCheckerResult(this, atoms, bonds, errorType, molecule,
                getErrorDescription(count), getName(), getLocalMenuName(), getHelpText(), getIcon());
    }

    /**
     * Returns the smallest rings of the molecule with its metal bonds left out, so a ring whose
     * every atom is bonded to a metal is found.
     */
    public static int[][] findRings(Molecule molecule) {
        Molecule organic = molecule.cloneMolecule();
        for (int i = organic.getBondCount() - 1; i >= 0; i--) {
            MolBond bond = organic.getBond(i);
            if (PeriodicSystem.isMetal(bond.getAtom1().getAtno()) || PeriodicSystem.isMetal(bond.getAtom2().getAtno())) {
                organic.removeBond(i);
            }
        }
        return organic.getSSSR();
    }

    /**
     * Returns the non-coordinate bonds of a metal to the atoms of a ring.
     */
    public static List<MolBond> findRingBonds(Molecule molecule, MolAtom metal, int[] ring) {
        List<MolBond> result = new ArrayList<MolBond>();
        for (int index : ring) {
            MolBond bond = metal.getBondTo(molecule.getAtom(index));
            if (bond != null && bond.getType() != MolBond.COORDINATE) {
                result.add(bond);
            }
        }
        return result;
    }
}
