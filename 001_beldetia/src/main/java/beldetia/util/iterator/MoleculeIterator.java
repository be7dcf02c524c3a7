package beldetia.util.iterator;

import java.util.Iterator;

import beldetia.struc.Molecule;

/**
 * Iterates over the molecules of an input. A read error ends the iteration; it is kept and
 * returned by {@link #getThrowable()}.
 */
public interface MoleculeIterator extends Iterator<Molecule> {

    /**
     * The error that ended the iteration, or null.
     */
    Throwable getThrowable();

    /**
     * The part of the input read so far, from 0 to 1.
     */
    double estimateProgress();
}
