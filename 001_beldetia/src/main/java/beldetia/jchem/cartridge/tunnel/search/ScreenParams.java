/*
 * Pairs a target fingerprint byte array with MdScreenParams; both are kept by reference and
 * returned unchanged.
 */
package beldetia.jchem.cartridge.tunnel.search;

import beldetia.jchem.cartridge.JFunctions;

import java.io.Serializable;

public class ScreenParams implements Serializable {
    private byte[] targetFp;
    private MdScreenParams mdScreenParams;
    
    public ScreenParams(byte[] targetFp, MdScreenParams mdScreenParams) {
        this.targetFp = targetFp;
        this.mdScreenParams = mdScreenParams;
    }

    public byte[] getTargetFp() {
        return targetFp;
    }

    /**
     * The getter name differs from the field; it returns mdScreenParams.
     */
    public MdScreenParams getMdScreenInfo() {
        return mdScreenParams;
    }

    /**
     * Uses JFunctions.toString for the fingerprint, because concatenating a byte array directly
     * would print only its identity.
     */
    @Override
    public String toString() {
        return "ScreenParams [targetFp=" + JFunctions.toString(targetFp) + ", mdScreenInfo=" + mdScreenParams + "]";
    }
    
    
}
