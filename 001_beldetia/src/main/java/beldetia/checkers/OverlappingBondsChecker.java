package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Detects bonds of a 2D drawing that cross each other without sharing an atom.
 */
@CheckerInfo(name = "Overlapping Bonds Checker",
        localMenuName = "Overlapping Bonds",
        description = "Detects bonds that are too close to each other",
        noErrorMessage = "No overlapping bonds found",
        oneErrorMessage = "overlapping bond found",
        moreErrorMessage = "overlapping bonds found",
        actionStringToken = "overlappingbonds")
public class OverlappingBondsChecker extends AbstractStructureChecker {

    public OverlappingBondsChecker() {
        super(StructureCheckerErrorType.OVERLAPPING_BONDS);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        if (molecule.getDim() != 2) {
            return null;
        }
        List<MolBond> bonds = new ArrayList<MolBond>();
        for (int i = 0; i < molecule.getBondCount(); i++) {
            MolBond a = molecule.getBond(i);
            for (int j = i + 1; j < molecule.getBondCount(); j++) {
                MolBond b = molecule.getBond(j);
                if (a.contains(b.getAtom1()) || a.contains(b.getAtom2())) {
                    continue;
                }
                if (cross(a.getAtom1(), a.getAtom2(), b.getAtom1(), b.getAtom2())) {
                    if (!bonds.contains(a)) {
                        bonds.add(a);
                    }
                    if (!bonds.contains(b)) {
                        bonds.add(b);
                    }
                }
            }
        }
        return bonds.isEmpty() ? null : new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(), bonds,
                errorType, molecule, getErrorDescription(bonds.size()), getName(), getLocalMenuName(),
                getHelpText(), getIcon());
    }

    private static double side(MolAtom p, MolAtom q, MolAtom r) {
        return (q.getX() - p.getX()) * (r.getY() - p.getY()) - (q.getY() - p.getY()) * (r.getX() - p.getX());
    }

    private static boolean cross(MolAtom a1, MolAtom a2, MolAtom b1, MolAtom b2) {
        double d1 = side(a1, a2, b1), d2 = side(a1, a2, b2);
        double d3 = side(b1, b2, a1), d4 = side(b1, b2, a2);
        if (d1 == 0 && d2 == 0) {
            return a1.getX() != a2.getX()
                    ? overlap(a1.getX(), a2.getX(), b1.getX(), b2.getX())
                    : overlap(a1.getY(), a2.getY(), b1.getY(), b2.getY());
        }
        return d1 * d2 < 0 && d3 * d4 < 0;
    }

    private static boolean overlap(double a1, double a2, double b1, double b2) {
        return Math.max(Math.min(a1, a2), Math.min(b1, b2)) < Math.min(Math.max(a1, a2), Math.max(b1, b2));
    }
}
