package beldetia.calculations.nmr;

/**
 * Creates the shift predictors of the NMR calculations.
 */
public class NMRShiftPredictorFactory {

    private NMRShiftPredictorFactory() {
    }

    /**
     * A predictor applying the linear shift model to the spherical descriptors of the atom; the
     * coefficients for the nucleus are set with setTrainingResults.
     */
    public static NMRShiftPredictor createNMRShiftPredictor() {
        return new NMRShiftPredictor(new NMRShiftPredictionAlgorithm(),
                new SphericalNMRTrainingModel[] {new SphericalNMRTrainingModel()});
    }
}
