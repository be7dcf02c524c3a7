package beldetia.marvin.modelling.mm.mmff94;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters of one term kind keyed by atom types joined with spaces ("1 2" for a bond of types
 * 1 and 2). A key that is not found is also looked up in reverse order and then, if set, in the
 * provider of empirical parameters.
 */
public abstract class FFProviderHM {

    private final Map<String, FFComponentProvider> params = new HashMap<String, FFComponentProvider>();

    /**
     * Gives the parameters that the tables lack, or null.
     */
    protected FFProviderHM extraComponentProviderHM = null;

    public abstract void xmlImport(XMLParser xml);

    public void setExtraComponentProviderHM(FFProviderHM extra) {
        extraComponentProviderHM = extra;
    }

    public FFComponentProvider getParams(String key) {
        return params.get(key);
    }

    /**
     * A second entry for a key is added to the first one when that can hold several, else it
     * replaces it.
     */
    public void addParams(String key, FFComponentProvider p) {
        FFComponentProvider old = params.get(key);
        if (old instanceof MultipleFFComponentProvider) {
            ((MultipleFFComponentProvider) old).addFFComponentProvider(p);
        } else {
            params.put(key, p);
        }
    }

    /**
     * The MMFF types of the atoms joined with spaces.
     */
    public String getKeyForIndeces(int[] atomIndeces, MMFFMolecule mol) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < atomIndeces.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(Tools.getAtomType(atomIndeces[i], mol));
        }
        return sb.toString();
    }

    protected static int[] reverse(int[] a) {
        int[] r = new int[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = a[a.length - 1 - i];
        }
        return r;
    }

    /**
     * The parameters for the atoms in their order or reversed, else the empirical ones.
     */
    public FFComponentProvider getParams(int[] atomIndeces, MMFFMolecule mol) {
        FFComponentProvider p = getParams(getKeyForIndeces(atomIndeces, mol));
        if (p == null) {
            p = getParams(getKeyForIndeces(reverse(atomIndeces), mol));
        }
        if (p == null && extraComponentProviderHM != null) {
            p = extraComponentProviderHM.getParams(atomIndeces, mol);
        }
        return p;
    }
}
