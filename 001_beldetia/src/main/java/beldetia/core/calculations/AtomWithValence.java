package beldetia.core.calculations;

/**
 * An identifying interface which is implemented by the atom storage
 * backend objects of the classes which support valence calculation.
 * 
 * @see ValenceFinder
 * @see ValenceCollection
 */
public interface AtomWithValence {    
}
