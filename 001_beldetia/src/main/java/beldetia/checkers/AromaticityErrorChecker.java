package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Detects bonds whose aromaticity differs from what aromatization of the structure (general,
 * basic or loose) gives: aromatic rings drawn in Kekule form, and bonds drawn aromatic that are
 * not.
 */
@CheckerInfo(name = "Aromaticity Error Checker",
        localMenuName = "Aromaticity Error",
        description = "Detects aromaticity errors",
        noErrorMessage = "No aromaticity error found",
        oneErrorMessage = "bond with aromaticity error found",
        moreErrorMessage = "bonds with aromaticity error found",
        actionStringToken = "aromaticity")
public class AromaticityErrorChecker extends AbstractStructureChecker {

    public static final String PROPERTY_KEY_TYPE = "type";

    /**
     * One of general, basic and loose.
     */
    @Persistent(alias = PROPERTY_KEY_TYPE)
    private String type = "general";

    public AromaticityErrorChecker() {
        super(StructureCheckerErrorType.AROMATICITY_ERROR);
    }

    /**
     * The type is taken from the key "type" or from a key naming it (e.g. "aromaticity:basic").
     */
    public AromaticityErrorChecker(Map<String, String> params) {
        this();
        if (params.containsKey(PROPERTY_KEY_TYPE)) {
            type = params.get(PROPERTY_KEY_TYPE);
        } else if (params.containsKey("basic")) {
            type = "basic";
        } else if (params.containsKey("loose")) {
            type = "loose";
        }
    }

    /**
     * @return the aromatization method of the type
     */
    public int getAromatizationMethod() {
        if ("basic".equalsIgnoreCase(type)) {
            return Molecule.AROM_BASIC;
        } else if ("loose".equalsIgnoreCase(type)) {
            return Molecule.AROM_LOOSE;
        }
        return Molecule.AROM_GENERAL;
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        Molecule copy = molecule.cloneMolecule();
        copy.dearomatize();
        copy.aromatize(getAromatizationMethod());
        List<MolBond> bonds = new ArrayList<MolBond>();
        for (int i = 0; i < molecule.getBondCount() && i < copy.getBondCount(); i++) {
            boolean aromatic = molecule.getBond(i).getType() == MolBond.AROMATIC;
            boolean expected = copy.getBond(i).getType() == MolBond.AROMATIC;
            if (aromatic != expected) {
                bonds.add(molecule.getBond(i));
            }
        }
        return bonds.isEmpty() ? null : new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(),
                bonds, errorType, molecule, getErrorDescription(bonds.size()), getName(),
                getLocalMenuName(), getHelpText(), getIcon());
    }
}
