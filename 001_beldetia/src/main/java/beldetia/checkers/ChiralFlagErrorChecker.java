/*
 * Reports a molecule whose absolute-stereo flag is set but whose stereo data does not support it;
 * without the flag, the result is always null. check1 tests three conditions in turn and returns
 * one result for the first that holds. These are: the molecule is not chiral; a chiral center has
 * a chirality value other than 8 or 16; or a chiral center belongs to an AND stereo group. Each
 * helper runs a fresh Stereochemistry pass and returns null rather than an empty list when nothing
 * is found.
 */
package beldetia.checkers;

import beldetia.calculations.stereo.Stereochemistry;
import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Detects invalid chiral flags.
 */
@CheckerInfo(name = "Chiral Flag Error Checker",
        localMenuName = "Chiral Flag Error",
        description = "Detects invalid chiral flags",
        noErrorMessage = "No invalid chiral flag found",
        oneErrorMessage = "invalid chiral flag found",
        moreErrorMessage = "invalid chiral flags found",
        severity = CheckerSeverity.ERROR,
        actionStringToken = "chiralflag")
public class ChiralFlagErrorChecker extends AbstractStructureChecker {

    /**
     * Creates a new ChiralFlagErrorChecker
     */
    public ChiralFlagErrorChecker() {
        super(StructureCheckerErrorType.INVALID_CHIRAL_FLAG);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        if(molecule.isAbsStereo()){
            if(!(StructureCheckerHelper.isChiral(molecule))) {
                // The atoms highlighted here are whatever getInvalidChiralCenters finds, and every
                // branch passes 1 to getErrorDescription.
                return new DefaultStructureCheckerResult(this, getInvalidChiralCenters(molecule),
                        new ArrayList<MolBond>(), StructureCheckerErrorType.INVALID_CHIRAL_FLAG, molecule,
                        getErrorDescription(1), getName(), getLocalMenuName(), getHelpText(), getIcon());
            }

            List<MolAtom> atoms = getInvalidChiralCenters(molecule);

            // Null means no invalid center, so control falls through to the stereo-group test.
            if( atoms != null){
                return new DefaultStructureCheckerResult(this, atoms, new ArrayList<MolBond>(),
                        StructureCheckerErrorType.INVALID_CHIRAL_FLAG, molecule, getErrorDescription(1),
                        getName(), getLocalMenuName(), getHelpText(), getIcon());
            }

            atoms = getNotAbsoulteAtoms(molecule);

            if( atoms != null) {
                return new DefaultStructureCheckerResult(this, atoms, new ArrayList<MolBond>(),
                        StructureCheckerErrorType.INVALID_CHIRAL_FLAG, molecule, getErrorDescription(1),
                        getName(), getLocalMenuName(), getHelpText(), getIcon());
            }
        }
        return null;
    }


    private List<MolAtom> getInvalidChiralCenters(Molecule mol) {
        ArrayList<MolAtom> result = null;
        Stereochemistry sc = new Stereochemistry();
        sc.setMolecule(mol);
        int[] centers = sc.chiralCenters();

        if (centers == null) {
            return result;
        }
        for (int i = 0; i < centers.length; i++) {
            // Chirality is read from the molecule by atom index, using the indices that
            // chiralCenters returned.
            int chirality = mol.getChirality(centers[i]);
            // neither of the two defined chirality values (8, 16)
            if (chirality != 8 &&
                    chirality != 16) {
                if (result == null){
                    result = new ArrayList<MolAtom>();
                }
                result.add(mol.getAtom(centers[i]));
            }
        }
        return result;
    }

    private List<MolAtom> getNotAbsoulteAtoms(Molecule mol){

        ArrayList<MolAtom> result = null;
        Stereochemistry sc = new Stereochemistry();
        sc.setMolecule(mol);
        int[] centers = sc.chiralCenters();


        for (int i = 0; i < centers.length; i++) {
            MolAtom center = mol.getAtom(centers[i]);
            // Collects centers that belong to an AND stereo group.
            if (center.getStereoGroupType() == MolAtom.STGRP_AND){
                if (result == null){
                    result = new ArrayList<MolAtom>();
                }
                result.add(mol.getAtom(centers[i]));
            }
        }

        return result;
    }

}
