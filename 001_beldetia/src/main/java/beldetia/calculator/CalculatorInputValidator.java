package beldetia.calculator;

import beldetia.calculations.CriticalErrorCalculation;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Provides input validation for a {@link Molecule}.
 */
public class CalculatorInputValidator {
    
    /** Species that define the result of a molecule validation. */
    public enum Result {
        /** Molecule is valid for calculation. */
        VALID("Molecule is valid for calculation."),

        /** Molecule is a query molecule. */
        QUERY("Calculation result is not defined for query molecules."),

        /** Molecule contains valence error. */
        VALENCE("Result cannot be calculated because molecule has valence error."),

        /** The molecule contains SRU S-group. */
        SRUSGROUP("Calculation result is not defined for molecules with SRU S-groups."),

        /** The molecule contains a pseudo atom. */
        PSEUDOATOM("Calculation result is not defined for molecules with pseudo atoms."),

        /** The molecule contains multicenter S-group. */
        MULTICENTER("Calculation result is not defined for molecules with multicenter S-groups."),

        /** The molecule contains coordinate bond. */
        COORDINATEBOND("Calculation result is not defined for molecules with coordinate bonds."),        

        /** The atom is in any way an r-group. */
        RGROUP("Calculation result is not defined for molecules with R-groups."),

        /** The molecule is invalid */
        STRUCTURE("The input molecule is invalid."),

        /** No input molecule is set */
        NOINPUT("No input molecule is set.");
        
        String msg = "";
        
        Result(String msg) {
            this.msg = msg;
        }
        
        public String getMessage() {
            return msg;
        }
    }

    /**
     * The default list omits VALENCE and RGROUP. Both lists come from Arrays.asList and are
     * shared, so add throws, while set changes the list for every caller.
     */
    private static List<Result> defaultCheckList = Arrays.asList(Result.QUERY, Result.SRUSGROUP, Result.PSEUDOATOM, Result.MULTICENTER, Result.COORDINATEBOND);
    private static List<Result> fullCheckList    = Arrays.asList(Result.QUERY, Result.VALENCE, Result.SRUSGROUP, Result.PSEUDOATOM, Result.MULTICENTER, Result.COORDINATEBOND, Result.RGROUP, Result.STRUCTURE);

    /**
     * Returns a list of the detected errors of the possible values of Result enum
     * @param mol the molecule to be checked against the registered checks of this calculator
     * @return collection of errors. Empty if there is no error detected. 
     */
    public static List<Result> getErrorList(Molecule mol) {
        // Collects every detected error and checks against the full list.
        return getErrorList(mol, true, getFullCheckList());
    }

    /**
     * Returns a list of the detected errors of the possible values of Result enum
     * @param mol the molecule to be checked against the registered checks of this calculator
     * @param checkList the validation steps
     * @return collection of errors. Empty if there is no error detected. 
     */
    public static List<Result> getErrorList(Molecule mol, List<Result> checkList) {
        return getErrorList(mol, true, checkList);
    }

    /**
     * Checks and returns the first error found. 
     * @param mol the molecule to be checked
     * @return one of the Result codes
     */
    public static Result checkMolecule(Molecule mol) {
        // Stops at the first hit, so the result follows the fixed check order in getErrorList, not
        // the order of the list.
        List<Result> errorList = getErrorList(mol, false, getFullCheckList());
        return errorList.isEmpty() ? Result.VALID : errorList.get(0);
    }

    /**
     * Checks and returns the first error found. 
     * @param mol the molecule to be checked
     * @return one of the Result codes
     */
    public static Result checkMolecule(Molecule mol, List<Result> checkList) {
        List<Result> errorList = getErrorList(mol, false, checkList);
        return errorList.isEmpty() ? Result.VALID : errorList.get(0);
    }

    public static List<Result> getDefaultCheckList() {
        return defaultCheckList;
    }

    public static List<Result> getFullCheckList() {
        return fullCheckList;
    }
    
    /**
     * Checks always run in this fixed order: QUERY, PSEUDOATOM, SRUSGROUP, MULTICENTER,
     * COORDINATEBOND, RGROUP, VALENCE. checkList only filters, and its order is ignored. STRUCTURE
     * and NOINPUT are never added, even if listed. mol must not be null.
     */
    private static List<Result> getErrorList(Molecule mol, boolean getAll, List<Result> checkList) {
        List<Result> errorList = new ArrayList<Result>();

        // Each structural test runs before the list lookup. Every test therefore executes even
        // when its code is not requested, including the valenceCheck call on mol. Swapping the
        // operands would skip those calls.
        if (isQuery(mol) && checkList.contains(Result.QUERY)) {
            errorList.add(Result.QUERY);
            // With getAll false, the list holds at most one entry.
            if (!getAll) {
                return errorList;
            }
        }
        if (isPseudoAtom(mol) && checkList.contains(Result.PSEUDOATOM)) {
            errorList.add(Result.PSEUDOATOM);
            if (!getAll) {
                return errorList;
            }
        }
        if (containsSRUSgroup(mol) && checkList.contains(Result.SRUSGROUP)) {
            errorList.add(Result.SRUSGROUP);
            if (!getAll) {
                return errorList;
            }
        }
        if (containsMulticenterSgroup(mol) && checkList.contains(Result.MULTICENTER)) {
            errorList.add(Result.MULTICENTER);
            if (!getAll) {
                return errorList;
            }
        }
        if (containsCoordinateBond(mol) && checkList.contains(Result.COORDINATEBOND)) {
            errorList.add(Result.COORDINATEBOND);
            if (!getAll) {
                return errorList;
            }
        }        
        if (isRgrouped(mol) && checkList.contains(Result.RGROUP)) {
            errorList.add(Result.RGROUP);
            if (!getAll) {
                return errorList;
            }
        }
        if (hasValenceError(mol)  && checkList.contains(Result.VALENCE)) {
            errorList.add(Result.VALENCE);
            if (!getAll) {
                return errorList;
            }
        }
        return errorList;
    }

    /**
     * checks if the molecule is a query molecule
     * @param mol the molecule to be checked
     * @return true if the molecule is a query molecule
     */
    protected static boolean isQuery(Molecule mol) {
        return mol.isQuery();
    }

    /**
     * checks if the molecule contains a pseudo atom
     * @param mol the molecule to be checked
     * @return true if the molecule contains a pseudo atom
     */
    protected static boolean isPseudoAtom(Molecule mol) {
        // Stops at the first pseudo atom; a molecule with no atoms gives false.
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).isPseudo()) {
                return true;
            }
        }
        return false;
    }
    /**
     * checks if the molecule contains a multiplecenter Sgroup
     * @param mol the molecule to be checked
     * @return true if the molecule  contains a multicenter Sgroup
     */
    protected static boolean containsMulticenterSgroup(Molecule mol) {
        // One S-group of this type is enough; a molecule without S-groups passes.
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            if (mol.getSgroup(i).getType() == Sgroup.ST_MULTICENTER) {
                return true;
            }
        }
        return false;
    }

    /**
     * checks if the molecule contains an SRU Sgroup
     * @param mol the molecule to be checked
     * @return true if the molecule  contains an SRU Sgroup
     */
    protected static boolean containsSRUSgroup(Molecule mol) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            if (mol.getSgroup(i).getType() == Sgroup.ST_SRU) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * checks if the molecule contains a coordinate bond
     * @param mol the molecule to be checked
     * @return true if the molecule  contains a coordinate bond
     */
    protected static boolean containsCoordinateBond(MoleculeGraph mol) {
        // Takes MoleculeGraph, so any graph can be checked, not only a Molecule.
        for (int i = 0; i < mol.getBondCount(); i++) {
            if (mol.getBond(i).getType() == MolBond.COORDINATE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the input molecule is in any way an r-group
     *
     * @param mol the molecule to be checked
     * @return true if the molecule is any kind of rgroup
     */

    protected static boolean isRgrouped(Molecule mol) {
        // rgroup molecule type?

        if (mol instanceof RgMolecule) {
            // Only RgMolecule inputs are examined; any other Molecule falls through to false.
            RgMolecule rgmol = (RgMolecule) mol;

            // rgroup entries?

            if (rgmol.getRgroupCount() > 0) {
                return true;
            } else {
                // no rgroup entries: look for an unspecified R atom (atomic number RGROUP)

                for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
                    if (rgmol.getAtom(i).getAtno() == MolAtom.RGROUP) {
                        return true;
                    }
                }
            }

        }
        return false;
    }

    /**
     * checks if the molecule contains valence errors
     * or a CriticalError calculation error, both reported as VALENCE error
     * @param mol the molecule to be checked
     * @return true if the molecule contains valence errors
     */
    protected static boolean hasValenceError(Molecule mol) {
        // Refreshes the valence state first, so hasValenceError reflects the current structure.
        mol.valenceCheck();
        return mol.hasValenceError() 
                || CriticalErrorCalculation.calculate(mol);
    }

}
