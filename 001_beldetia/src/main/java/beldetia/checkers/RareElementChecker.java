package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Detects elements that are not common in organic compounds and their salts.
 */
@CheckerInfo(name = "Rare Element Checker",
        localMenuName = "Rare Element",
        description = "Detects rare elements",
        noErrorMessage = "No rare element found",
        oneErrorMessage = "rare element found",
        moreErrorMessage = "rare elements found",
        actionStringToken = "rare")
public class RareElementChecker extends AtomChecker {

    /**
     * H, Li, B, C, N, O, F, Na, Mg, Si, P, S, Cl, K, Ca, Se, Br, I.
     */
    private static final Set<Integer> COMMON_ELEMENTS = new HashSet<Integer>(Arrays.asList(
            1, 3, 5, 6, 7, 8, 9, 11, 12, 14, 15, 16, 17, 19, 20, 34, 35, 53));

    public RareElementChecker() {
        super(StructureCheckerErrorType.RARE_ELEMENT);
    }

    @Override
    protected boolean check(Molecule molecule, MolAtom atom) {
        int atno = atom.getAtno();
        return atno > 0 && atno < MolAtom.LIST && !COMMON_ELEMENTS.contains(atno);
    }
}
