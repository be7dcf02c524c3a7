package beldetia.alchemist.configbuilder;

import beldetia.license.LicenseManager;

/**
 * Tells the configuration editor whether the product an element needs is licensed, by asking the
 * license manager.
 */
public class MarvinLicenseSupport {

    /**
     * @param product the licensed product an element needs
     * @return true if the product is licensed
     */
    public boolean isLicensed(String product) {
        return LicenseManager.isLicensed(product);
    }
}
