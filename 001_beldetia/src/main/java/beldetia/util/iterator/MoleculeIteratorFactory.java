package beldetia.util.iterator;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

/**
 * Creates molecule iterators over importers.
 */
public class MoleculeIteratorFactory {

    private MoleculeIteratorFactory() {
    }

    /**
     * One iterator for each importer; null entries (inputs that could not be opened) are left
     * out.
     */
    public static MoleculeIterator[] getMoleculeIterators(MolImporter[] importers) {
        List<MoleculeIterator> result = new ArrayList<MoleculeIterator>();
        for (MolImporter imp : importers) {
            if (imp != null) {
                result.add(getMoleculeIterator(imp));
            }
        }
        return result.toArray(new MoleculeIterator[result.size()]);
    }

    /**
     * An iterator over the molecules the importer reads; the importer is closed at the end.
     */
    public static MoleculeIterator getMoleculeIterator(final MolImporter importer) {
        return new MoleculeIterator() {
            private Molecule next;
            private boolean ended;
            private Throwable throwable;

            public boolean hasNext() {
                if (next == null && !ended) {
                    try {
                        next = importer.read();
                    } catch (Exception e) {
                        throwable = e;
                        next = null;
                    }
                    if (next == null) {
                        ended = true;
                        try {
                            importer.close();
                        } catch (Exception e) {
                            if (throwable == null) {
                                throwable = e;
                            }
                        }
                    }
                }
                return next != null;
            }

            public Molecule next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                Molecule m = next;
                next = null;
                return m;
            }

            public Throwable getThrowable() {
                return throwable;
            }

            /** The size of the input is not known: 0 until it is read to the end, then 1. */
            public double estimateProgress() {
                return ended ? 1 : 0;
            }
        };
    }
}
