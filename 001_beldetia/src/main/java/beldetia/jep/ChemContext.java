package beldetia.jep;

import beldetia.marvin.util.CallbackIface;

import java.io.Serializable;

/**
 * This class contains the context of the chemistry callback functions of the beldetia.jep package.
 */
public class ChemContext implements CallbackIface, Serializable {

    /**
     * Returns null rather than an empty array.
     */
    public String[] getContextFunctionNames() {
        return null;
    }

    @Override
    public Object callback(String name, Object obj) {
        // Returns null for every name and object.
        return null;
    }

    public void clear() {
    }

}
