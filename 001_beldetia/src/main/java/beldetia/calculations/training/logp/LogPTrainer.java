package beldetia.calculations.training.logp;

import beldetia.calculations.training.AtomicContributionBasedTrainer;
import beldetia.calculations.training.DescriptorMatrix;
import beldetia.calculations.training.FittingAlgorithm;
import beldetia.calculations.training.SVDTrainingResult;
import beldetia.calculations.training.TrainerUtils;
import beldetia.calculations.training.TrainingModel;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.DesEncrypter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Trainer class to train logP prediction parameters
 */
public class LogPTrainer extends AtomicContributionBasedTrainer {

    /**
     * Set only after the whole built-in set has been read without error; it keeps the set from
     * being added twice.
     */
    private boolean primerDataAdded = false;

    /**
     * Creates a trainer with the given fitting algorithm, descriptor matrix
     * factory and training data iterator.
     * @param algorithm the algorithm
     * @param dm the descriptor generator
     * @param models the training data
     */
    public LogPTrainer(FittingAlgorithm<SVDTrainingResult> algorithm,
                       DescriptorMatrix dm,
                       TrainingModel<Molecule>... models) {
        super(algorithm, dm, models);
        // The pH and zwitterion setters below cast getPreprocessor() to LogPTrainingPreProcessor,
        // so installing a preprocessor of another type makes them throw ClassCastException.
        this.setPreprocessor(new LogPTrainingPreProcessor());
    }

    /**
     * Creates a trainer with the given fitting algorithm, descriptor matrix
     * factory and training data iterator.
     * @param algorithm the algorithm
     * @param dm the descriptor generator
     * @param model the training data
     */
    public LogPTrainer(FittingAlgorithm<SVDTrainingResult> algorithm,
                       DescriptorMatrix dm,
                       TrainingModel<Molecule> model) {
        super(algorithm, dm, model);
        // Same preprocessor as the other constructor, so the pH and zwitterion setters work for
        // either.
        this.setPreprocessor(new LogPTrainingPreProcessor());
    }

    /**
     * Adds a molecule for training
     * @param molecule a molecule
     * @param logPPropertyName the name of the logP value
     */
    @Override
    public void add(Molecule molecule, String logPPropertyName) {
        try {
            // The property must parse as a double; a non-numeric value is reported as
            // IllegalArgumentException.
            add(molecule, Double.parseDouble(molecule.getProperty(logPPropertyName)));
        } catch (NumberFormatException NFE) {
            throw new IllegalArgumentException("Invalid logP value");
        }
    }
    
    /**
     * Setting the pH for the logP training. If a positive value is set then
     * all of the molecules are converted to major form. If the value is set to
     * zero or negative then no charged atom is set uncharged in the preprocessing.
     * By default this is set to -1.
     * @param pH the pH
     */
    public void setPH(double pH) {
        ((LogPTrainingPreProcessor) getPreprocessor()).setPh(pH);
    }
    
    /**
     * Sets preprocessing mode on how zwitterions are handled. In default mode
     * all molecules are converted to major form. This mode will force the preprocesser
     * only to convert zwitterions. Any other charged molecules remain as-is.
     * @param onlyZwitterIons
     */
    public void setOnlyZwitterIonsConvertToMajorForm(boolean onlyZwitterIons) {
        ((LogPTrainingPreProcessor) getPreprocessor()).setOnlyZwitterIonsConvertToMajorForm(onlyZwitterIons);
    }

    /**
     * Adds the primer data accompanying the trainer for logP prediction
     * @return true if we had to add the data, false if the data is already added by a previous call
     *         or could not be read
     */
    public boolean addPrimerData() {
        // Returns false both when the set was added earlier and when reading failed; callers
        // cannot tell these apart from the result.
        if (!primerDataAdded) {
            MolImporter importer = null;
            try {
                // The built-in set is a classpath resource that is decrypted before being parsed
                // as molecules.
                InputStream is = getClass().getResourceAsStream("/beldetia/calculations/builtInLogPTrainingSet");
                importer = new MolImporter(DesEncrypter.decrypt(is, "DECRYPTION_KEY_PLACEHOLDER"));
                Molecule mol = importer.read();
                while (mol != null) {
                    // Every molecule in the set must carry a numeric "logP" property. A failure
                    // part-way leaves the molecules read so far added and the flag unset.
                    add(mol, "logP");
                    mol = importer.read();
                }
                primerDataAdded = true;
            } catch (Exception ex) {
                return false;
            } finally {
                // Errors on close are swallowed so that they cannot replace the result already
                // decided above.
                try {
                    if (importer != null) {
                        importer.close();
                    }
                } catch (Exception ex) { }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Returns true if the primer data for logP prediction has been added. False otherwise.
     * @return true if the primer data for logP prediction has been added. False otherwise.
     */
    public boolean isPrimerDataAdded() {
        return primerDataAdded;
    }

    /**
     * Save results of training
     * @param projectName the project name
     * @param trainingName the name of the training
     * @throws IOException if a problem occurs during save
     */
    @Override
    public void saveResults(String projectName, String trainingName) throws IOException {
        // Saved under the "logp" category, in the projectName subdirectory.
        saveParameters(projectName,
                        trainingName,
                        this);
    }

    /**
     * Save results of training
     * @param trainingName the name of the training
     * @throws IOException if a problem occurs during save
     */
    public void saveResults(String trainingName) throws IOException {
        saveParameters(trainingName, this);
    }

    /**
     * Returns the used logP training parameters for JChem
     * @return the used logP training parameters used by JChem
     */
    public static final File[] getParameterFiles() {
        // All file lookups and saves in this class use the "logp" category.
        return TrainerUtils.getParameterFiles("logp");
    }

    /**
     * Returns the used logP training parameters for JChem
     * @return the used logP training parameters used by JChem
     */
    public static final File[] getIJCParameterFiles() {
        return getIJCParameterFiles(null);
    }

    /**
     * Returns the used logP training parameters for JChem
     * @param project the project subdirectory
     * @return the used logP training parameters used by JChem
     */
    public static final File[] getIJCParameterFiles(String project) {
        return TrainerUtils.getIJCParameterFiles("logp", project);
    }

    /**
     * Returns the used logP training parameters not for JChem
     * @return the used logP training parameters not used by JChem
     */
    public static final File[] getNonIJCParameterFiles() {
        return TrainerUtils.getNonIJCParameterFiles("logp");
    }

    /**
     * Saves the parameters of the given trainer.
     * @param projectName the subdirectory
     * @param trainingName the name
     * @param trainer the trainer
     * @throws IOException if a problem occurs during save
     */
    public static final void saveParameters(String projectName, String trainingName, LogPTrainer trainer) throws IOException {
        // The project becomes a path prefix; for example "proj" and "run1" give "proj/run1" on
        // Unix.
        saveParameters(projectName + File.separator + trainingName, trainer);
    }

    /**
     * Saves the parameters of the given trainer.
     * @param trainingName the name
     * @param trainer the trainer
     * @throws IOException if a problem occurs during save
     */
    public static final void saveParameters(String trainingName, LogPTrainer trainer) throws IOException {
        TrainerUtils.saveParameters("logp", trainingName, trainer);
    }

    /**
     * Saves the parameters of the given trainer.
     * @param projectName the subdirectory
     * @param trainingName the name
     * @param parameters the parameters
     * @throws IOException if a problem occurs during save
     */
    public static final void saveParameters(String projectName, String trainingName, double[] parameters) throws IOException {
        saveParameters(projectName + File.separator + trainingName, parameters);
    }
    
    /**
     * Loads parameters from the given file
     * @param trainingName the filename
     * @return the loaded training result
     * @throws IOException if a problem occurs during load
     */
    public static final SVDTrainingResult loadParameters(String trainingName) throws IOException {
        return TrainerUtils.loadParameters("logp", trainingName);
    }

    /**
     * Loads parameters from the given file
     * @param projectName the subdirectory for the project
     * @param trainingName the filename
     * @return the loaded training result
     * @throws IOException if a problem occurs during load
     */
    public static final SVDTrainingResult loadParameters(String projectName, String trainingName) throws IOException {
        // Same path joining as in saveParameters, so a result saved with a project loads back with
        // the same two names.
        return loadParameters(projectName + File.separator + trainingName);
    }
    
    /**
     * Saves the parameters
     * @param trainingName the training name 
     * @param parameters the parameters
     * @throws IOException if a problem occurs during save
     */
    public static final void saveParameters(String trainingName, double[] parameters) throws IOException {
        TrainerUtils.saveParameters("logp", trainingName, parameters);
    }
}
