package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.CDKConverter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.smarts.SmartsPattern;

/**
 * Detects a SMARTS structure as a substructure of the molecule. The SMARTS may be a reaction
 * SMARTS: its reactant side is searched, and the transform fixer applies the reaction.
 */
@CheckerInfo(name = "Substructure Checker",
        localMenuName = "Substructure",
        description = "Detects the given SMARTS structure as a substructure",
        noErrorMessage = "No substructure found",
        oneErrorMessage = "substructure found",
        moreErrorMessage = "substructures found",
        actionStringToken = "substructure")
public class SubstructureChecker extends AbstractStructureChecker {

    public static final String PROPERTY_KEY_SMARTS = "substructure";

    @Persistent(alias = PROPERTY_KEY_SMARTS)
    private String reactionSmarts = "";

    public SubstructureChecker() {
        super(StructureCheckerErrorType.SUBSTRUCTURE);
    }

    public SubstructureChecker(Map<String, String> params) {
        this();
        String smarts = params.get(PROPERTY_KEY_SMARTS);
        reactionSmarts = smarts == null ? "" : smarts;
    }

    /**
     * @return the (reaction) SMARTS searched
     */
    public String getReactionSmarts() {
        return reactionSmarts;
    }

    public void setReactionSmarts(String smarts) {
        String old = reactionSmarts;
        reactionSmarts = smarts == null ? "" : smarts;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SMARTS, old, reactionSmarts);
        propertyChangeSupport.firePropertyChange("VALID", null, isValid());
    }

    /**
     * @return the SMARTS searched: the reactant side of a reaction SMARTS
     */
    private String getQuerySmarts() {
        int arrow = reactionSmarts.indexOf('>');
        return arrow >= 0 ? reactionSmarts.substring(0, arrow) : reactionSmarts;
    }

    /**
     * Valid if the SMARTS is given and can be parsed.
     */
    @Override
    public boolean isValid() {
        if (getQuerySmarts().trim().isEmpty()) {
            return false;
        }
        try {
            SmartsPattern.create(getQuerySmarts());
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        if (!isValid() || molecule.getAtomCount() == 0) {
            return null;
        }
        IAtomContainer target = CDKConverter.toCDK(molecule, true);
        try {
            // aromatic bonds have no order: the SMARTS matcher perceives aromaticity from the Kekule form
            Kekulization.kekulize(target);
        } catch (CDKException e) {
            // not kekulizable: matched as it is
        }
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        int count = 0;
        for (int[] match : SmartsPattern.create(getQuerySmarts()).matchAll(target).uniqueAtoms()) {
            count++;
            for (int index : match) {
                MolAtom atom = molecule.getAtom(index);
                if (!atoms.contains(atom)) {
                    atoms.add(atom);
                }
            }
        }
        if (count == 0) {
            return null;
        }
        List<MolBond> bonds = new ArrayList<MolBond>();
        for (int i = 0; i < molecule.getBondCount(); i++) {
            MolBond bond = molecule.getBond(i);
            if (atoms.contains(bond.getAtom1()) && atoms.contains(bond.getAtom2())) {
                bonds.add(bond);
            }
        }
        return new DefaultStructureCheckerResult(this, atoms, bonds, errorType, molecule,
                getErrorDescription(count), getName(), getLocalMenuName(), getHelpText(), getIcon());
    }
}
