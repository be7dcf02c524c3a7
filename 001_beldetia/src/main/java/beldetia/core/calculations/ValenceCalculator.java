package beldetia.core.calculations;

import java.util.Iterator;

/**
 * Computes per-atom valences from free valence electron counts. The flag set by the constructor or
 * the setter is stored but not read by any method here.
 */
public class ValenceCalculator {

    private boolean isAromaticIgnored = false;

    public ValenceCalculator() {
    }

    /**
     * Creates a calculator with the given setting for ambiguous aromatic atoms.
     *
     * @param ignoreAmbiguousAromaticAtoms boolean
     */
    public ValenceCalculator(boolean ignoreAmbiguousAromaticAtoms) {
        isAromaticIgnored = ignoreAmbiguousAromaticAtoms;
    }

    /**
     * Overrides the value given to the constructor, so the last call wins.
     */
    public void setIgnoreAmbiguousAromaticAtoms(boolean ignoreAmbiguousAromaticAtoms) {
        this.isAromaticIgnored = ignoreAmbiguousAromaticAtoms;
    }

    /**
     * Only a zero or negative free electron count yields a Valence, built from that count and 0;
     * any positive count gives null, and that null is stored as is.
     */
    private Valence calculateValence(AtomWithValence atom, int freeValenceElectronCount) {
        if (freeValenceElectronCount <= 0)
            return new Valence(freeValenceElectronCount, 0);
        return null;
    }

    /**
     * Calculates valence of all atoms in molecule
     * @param molecule molecular structure containing atoms to be calculated
     * @return collection with valence of each atom
     */
    public ValenceCollection calculateValence(
            MoleculeWithValence molecule) {
        int[] freeValenceElectrons =
                calculateFreeValenceElectronCount(molecule);
        HashMapValenceCollection toReturn
                = new HashMapValenceCollection();
        Iterator<AtomWithValence> atomIterator = molecule.getAtomIterator();

        for (int i : freeValenceElectrons) {
            AtomWithValence atom = atomIterator.next();
            toReturn.addValence(atom,
                    calculateValence(atom, i));
        }

        return toReturn;
    }

    /**
     * Calculates free valence electrons of all atoms of a molecule
     * @param molecule molecular structure containing atoms to be calculated
     * @return vector with numbers of free electrons in the atoms of the
     *         input molecule
     */
    private int[] calculateFreeValenceElectronCount(MoleculeWithValence molecule) {
        return new int[]{};
    }

    /**
     * Calculate number of free valence electrons in an atom
     * @param atom atom to be calculated
     * @return number of free electrons in the atom
     */
    public int calculateFreeValenceElectronCount(AtomWithValence atom) {
        return 0;
    }
}
