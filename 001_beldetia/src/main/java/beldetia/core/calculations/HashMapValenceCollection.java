/*
 * Maps atoms to valences through weak keys, so an entry disappears once its atom is otherwise
 * unreferenced. Unknown atoms return null.
 */
package beldetia.core.calculations;

import java.util.WeakHashMap;

class HashMapValenceCollection implements ValenceCollection {

    private WeakHashMap<AtomWithValence, Valence> map = null;

    HashMapValenceCollection() {
        map = new WeakHashMap<AtomWithValence, Valence>();
    }

    void addValence(AtomWithValence atom, Valence value) {
        map.put(atom, value);
    }

    public Valence getValence(AtomWithValence atom) {
        return map.get(atom);
    }
}
