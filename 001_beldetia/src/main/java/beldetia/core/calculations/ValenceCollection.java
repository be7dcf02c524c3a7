package beldetia.core.calculations;

/**
 * A container object for storing valences of atoms.
 */
public interface ValenceCollection {

    /**
     * Returns valence for the given atom.
     * @param atom atom whose valence is to be returned
     * @return {@link Valence} of the given atom
     */
    public Valence getValence(AtomWithValence atom);
}
