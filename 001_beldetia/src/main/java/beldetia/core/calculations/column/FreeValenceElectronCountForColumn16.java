/*
 * Computes a signed hydrogen-style count for oxygen-group atoms from the bond total, radical count
 * and charge, then maps it through one rule for oxygen and a wider rule shared by S, Se, Te and
 * Po. Atomic numbers outside the group give 0.
 */
package beldetia.core.calculations.column;

import beldetia.struc.MolAtom;

public class FreeValenceElectronCountForColumn16 {

    public static int checkValencefor16Group(MolAtom atm) {
        int bondingElectronCount = atm.twicesumbonds(true, false);
        boolean isStandalone = bondingElectronCount == 0;
        // Charge is added with its sign, so an anion loses a hydrogen. Example: O- with one
        // single bond gives 2 - 1 - 1 = 0.
        int impHNo = 2 - bondingElectronCount / 2 - atm.getRadical() + atm.getCharge();

        switch (atm.getAtno()) {
            case 8:
                return checkValenceForO(impHNo, atm.getCharge(), isStandalone);
            case 16:
                return checkValenceForS(impHNo, atm.getCharge(), isStandalone);
            case 34:
                return checkValenceForSe(impHNo, atm.getCharge(), isStandalone);
            case 52:
                return checkValenceForTe(impHNo, atm.getCharge(), isStandalone);
            case 84:
                return checkValenceForPo(impHNo, atm.getCharge(), isStandalone);
            default:
                // unhandled atomic no
                return 0;
        }
    }

    private static int checkValenceForPo(int impHNo, int charge, boolean isStandalone) {
        return checkValenceForS(impHNo, charge, isStandalone);
    }

    private static int checkValenceForTe(int impHNo, int charge, boolean isStandalone) {
        return checkValenceForS(impHNo, charge, isStandalone);
    }

    private static int checkValenceForSe(int impHNo, int charge, boolean isStandalone) {
        return checkValenceForS(impHNo, charge, isStandalone);
    }

    private static int checkValenceForS(int impHNo, int charge, boolean isStandalone) {
        int result = 0;

        // Counts 0 to 2 pass through unchanged via the oxygen rule; negative counts are mapped
        // case by case, e.g. -3 gives 1 and -6 gives -6 + 4 = -2, while any count above 2 matches
        // no branch and stays 0.
        if (impHNo >= 0 && impHNo <= 2) {
            result = checkValenceForO(impHNo, charge, isStandalone);
        } else if (impHNo == -1) {
            result = -1;
        } else if (impHNo == -2 || impHNo == -4) {
            result = 0;
        } else if (impHNo == -3) {
            result = 1;
        } else if (impHNo <= -5) {
            result = impHNo + 4;
        }
        return result;
    }

    private static int checkValenceForO(int impHNo, int charge, boolean isStandalone) {
        int result = 0;
        // Any count up to 2 is returned as is, negatives included; higher counts, such as 3 for an
        // unbonded O+ (2 - 0 - 0 + 1), give 0.
        if (impHNo <= 2) {
            result = impHNo;
        } else {
            result = 0;
        }
        return result;
    }
}
