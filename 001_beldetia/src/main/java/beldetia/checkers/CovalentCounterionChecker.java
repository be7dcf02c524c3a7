/*
 * Finds nitrogen, oxygen and sulfur atoms (atomic numbers 7, 8, 16) bonded to an alkali or
 * alkaline earth metal. Every such bond goes into a single result, together with the atoms at both
 * ends. A molecule with no such bond yields null.
 */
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
 * Detects counterions connected by covalent bonds in structural formulas.
 */
@CheckerInfo(name = "Covalent Counterion Checker",
        localMenuName = "Covalent Counterion",
        description = "Detects counterions connected by covalent bonds",
        noErrorMessage = "No covalent counterion found",
        oneErrorMessage = "covalent counterion found",
        moreErrorMessage = "covalent counterions found",
        actionStringToken = "covalentcounterion")
public class CovalentCounterionChecker extends AbstractStructureChecker {

    /**
     * Creates a CovalentCounterionChecker with default settings.
     */
    public CovalentCounterionChecker() {
        super(StructureCheckerErrorType.COVALENT_COUNTER_ION);
    }

    @Override
    protected StructureCheckerResult check1(Molecule mol) {

        List<MolAtom> atoms = new ArrayList<MolAtom>();
        List<MolBond> bonds = new ArrayList<MolBond>();

        // n counts distinct metal atoms and becomes the error count, so a metal bound to two
        // heteroatoms counts once.
        int n = 0;

        for (int i = 0; i < mol.getAtomCount(); i++) {
            final MolAtom atom = mol.getAtom(i);
            if (atom.getAtno() == 7 || atom.getAtno() == 8 || atom.getAtno() == 16) {

                for (int j = 0; j < atom.getBondCount(); j++) {
                    final MolBond bond = atom.getBond(j);
                    final MolAtom otherAtom = bond.getOtherAtom(atom);

                    if (PeriodicSystem.isAlkaliMetal(otherAtom.getAtno())
                            || PeriodicSystem.isAlkalineEarthMetal(otherAtom.getAtno())) {
                        // The heteroatom is added once per metal bond, so it can repeat, while the
                        // metal is added only the first time. Na bonded to O1 and O2 gives atoms
                        // [O1, Na, O2], two bonds and n = 1.
                        atoms.add(atom);

                        if (!atoms.contains(otherAtom)) {
                            atoms.add(otherAtom);
                            n++;
                        }
                        bonds.add(bond);
                    }
                }
            }
        }
        // An empty bond list means no counterion bond was found, and null is returned.
        return bonds.isEmpty() ? null : new DefaultStructureCheckerResult(this, atoms, bonds, getErrorType(), mol,
                getErrorDescription(n), getName(), getLocalMenuName(), getHelpText(), getIcon());
    }
}
