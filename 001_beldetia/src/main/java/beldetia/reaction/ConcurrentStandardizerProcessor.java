package beldetia.reaction;

import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.iterator.MoleculeIterator;

/**
 * Standardizes the molecules of an iterator one after the other.
 */
public class ConcurrentStandardizerProcessor {

    private Standardizer standardizer;
    private MoleculeIterator iterator;
    private boolean storeAppliedTaskData = false;
    private Molecule input;
    private String[] appliedTaskIDs = new String[0];

    public void setStandardizer(Standardizer standardizer) {
        this.standardizer = standardizer;
    }

    public void setMoleculeIterator(MoleculeIterator iterator) {
        this.iterator = iterator;
    }

    /**
     * Sets whether the IDs of the tasks applied are kept ({@link #getAppliedTaskIDs()}).
     */
    public void setStoreAppliedTaskData(boolean store) {
        this.storeAppliedTaskData = store;
    }

    /**
     * Standardizes the next molecule of the iterator.
     *
     * @return the standardized molecule, or null if the iterator has no more
     * @throws SearchException if standardization fails
     * @throws IllegalStateException if the iterator could not read a molecule
     */
    public Molecule standardize() throws SearchException {
        if (iterator == null || !iterator.hasNext()) {
            input = null;
            if (iterator != null && iterator.getThrowable() != null) {
                throw new IllegalStateException("Cannot read molecule: " + iterator.getThrowable().getMessage(),
                        iterator.getThrowable());
            }
            return null;
        }
        input = iterator.next();
        if (input == null) {
            return null;
        }
        Molecule m = input.cloneMolecule();
        standardizer.standardize(m);
        appliedTaskIDs = storeAppliedTaskData ? standardizer.getAppliedTaskIDs() : new String[0];
        return m;
    }

    /**
     * Returns the molecule last read, as it was before standardization.
     */
    public Molecule getInputMolecule() {
        return input;
    }

    /**
     * Returns the IDs of the tasks applied to the last molecule (if they are stored).
     */
    public String[] getAppliedTaskIDs() {
        return appliedTaskIDs;
    }

    /**
     * Returns the part of the input processed (0 to 1), -1 if it is not known.
     */
    public double getProgress() {
        return iterator == null ? -1 : iterator.estimateProgress();
    }
}
