package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Detects the marks of a structure drawing that optical structure recognition read wrongly:
 * atoms with valence errors, pseudo atoms (unrecognized labels) and atoms drawn over each
 * other.
 */
@CheckerInfo(name = "OCR Error Checker",
        localMenuName = "OCR Error",
        description = "Detects drawings that originate from incorrect optical structure recognition",
        noErrorMessage = "No OCR error found",
        oneErrorMessage = "OCR error found",
        moreErrorMessage = "OCR errors found",
        severity = CheckerSeverity.ERROR,
        actionStringToken = "ocr")
public class OCRErrorChecker extends AbstractStructureChecker {

    private final StructureChecker[] parts = {
        new ValenceErrorChecker(), new PseudoAtomChecker(), new OverlappingAtomsChecker()
    };

    public OCRErrorChecker() {
        super(StructureCheckerErrorType.OCR_ERROR);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        for (StructureChecker part : parts) {
            StructureCheckerResult result = part.check(molecule);
            if (result != null) {
                for (MolAtom atom : result.getAtoms()) {
                    if (!atoms.contains(atom)) {
                        atoms.add(atom);
                    }
                }
            }
        }
        return atoms.isEmpty() ? null : new DefaultStructureCheckerResult(this, atoms, new ArrayList<MolBond>(),
                errorType, molecule, getErrorDescription(atoms.size()), getName(), getLocalMenuName(),
                getHelpText(), getIcon());
    }

    @Override
    public StructureChecker cloneItem() {
        return new OCRErrorChecker();
    }
}
