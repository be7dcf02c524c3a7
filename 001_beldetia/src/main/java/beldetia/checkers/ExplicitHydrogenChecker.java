package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Map;

/**
 * Detects explicit hydrogens: all of them, or only the kinds given (lonely, mapped, charged,
 * isotopic, radical or wedged hydrogens).
 */
@CheckerInfo(name = "Explicit Hydrogen Checker",
        localMenuName = "Explicit Hydrogen",
        description = "Detects explicit hydrogens",
        noErrorMessage = "No explicit hydrogen found",
        oneErrorMessage = "explicit hydrogen found",
        moreErrorMessage = "explicit hydrogens found",
        actionStringToken = "explicith")
public class ExplicitHydrogenChecker extends AtomChecker {

    @Persistent(alias = "all")
    private boolean all = true;
    @Persistent(alias = "lonely")
    private boolean lonely = false;
    @Persistent(alias = "mapped")
    private boolean mapped = false;
    @Persistent(alias = "charged")
    private boolean charged = false;
    @Persistent(alias = "isotopic")
    private boolean isotopic = false;
    @Persistent(alias = "radical")
    private boolean radical = false;
    @Persistent(alias = "wedged")
    private boolean wedged = false;

    public ExplicitHydrogenChecker() {
        super(StructureCheckerErrorType.EXPLICIT_H);
    }

    /**
     * Only the kinds given as true are detected.
     */
    public ExplicitHydrogenChecker(Map<String, String> params) {
        super(StructureCheckerErrorType.EXPLICIT_H);
        all = Boolean.parseBoolean(params.get("all"));
        lonely = Boolean.parseBoolean(params.get("lonely"));
        mapped = Boolean.parseBoolean(params.get("mapped"));
        charged = Boolean.parseBoolean(params.get("charged"));
        isotopic = Boolean.parseBoolean(params.get("isotopic"));
        radical = Boolean.parseBoolean(params.get("radical"));
        wedged = Boolean.parseBoolean(params.get("wedged"));
    }

    @Override
    protected boolean check(Molecule molecule, MolAtom atom) {
        if (atom.getAtno() != 1) {
            return false;
        }
        boolean isWedged = false;
        for (int i = 0; i < atom.getBondCount(); i++) {
            isWedged |= (atom.getBond(i).getFlags() & MolBond.STEREO1_MASK) != 0;
        }
        return all
                || (lonely && atom.getBondCount() == 0)
                || (mapped && atom.getAtomMap() != 0)
                || (charged && atom.getCharge() != 0)
                || (isotopic && atom.getMassno() != 0)
                || (radical && atom.getRadical() != MolAtom.RAD_OFF)
                || (wedged && isWedged);
    }
}
