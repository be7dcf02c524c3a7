/*
 * Wraps an atomic-contribution predictor as a calculator plugin. setParameters picks a training
 * id, taken from "trainingid" or else from "type", and loads that training's parameters into the
 * predictor. setInputMolecule stores the molecule, and run fills a two-element result array with
 * the predicted value and its standard error. The getters read that array, and both entries stay
 * NaN until run succeeds. getResultMolecule writes the formatted value, followed by " ± error"
 * when the error is a number, as a molecule property keyed by the training id.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.training.AtomicContributionBasedPredictor;
import beldetia.calculations.training.TrainerUtils;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class PredictorPlugin extends CalculatorPlugin {
    private static final String GENERAL_TRAINING_ID_PREFIX = "general:";
    private static final String TRAINING_NOT_FOUND_ERROR_MSG = "Training not found. Predictions have to be trained before use.";
    private AtomicContributionBasedPredictor predictor = null;
    private Molecule mol = null;
    private String trainingId = null;
    /**
     * run replaces this array with the predictor's output: index 0 is read as the value and index
     * 1 as the standard error.
     */
    private double[] result = new double[]{Double.NaN, Double.NaN};
    /**
     * Set when setParameters fails to load a training, which makes run return false without
     * predicting.
     */
    private boolean predictionNotFoundError = false;
    private boolean needError = false;

    public PredictorPlugin() {
        this.predictor = new AtomicContributionBasedPredictor();
    }

    public String getProductName() {
        return "Predictor Plugin";
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        this.mol = mol;
    }

    public void setParameters(Properties params) throws PluginException {
        // When "precision" is absent, two digits are used.
        this.setDoublePrecision(params.getProperty("precision", "2"));
        String trainingId = params.getProperty("trainingid");
        if (trainingId == null) {
            // "trainingid" takes priority, and "type" is only consulted when it is absent.
            trainingId = params.getProperty("type");
        }

        // A failed load is recorded rather than thrown, so run() returns false and
        // getErrorMessage() reports it. With no id given, the previously loaded training and a
        // failed lookup from an earlier call stay in place; only a training that loads clears it.
        try {
            if (trainingId != null) {
                this.setTraining(trainingId);
                this.predictionNotFoundError = false;
            }
        } catch (PluginException e) {
            this.predictionNotFoundError = true;
        }

        String errorParam = params.getProperty("error");
        if (errorParam != null) {
            // Any value other than "true" (case-insensitive) turns the error column off, and an
            // absent parameter keeps the earlier setting.
            this.needError = errorParam.equalsIgnoreCase("true");
        }

    }

    // Returns the general training ids with their "general:" prefix stripped.
    public static String[] getTrainingIds() {
        List<String> allTrainingIds = Arrays.asList(TrainerUtils.getTrainingIds());
        List<String> trainingIds = new ArrayList();

        for (String trainingId : allTrainingIds) {
            // Ids without the prefix are skipped; for example, "general:abc" yields "abc".
            if (trainingId.startsWith("general:")) {
                trainingIds.add(trainingId.substring("general:".length()));
            }
        }

        String[] trainingIdsArray = new String[trainingIds.size()];
        trainingIds.toArray(trainingIdsArray);
        return trainingIdsArray;
    }

    public void setTraining(String trainingId) throws PluginException {
        if (trainingId != null && trainingId.length() != 0) {
            // The unprefixed id is stored before loading, so it stays set even if the load below
            // fails, and it later names the result type and the molecule property.
            this.trainingId = trainingId;
            String trainingIdWithPrefix = trainingId;
            // For example, "abc" is loaded as "general:abc", while "general:abc" is loaded
            // unchanged.
            if (!trainingId.startsWith("general:")) {
                trainingIdWithPrefix = "general:" + trainingId;
            }

            try {
                this.predictor.setTrainingResults(TrainerUtils.loadParameters(trainingIdWithPrefix));
            } catch (IOException e) {
                // The IOException is wrapped so that callers only see PluginException, which
                // setParameters turns into the not-found flag.
                throw new PluginException("Cannot load parameter file for training '" + trainingId + "'.", e);
            }
        } else {
            // Both a null id and an empty id end here.
            throw new PluginException("Training ID is not set.");
        }
    }

    public boolean run() throws PluginException {
        // The license check runs before the not-found flag is tested, so an unlicensed call fails
        // even when no training was loaded.
        this.checkLicense();
        if (this.predictionNotFoundError) {
            return false;
        } else {
            this.result = this.predictor.predictWithError(this.mol);
            return true;
        }
    }

    public double getPredictedValue() {
        return this.result[0];
    }

    public double getStandardError() {
        return this.result[1];
    }

    public Object[] getResultTypes() {
        // When no training has been set, the result type falls back to this literal label.
        return new Object[]{this.trainingId != null ? this.trainingId : "prediciton"};
    }

    public Object getResult(Object type, int index) throws PluginException {
        // The type and index are ignored, and every request returns the predicted value autoboxed
        // as a Double, which getResultAsString requires.
        return this.result[0];
    }

    public Object getResult(Object type, String s) throws PluginException {
        return this.getResult(type, 0);
    }

    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        if (!(result instanceof Double)) {
            throw new PluginException("Result is not a Double object: " + result);
        } else {
            double r = (Double)result;
            // A NaN value, such as one from before any run, prints as an empty string.
            return Double.isNaN(r) ? "" : this.format(r);
        }
    }

    public Molecule getResultMolecule() {
        double error = this.getStandardError();
        String errorString = Double.isNaN(error) ? "" : " ± " + this.format(error);
        // This requires a molecule to have been set, and the property key is the unprefixed
        // training id.
        this.mol.setProperty(this.trainingId, this.format(this.result[0]) + errorString);
        return this.mol;
    }

    public String getErrorMessage() {
        return this.predictionNotFoundError ? "Training not found. Predictions have to be trained before use." : "";
    }

    public void standardize(Molecule mol) {
        // Input molecules are aromatized before prediction.
        mol.aromatize();
    }

    public boolean needError() {
        return this.needError;
    }
}
