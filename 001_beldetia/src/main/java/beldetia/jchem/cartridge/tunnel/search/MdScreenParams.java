/*
 * Pairs an MdMetaData object with a screen configuration string, both set once in the constructor
 * and exposed only through getters; ScreenParams keeps an instance next to the target fingerprint.
 */
package beldetia.jchem.cartridge.tunnel.search;

import beldetia.jchem.cartridge.tunnel.MdMetaData;

import java.io.Serializable;

public class MdScreenParams implements Serializable{
    private MdMetaData mdmeta;
    private String screenConfiguration;
    
    public MdScreenParams(MdMetaData mdmeta, String screenConfiguration) {
        this.mdmeta = mdmeta;
        this.screenConfiguration = screenConfiguration;
    }
    public MdMetaData getMdmeta() {
        return mdmeta;
    }
    public String getScreenConfiguration() {
        return screenConfiguration;
    }
    /**
     * The metadata part of the text comes from MdMetaData's own toString.
     */
    @Override
    public String toString() {
        return "MdScreenParams [mdmeta=" + mdmeta + ", screenConfiguration=" + screenConfiguration + "]";
    }
    
}
