package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Map;

/**
 * Detects atoms with query properties: all of them, or the ones switched on.
 */
@CheckerInfo(name = "Atom Query Property Checker",
        localMenuName = "Atom Query Property",
        description = "Detects atom query properties",
        noErrorMessage = "No atom query property found",
        oneErrorMessage = "atom with query property found",
        moreErrorMessage = "atoms with query properties found",
        actionStringToken = "atomqueryproperty")
public class AtomQueryPropertyChecker extends AtomChecker {

    @Persistent(alias = "H")
    private boolean hydrogenCount = true;
    @Persistent(alias = "X")
    private boolean connectionCount = true;
    @Persistent(alias = "D")
    private boolean explicitConnectionCount = true;
    @Persistent(alias = "R")
    private boolean ringCount = true;
    @Persistent(alias = "h")
    private boolean implicitHydrogenCount = true;
    @Persistent(alias = "r")
    private boolean smallestRingCount = true;
    @Persistent(alias = "a")
    private boolean aromaticity = true;
    @Persistent(alias = "s")
    private boolean substitutionCount = true;
    @Persistent(alias = "u")
    private boolean unsaturation = true;
    @Persistent(alias = "rb")
    private boolean ringBondCount = true;

    public AtomQueryPropertyChecker() {
        super(StructureCheckerErrorType.ATOM_QUERY_PROPERTY);
    }

    /**
     * Only the properties given as true are detected.
     */
    public AtomQueryPropertyChecker(Map<String, String> params) {
        super(StructureCheckerErrorType.ATOM_QUERY_PROPERTY);
        hydrogenCount = Boolean.parseBoolean(params.get("H"));
        connectionCount = Boolean.parseBoolean(params.get("X"));
        explicitConnectionCount = Boolean.parseBoolean(params.get("D"));
        ringCount = Boolean.parseBoolean(params.get("R"));
        implicitHydrogenCount = Boolean.parseBoolean(params.get("h"));
        smallestRingCount = Boolean.parseBoolean(params.get("r"));
        aromaticity = Boolean.parseBoolean(params.get("a"));
        substitutionCount = Boolean.parseBoolean(params.get("s"));
        unsaturation = Boolean.parseBoolean(params.get("u"));
        ringBondCount = Boolean.parseBoolean(params.get("rb"));
    }

    @Override
    protected boolean check(Molecule molecule, MolAtom atom) {
        for (String key : atom.getQPropNames()) {
            if (isDetected(key)) {
                return true;
            }
        }
        return false;
    }

    private boolean isDetected(String key) {
        switch (key) {
        case "H":
            return hydrogenCount;
        case "X":
            return connectionCount;
        case "D":
            return explicitConnectionCount;
        case "R":
            return ringCount;
        case "h":
            return implicitHydrogenCount;
        case "r":
            return smallestRingCount;
        case "a":
            return aromaticity;
        case "s":
            return substitutionCount;
        case "u":
            return unsaturation;
        case "rb":
            return ringBondCount;
        default:
            return false;
        }
    }
}
