package beldetia.sss.screen.handler;

import beldetia.sss.screen.options.ScreenOptions;
import beldetia.struc.Molecule;

/**
 * Screening with descriptors in byte form: a target passes if its descriptor may hold the
 * query.
 */
public interface ScreenHandlerBytes {

    /**
     * Returns the descriptor of a query.
     *
     * @throws UnsupportedMoleculeException if the molecule cannot be described
     */
    byte[] generateQueryDescriptor(Molecule query, ScreenOptions options) throws UnsupportedMoleculeException;

    /**
     * Returns the descriptor of a target.
     *
     * @throws UnsupportedMoleculeException if the molecule cannot be described
     */
    byte[] generateTargetDescriptor(Molecule target) throws UnsupportedMoleculeException;

    /**
     * Tells whether a target may hold a query.
     */
    boolean accept(byte[] query, byte[] target, ScreenOptions options);

    /**
     * Makes <code>a</code> the descriptor that any of two queries holds (changes a).
     *
     * @return a
     */
    byte[] intersect(byte[] a, byte[] b);
}
