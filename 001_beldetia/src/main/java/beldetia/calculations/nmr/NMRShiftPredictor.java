package beldetia.calculations.nmr;

import beldetia.calculations.nmr.NMRCoefficient.ErrorClassification;
import beldetia.calculations.nmr.NMRSpectrum.Nucleus;
import beldetia.calculations.training.ParallelPredictor;

/**
 * Generic NMR shift predictor
 * 
 */
public class NMRShiftPredictor extends ParallelPredictor<MoleculeWithFocusAtom, double[]> {

    private double shiftError;
    private ErrorClassification classification;
    private NMRShiftPredictionAlgorithm algorithm;
    
    /**
     * Creates a shift predictor that uses the given prediction algorithm,
     * using models for the descriptors.
     * @param algorithm the shift prediction algorithm
     * @param models the set of models
     */
    protected NMRShiftPredictor(NMRShiftPredictionAlgorithm algorithm, SphericalNMRTrainingModel[] models) {
        super(algorithm, models);
        this.algorithm = algorithm;
    }

	@Override
	public double predict(MoleculeWithFocusAtom molWithFocusAtom) {
	
		// The algorithm overwrites its error and class on every predict, so they are copied right
		// after this call. The getters reflect the most recent predict.
		double shift = super.predict(molWithFocusAtom);
		
		shiftError = algorithm.getShiftError();
		classification = algorithm.getClassification();
		
		return shift;

	}
    
    public double getShiftError() {
        return shiftError;
    }
    
    public ErrorClassification getClassification() {
        return classification;
    }
    
    /**
     * Selects which error tables the algorithm uses for shiftError and classification.
     */
    public void setNucleus(Nucleus nucleus) {
        algorithm.setNucleus(nucleus);
    }
}
