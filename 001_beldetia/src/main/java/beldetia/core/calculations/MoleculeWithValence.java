package beldetia.core.calculations;

import java.util.Iterator;

/**
 * This is the minimal interface that must be implemented by molecule objects
 * of storage classes which require valence calculation support.
 * 
 * @see ValenceFinder
 * @see ValenceCollection
 * @see AtomWithValence
 */
public interface MoleculeWithValence {
    /**
     * Atoms are given as AtomWithValence so valences can be looked up by atom.
     */
    public int getAtomCount();        

    public Iterator<AtomWithValence> getAtomIterator();
}
