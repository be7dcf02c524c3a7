package beldetia.calculations.training;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Predicts a molecular property as a sum of atomic contributions trained by an
 * {@link AtomicContributionBasedTrainer}. The molecule is brought into the trained standard form
 * by the trained preprocessor and described by the trained models; a training made without models
 * counts the built-in atom types.
 */
public class AtomicContributionBasedPredictor {

    private SVDTrainingResult result;
    private final List<TrainingModel<Molecule>> models = new ArrayList<TrainingModel<Molecule>>();
    private Preprocessor<Molecule> preprocessor;

    public AtomicContributionBasedPredictor() {
    }

    /**
     * Sets the trained model and creates its descriptor models and preprocessor by class name.
     * @param result the training result
     * @throws IllegalArgumentException if a named class cannot be created
     */
    @SuppressWarnings("unchecked")
    public void setTrainingResults(SVDTrainingResult result) {
        this.result = result;
        models.clear();
        preprocessor = null;
        for (String name : result.getModelClasses()) {
            models.add((TrainingModel<Molecule>) create(name));
        }
        if (models.isEmpty()) {
            models.add(new AtomTypeModel());
        }
        if (result.getPreprocessorClass() != null) {
            preprocessor = (Preprocessor<Molecule>) create(result.getPreprocessorClass());
        }
    }

    private static Object create(String className) {
        try {
            Constructor<?> c = Class.forName(className).getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot create " + className, e);
        }
    }

    /**
     * Returns the descriptors of the molecule as the training made them.
     */
    double[] getDescriptors(Molecule mol) {
        Molecule m = preprocessor != null ? preprocessor.preprocess(mol) : mol;
        return describe(models, m);
    }

    static double[] describe(List<TrainingModel<Molecule>> models, Molecule mol) {
        List<double[]> parts = new ArrayList<double[]>();
        int length = 0;
        for (TrainingModel<Molecule> model : models) {
            double[] d = model.getDescriptors(mol, true);
            parts.add(d);
            length += d.length;
        }
        double[] all = new double[length];
        int pos = 0;
        for (double[] d : parts) {
            System.arraycopy(d, 0, all, pos, d.length);
            pos += d.length;
        }
        return all;
    }

    /**
     * Predicts the value of the molecule.
     * @param mol the molecule
     * @return the predicted value
     */
    public double predict(Molecule mol) {
        return result.predict(getDescriptors(mol));
    }

    /**
     * Predicts the value of the molecule with its standard error.
     * @param mol the molecule
     * @return the predicted value and its standard error
     * @throws IllegalStateException if no training result is set
     */
    public double[] predictWithError(Molecule mol) {
        if (result == null) {
            throw new IllegalStateException("No training result set.");
        }
        double[] d = getDescriptors(mol);
        return new double[] {result.predict(d), result.getStandardError(d)};
    }

    /**
     * The built-in atom types: element (C, N, O, S, P, F, Cl, Br, I, other), aromatic or not, and
     * the number of attached hydrogens (0 to 4 or more). Hydrogen atoms are counted only on their
     * heavy atoms.
     */
    static class AtomTypeModel implements TrainingModel<Molecule> {

        private static final int[] ELEMENTS = {6, 7, 8, 16, 15, 9, 17, 35, 53};
        static final int TYPE_COUNT = (ELEMENTS.length + 1) * 10;

        AtomTypeModel() {
        }

        public double[] getDescriptors(Molecule mol, boolean forceData) {
            double[] d = new double[TYPE_COUNT];
            for (int i = 0; i < mol.getAtomCount(); i++) {
                MolAtom a = mol.getAtom(i);
                if (a.getAtno() == 1) {
                    continue;
                }
                int slot = ELEMENTS.length;
                for (int e = 0; e < ELEMENTS.length; e++) {
                    if (ELEMENTS[e] == a.getAtno()) {
                        slot = e;
                    }
                }
                int h = Math.min(a.getImplicitHcount() + a.getExplicitHcount(), 4);
                d[slot * 10 + (a.hasAromaticBond() ? 5 : 0) + h] += 1.0;
            }
            return d;
        }
    }
}
