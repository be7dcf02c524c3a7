package beldetia.calculations.training;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Trains the atomic contributions of a molecular property: each added molecule is preprocessed,
 * described by the models (by the built-in atom types when no model is given) and stored with its
 * experimental value in the descriptor matrix; {@link #getResult} fits the fitting algorithm to
 * them.
 */
public abstract class AtomicContributionBasedTrainer {

    private final FittingAlgorithm<SVDTrainingResult> algorithm;
    private final DescriptorMatrix matrix;
    private final List<TrainingModel<Molecule>> models;
    private final List<Double> values = new ArrayList<Double>();
    private Preprocessor<Molecule> preprocessor;
    private SVDTrainingResult result;

    @SafeVarargs
    protected AtomicContributionBasedTrainer(FittingAlgorithm<SVDTrainingResult> algorithm,
            DescriptorMatrix dm, TrainingModel<Molecule>... models) {
        this.algorithm = algorithm;
        this.matrix = dm;
        this.models = new ArrayList<TrainingModel<Molecule>>(Arrays.asList(models));
        if (this.models.isEmpty()) {
            this.models.add(new AtomicContributionBasedPredictor.AtomTypeModel());
        }
    }

    @SuppressWarnings("unchecked")
    protected AtomicContributionBasedTrainer(FittingAlgorithm<SVDTrainingResult> algorithm,
            DescriptorMatrix dm, TrainingModel<Molecule> model) {
        this(algorithm, dm, new TrainingModel[] {model});
    }

    /**
     * Adds a molecule with the value stored in the named property.
     * @param molecule the molecule
     * @param propertyName the property holding the value
     */
    public abstract void add(Molecule molecule, String propertyName);

    /**
     * Saves the training result.
     * @param projectName the project subdirectory
     * @param trainingName the name of the training
     * @throws IOException if the result cannot be written
     */
    public abstract void saveResults(String projectName, String trainingName) throws IOException;

    /**
     * Adds a molecule with its experimental value.
     * @param molecule the molecule
     * @param value the experimental value
     */
    public void add(Molecule molecule, double value) {
        Molecule mol = preprocessor != null ? preprocessor.preprocess(molecule) : molecule;
        matrix.addRow(AtomicContributionBasedPredictor.describe(models, mol));
        values.add(value);
        result = null;
    }

    public void setPreprocessor(Preprocessor<Molecule> preprocessor) {
        this.preprocessor = preprocessor;
        result = null;
    }

    public Preprocessor<Molecule> getPreprocessor() {
        return preprocessor;
    }

    /**
     * Returns the number of molecules added.
     */
    public int getTrainingSetSize() {
        return values.size();
    }

    /**
     * Fits the algorithm to the molecules added so far and returns the result, with the names of
     * the models and the preprocessor that a predictor needs to describe molecules the same way.
     * @return the training result
     * @throws IllegalStateException if no molecule was added
     */
    public SVDTrainingResult getResult() {
        if (values.isEmpty()) {
            throw new IllegalStateException("No training data.");
        }
        if (result == null) {
            double[] v = new double[values.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = values.get(i);
            }
            algorithm.setDescriptorMatrix(matrix);
            algorithm.setExperimentalValues(v);
            result = algorithm.getResult();
            String[] names = new String[models.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = models.get(i).getClass().getName();
            }
            result.setModelClasses(names);
            result.setPreprocessorClass(preprocessor != null ? preprocessor.getClass().getName() : null);
        }
        return result;
    }
}
