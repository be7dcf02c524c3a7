package beldetia.jchem.cartridge.tunnel;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Data object to transport license info data from JChemCartridge Impl to Cartridge
 */
public class LicenseInfo implements Serializable
{
    /**
     * The list is serialized with this object, so every element it holds must itself be
     * serializable.
     */
    public ArrayList licenseMapList;
}
