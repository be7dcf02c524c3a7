/*
 * Computes a signed hydrogen-style count for carbon-group atoms from the atom's bond total, charge
 * and radical count, then applies rules for each element. C, Si and Ge take the raw count; Sn and
 * Pb use their own rules when bonded and a charge-only rule when they have no bonds. Atomic
 * numbers outside the group give -1.
 */
package beldetia.core.calculations.column;

import beldetia.struc.MolAtom;

import java.util.Arrays;

public class FreeValenceElectronCountForColumn14 {

    public static int checkValencefor14Group(MolAtom atm) {
        int bondingElectronCount = atm.twicesumbonds(true, false);
        boolean isStandalone = bondingElectronCount == 0;
        // Half the bond total is subtracted from four, along with the charge magnitude, so cations
        // and anions both lose one; e.g. a value of 6 with charge -1 gives 4 - 3 - 1 = 0.
        int impHNo = 4 - bondingElectronCount / 2 - Math.abs(atm.getCharge()) - atm.getRadical();

        switch (atm.getAtno()) {
            case 6:
            case 14:
            case 32:
                return checkValenceFromCToGeGroup(impHNo);
            case 50:
                return checkValenceForSn(impHNo, atm.getCharge(), isStandalone);
            case 82:
                return checkValenceForPb(impHNo, atm.getCharge(), isStandalone);
            default:
                // unhandled
                return -1;
        }
    }

    private static int checkValenceForPb(int impHNo, int charge, boolean isStandalone) {
        if (isStandalone) {
            return checkOddChargesForStanadaloneAtoms(charge);
        } else {
            return checkValenceForNotStandalonePb(impHNo);
        }
    }

    private static int checkValenceForNotStandalonePb(int impHNo) {
        // Counts 1 and 3 map to 1 and the listed counts to 0; any other count, such as -3 or 5,
        // keeps -1.
        int result = -1;

        Integer[] hNosWithZeroImplicit = new Integer[]{-1, -2, 0, 2, 4};
        if (impHNo == 1 || impHNo == 3) {
            result = 1;
        } else if (Arrays.asList(hNosWithZeroImplicit).contains(impHNo)) {
            result = 0;
        }
        return result;
    }

    private static int checkValenceForSn(int impHNo, int charge, boolean isStandlAlone) {
        if (isStandlAlone) {
            return checkOddChargesForStanadaloneAtoms(charge);
        } else {
            return checkValenceForNotStandaloneSn(impHNo);
        }
    }

    private static int checkValenceForNotStandaloneSn(int impHNo) {
        // Counts outside 1 to 3, negative ones included, give 0.
        int result = 0;
        if (impHNo >= 1 && impHNo <= 3) {
            result = impHNo;
        }
        return result;
    }

    private static int checkValenceFromCToGeGroup(int impHNo) {
        return impHNo;
    }

    private static int checkOddChargesForStanadaloneAtoms(int charge) {
        int result = 0;
        // Charges above 5 give 5 - charge (7 gives -2); otherwise odd charges give -1, including
        // negative ones since -3 % 2 is -1, and even negative charges are returned unchanged.
        if (charge > 5) {
            result = 5 - charge;
        } else if (charge % 2 != 0) {
            result = -1;
        } else if (charge < 0) {
            result = charge;
        } else {
            result = 0;
        }
        return result;
    }

}
