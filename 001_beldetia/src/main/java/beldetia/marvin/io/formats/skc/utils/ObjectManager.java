package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.MolAtom;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Values that an skc reader keeps beside the objects it reads (by object identity and key),
 * and the abbreviation group each abbreviation atom holds.
 */
public class ObjectManager {
    private final Map<Object, Map<String, Object>> values = new IdentityHashMap<Object, Map<String, Object>>();
    private final Map<MolAtom, SgroupInfo> supSgroups = new IdentityHashMap<MolAtom, SgroupInfo>();

    /**
     * Stores a value of an object, replacing the value stored under the key before.
     */
    public void addKeyAndValue(Object object, String key, Object value) {
        Map<String, Object> m = values.get(object);
        if (m == null) {
            m = new HashMap<String, Object>();
            values.put(object, m);
        }
        m.put(key, value);
    }

    /**
     * Returns a value of an object, null if none is stored.
     */
    public Object getValueByKey(Object object, String key) {
        Map<String, Object> m = values.get(object);
        return m == null ? null : m.get(key);
    }

    public void removeValueByOutsideKeyAndInsideKey(Object object, String key) {
        Map<String, Object> m = values.get(object);
        if (m != null) {
            m.remove(key);
        }
    }

    /**
     * Records the abbreviation group that an atom stands for.
     */
    public void createRelationOfMolAtomAndSupSgroup(MolAtom atom, SgroupInfo sgroup) {
        supSgroups.put(atom, sgroup);
    }

    public SgroupInfo getSupSgroupByMolAtom(MolAtom atom) {
        return supSgroups.get(atom);
    }
}
