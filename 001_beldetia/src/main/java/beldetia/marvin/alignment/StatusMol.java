/*
 * Records the outcome of aligning one molecule as a set of status flags, with the molecule id, the
 * aligned coordinates and a dihedral count. Flags are added with setStatus, cleared in groups by
 * the clean and reset methods, and read by the is methods, isError and detailedInfo. The reset
 * methods clear only violations, reoptimization and the rigid path flag. The error flags and
 * MOL_IS_RIGID therefore survive from one search to the next.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

import java.io.Serializable;

public class StatusMol implements Serializable
{

    /**
     * Each flag is a distinct power of two, so several can be ORed into status at once and each
     * can be tested on its own with a mask.
     */
    public static final int BUG = 4;
    public static final int MOL_IS_NOT_3D = 8;
    public static final int RING_VIOLATION = 16;
    public static final int MOL_IS_NOT_ONE_FRAGMENT = 32;
    public static final int MOL_IS_RIGID = 64;
    public static final int PATH_IS_RIGID = 128;
    public static final int PROXIMITY_VIOLATION = 256;
    public static final int LINEAR_BONDANGLE = 512;

    public static final int REOPTIMIZED = 8192;

    public static final int FORCEDRIGID = 16384;
    public static final int TRIPLEBOND_PRESENT = 32768;
    /**
     * Bit set of the flags above; 0 means no flag is set.
     */
    int status = 0;
    double[][] alignedCrd;
    int molID;
    int dihedralCount = 0;

    public StatusMol(int molID) {
        this.molID = molID;
    }
    
    @Override
    protected StatusMol clone() {
        StatusMol ret = new StatusMol(molID);
        ret.status = status;
        // The copy shares the same aligned coordinate array as this object, so writes into its
        // elements show in both.
        ret.alignedCrd = alignedCrd;
        ret.dihedralCount = dihedralCount;
        return ret;
    }

    public void resetForFindNext() {
        int mask = 0;
        mask |= PROXIMITY_VIOLATION;//optimized, cleaned, doesn't have proximity violation!
        mask |= RING_VIOLATION;
        mask |= REOPTIMIZED;
        // Setting the masked bits and then XORing the same mask clears exactly those bits,
        // whatever their prior state, and keeps all others. For example, status 280 (256|16|8)
        // with mask 8464 gives 8472 after the OR and 8 after the XOR.
        status |= mask;
        status ^= mask;
    }

    public void cleanProxViolation() {
        int mask = 0;
        mask |= PROXIMITY_VIOLATION;
        status |= mask;
        status ^= mask;
    }

    public void cleanRingViolation() {
        int mask = 0;
        mask |= RING_VIOLATION;
        status |= mask;
        status ^= mask;
    }

    public void cleanRigidMol() {
        int mask = 0;
        mask |= MOL_IS_RIGID;
        status |= mask;
        status ^= mask;
    }

    public void cleanRigidPath() {
        int mask = 0;
        mask |= PATH_IS_RIGID;
        status |= mask;
        status ^= mask;
    }

    public void resetForNewMap() {
        // Clears the same flags as resetForFindNext and also PATH_IS_RIGID; MOL_IS_RIGID and the
        // error flags stay set.
        resetForFindNext();
        int mask = 0;
        mask |= PATH_IS_RIGID;
        status |= mask;
        status ^= mask;
    }

    public boolean isRigidMol() {
        return (status & MOL_IS_RIGID) == MOL_IS_RIGID;
    }

    public boolean isProximityViolated() {
        return (status & PROXIMITY_VIOLATION) == PROXIMITY_VIOLATION;
    }

    boolean isReopt() {
        return (status & REOPTIMIZED) == REOPTIMIZED;
    }

    public boolean isTripleBondPresent() {
        return (status & TRIPLEBOND_PRESENT) == TRIPLEBOND_PRESENT;
    }

    public boolean isRigidPath() {
        return (status & PATH_IS_RIGID) == PATH_IS_RIGID;
    }

    public boolean isRingViolated() {
        return (status & RING_VIOLATION) == RING_VIOLATION;
    }

    /**
     * This only ORs flags in, so flags already set are never cleared here and passing 0 changes
     * nothing; the clean and reset methods remove flags.
     */
    public void setStatus(int flags) {
        status |= flags;
    }
    
    private static void integerPrinter(int integer) {
        // Prints bits 0 to 30 with the lowest bit first, so the sign bit is never shown and the
        // digits run in reverse of the usual binary notation.
        for (int i = 0; i < 31; i++) {
            int tmp = 1 << i;
            if ((integer & tmp) == tmp) {
                System.out.print("1");
            } else {
                System.out.print("0");
            }
        }
        System.out.println("");
    }

    public boolean isError() {
        // Only non-single-fragment input, non-3D input and BUG count as errors; rigidity,
        // violations and the other flags do not.
        return ((status & MOL_IS_NOT_ONE_FRAGMENT) == MOL_IS_NOT_ONE_FRAGMENT) || ((status & MOL_IS_NOT_3D) == MOL_IS_NOT_3D) || isBug();
    }

    public boolean isBug() {
        if ((status & BUG) == BUG) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return detailedInfo();
    }

    public String detailedInfo() {
        // Builds a tab-separated line with the id and dihedral count first, then one message for
        // each set flag in a fixed order; with status 0 only the id part is returned.
        String ret = "MolID: " + molID + " DihedralCount: " + dihedralCount + "\t";
        if ((status & MOL_IS_NOT_ONE_FRAGMENT) == MOL_IS_NOT_ONE_FRAGMENT) {
            ret += "One fragment molecule is requested\t";
        }
        if ((status & MOL_IS_NOT_3D) == MOL_IS_NOT_3D) {
            ret += "3D molecule is requested\t";
        }
        if ((status & MOL_IS_RIGID) == MOL_IS_RIGID) {
            ret += "Molecule is rigid\t";
        }
        if ((status & PATH_IS_RIGID) == PATH_IS_RIGID) {
            ret += "Path is rigid\t";
        }
        if ((status & BUG) == BUG) {
            ret += "Program bug, please send bug report.\t";
        }
        if ((status & REOPTIMIZED) == REOPTIMIZED) {
            ret += " Reoptimization was performed\t";
        }
        if ((status & PROXIMITY_VIOLATION) == PROXIMITY_VIOLATION) {
            ret += " Proximiy violated\t";
        }
        if ((status & RING_VIOLATION) == RING_VIOLATION) {
            ret += " Flexible ring violated\t";
        }
        if ((status & LINEAR_BONDANGLE) == LINEAR_BONDANGLE) {
            ret += "Linear bondangle found, cannot calculate dihedral\t";
        }
        if ((status & FORCEDRIGID) == FORCEDRIGID) {
            ret += "Forced rigid alignment\t";
        }
        if ((status & TRIPLEBOND_PRESENT) == TRIPLEBOND_PRESENT) {
            ret += "Triple bond present\t";
        }
        return ret;
    }

    public double[][] getAlignedCrd() {
        return alignedCrd;
    }

    public void setAlignedCrd(double[][] alignedCrd) {
        this.alignedCrd = MolGeom.arrayCopy(alignedCrd);
    }

    public int getMolID() {
        return molID;
    }

    public int getDihedralCount() {
        return dihedralCount;
    }

    public void setDihedralCount(int dihedralCount) {
        this.dihedralCount = dihedralCount;
    }
    
    
}
