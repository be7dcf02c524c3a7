/*
 * Keeps the options that the factory hands to each non-index scan operation; subclasses read the
 * protected field, and reset sets it back to null.
 */
package beldetia.jchem.cartridge.oresident.nonidxscan;

import beldetia.jchem.cartridge.oresident.util.CxOptions;

public abstract class NisOperationBase implements NonIdxScanOperation {

    protected CxOptions cxOptions;


    public void setCxOptions(CxOptions cxOptions) {
        this.cxOptions = cxOptions;
    }

    public void reset() {
        cxOptions = null;
    }

}
