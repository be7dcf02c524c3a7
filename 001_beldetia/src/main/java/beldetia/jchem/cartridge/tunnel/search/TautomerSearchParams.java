/*
 * Holds four flags that steer tautomer handling in a structure search: generic tautomer
 * calculation for the query and for the target, protection of tautomer chirality, and switching
 * off all tautomer protection. Only the two generic-tautomer flags have setters, so they are the
 * only state that can change after construction.
 */
package beldetia.jchem.cartridge.tunnel.search;

import java.io.Serializable;

public class TautomerSearchParams implements Serializable {

    private boolean calcTargetGenericTautomer;
    private boolean calcQueryGenericTautomer;
    private boolean protectTautomerChirality;
    private boolean switchOffAllTautomerProtectionTdf;
    
    /**
     * The constructor takes the query flag before the target flag, the reverse of the field order,
     * so swapping the two arguments silently swaps their meaning.
     */
    public TautomerSearchParams(boolean calcQueryGenericTautomer, boolean calcTargetGenericTautomer, boolean protectTautomerChirality,
            boolean switchOffAllTautomerProtectionTdf) {
        this.calcQueryGenericTautomer = calcQueryGenericTautomer;
        this.calcTargetGenericTautomer = calcTargetGenericTautomer;
        this.protectTautomerChirality = protectTautomerChirality;
        this.switchOffAllTautomerProtectionTdf = switchOffAllTautomerProtectionTdf;
    }
    
    public boolean isCalcQueryGenericTautomer() {
        return calcQueryGenericTautomer;
    }

    public void setCalcQueryGenericTautomer(boolean calcQueryGenericTautomer) {
        this.calcQueryGenericTautomer = calcQueryGenericTautomer;
    }

    public boolean isCalcTargetGenericTautomer() {
        return calcTargetGenericTautomer;
    }

    public boolean isProtectTautomerChirality() {
        return protectTautomerChirality;
    }

    public boolean isSwitchOffAllTautomerProtectionTdf() {
        return switchOffAllTautomerProtectionTdf;
    }

    /**
     * Changes made here are seen by every holder of this instance.
     */
    public void setCalcTargetGenericTautomer(boolean genTautCalcNeededYet) {
        this.calcTargetGenericTautomer = genTautCalcNeededYet;
    }

    @Override
    public String toString() {
        return "TautomerGenInfo [calcTargetGenericTautomer=" + calcTargetGenericTautomer 
                + ", calcQueryGenericTautomer=" + calcQueryGenericTautomer
                + ", protectTautomerChirality=" + protectTautomerChirality 
                + ", switchOffAllTautomerProtectionTdf=" + switchOffAllTautomerProtectionTdf + "]";
    }
    
}
