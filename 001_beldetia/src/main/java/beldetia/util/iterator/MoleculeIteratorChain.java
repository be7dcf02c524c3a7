package beldetia.util.iterator;

import java.util.NoSuchElementException;

import beldetia.struc.Molecule;

/**
 * Iterates over the molecules of several iterators, one after the other.
 */
public class MoleculeIteratorChain implements MoleculeIterator {

    private final MoleculeIterator[] iterators;
    private int current;
    private Throwable throwable;

    public MoleculeIteratorChain(MoleculeIterator[] iterators) {
        this.iterators = iterators;
    }

    public boolean hasNext() {
        while (current < iterators.length) {
            if (iterators[current].hasNext()) {
                return true;
            }
            if (throwable == null) {
                throwable = iterators[current].getThrowable();
            }
            current++;
        }
        return false;
    }

    public Molecule next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return iterators[current].next();
    }

    /**
     * The first read error of the iterators passed so far, or null.
     */
    public Throwable getThrowable() {
        return throwable;
    }

    /**
     * Each iterator counts for an equal part.
     */
    public double estimateProgress() {
        if (iterators.length == 0) {
            return 1;
        }
        double done = current;
        if (current < iterators.length) {
            done += iterators[current].estimateProgress();
        }
        return done / iterators.length;
    }
}
