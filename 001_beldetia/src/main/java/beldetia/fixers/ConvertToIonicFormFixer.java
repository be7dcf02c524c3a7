package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/**
 * Converts covalent counterions to ionic form: each bond to an alkali or alkaline earth metal is
 * removed, the metal gets a positive and its partner a negative charge.
 */
@FixerInfo(name = "Convert To Ionic Form Fixer",
        description = "Converts covalent counterions to ionic form",
        actionStringToken = "converttoionicform",
        errorTypes = StructureCheckerErrorType.COVALENT_COUNTER_ION)
public class ConvertToIonicFormFixer extends AbstractStructureFixer {

    @Override
    protected boolean fix1(StructureCheckerResult result) {
        Molecule molecule = result.getMolecule();
        for (MolBond bond : result.getBonds()) {
            if (!molecule.contains(bond)) {
                continue;
            }
            MolAtom metal = bond.getAtom1();
            MolAtom other = bond.getAtom2();
            if (!isCounterion(metal.getAtno())) {
                metal = bond.getAtom2();
                other = bond.getAtom1();
            }
            molecule.removeBond(bond);
            metal.setCharge(metal.getCharge() + 1);
            other.setCharge(other.getCharge() - 1);
        }
        return true;
    }

    private static boolean isCounterion(int atno) {
        return PeriodicSystem.isAlkaliMetal(atno) || PeriodicSystem.isAlkalineEarthMetal(atno);
    }
}
