/*
 * Predicts a chemical shift from a descriptor vector with a linear model, then estimates its
 * uncertainty from an upper and a lower model. The shift, the error and the error class are kept
 * in fields, so callers read getShiftError and getClassification after each predict.
 * setCoefficients must run before predict.
 */
package beldetia.calculations.nmr;

import beldetia.calculations.nmr.NMRCoefficient.ErrorClassification;
import beldetia.calculations.nmr.NMRSpectrum.Nucleus;
import beldetia.calculations.training.PredictionAlgorithm;
import beldetia.marvin.modelling.linalg.JLinAlg;

/**
 * Performs actual computations to find chemical shift values.
 * 
 */
public class NMRShiftPredictionAlgorithm implements PredictionAlgorithm<double[]> {

    private double[] coefficients;
    private double shiftError;
    private ErrorClassification classification;
    private Nucleus nucleus = Nucleus.C13;
    
    public NMRShiftPredictionAlgorithm() {
    	
    }
    
    public double predict(double[] descriptors) {
    	shiftError = 0.0;
        
        // With no descriptors there is nothing to score, so the shift and error are NaN and the
        // class is poor.
        if (descriptors.length == 0) {
            shiftError = Double.NaN;
            classification = ErrorClassification.poor;
            return Double.NaN;
        }
        
        // The last coefficient is added on its own as the constant term.
        double shift = JLinAlg.VDot( coefficients, descriptors ) + coefficients[coefficients.length -1];
        
        double[] errorClass;
        double[] upCoeff;
        double[] lowCoeff;
        
        // Any nucleus other than C13 uses the H1 tables.
        if(nucleus.equals(Nucleus.C13)) {
            errorClass = NMRCoefficient.C13_ERROR_CLASS;
            upCoeff = NMRCoefficient.C13UP;
            lowCoeff = NMRCoefficient.C13LOW;
        } else {
            errorClass = NMRCoefficient.H1_ERROR_CLASS;
            upCoeff = NMRCoefficient.H1UP;
            lowCoeff = NMRCoefficient.H1LOW;
        }
        
        double lowShift = JLinAlg.VDot(lowCoeff, descriptors) + lowCoeff[lowCoeff.length-1];
        double upShift = JLinAlg.VDot(upCoeff, descriptors) + upCoeff[upCoeff.length-1];

        // The error is half the spread between the upper and lower predictions, divided by 1.96.
        // For example, up 12 and low 8 give 0.5*4/1.96, about 1.02.
        shiftError = 0.5 * Math.abs(upShift - lowShift) / 1.96;

        // errorClass[0] and errorClass[1] are ascending limits for good, medium and poor.
        if (shiftError < errorClass[0]) {
            classification = ErrorClassification.good;
        } else if (shiftError >= errorClass[0] && shiftError < errorClass[1]) {
            classification = ErrorClassification.medium;
        } else if (shiftError >= errorClass[1]){
            classification = ErrorClassification.poor;
        }
        
        return shift;
    }

    public void setCoefficients(double[] results) {
        // Copying means later changes to the caller's array do not alter the model.
        coefficients = new double[results.length];
        System.arraycopy( results, 0, coefficients, 0, results.length);
    }
    
        
    public double[] getCoefficients() {
        return coefficients;
    }

    public float getProgress() {
        // Not meaningful
        return -1.0f;
    }
    
    
    public double getShiftError(){
        return shiftError;
    }
    
    public ErrorClassification getClassification() {
        return classification;
    }
    
    
    public void setNucleus(Nucleus nucleus) {
        this.nucleus = nucleus;
    }
}
