package beldetia.calculations.training;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * A linear model fitted by least squares through singular value decomposition: the predicted
 * value is the dot product of the descriptors with the coefficients plus the constant term (the
 * last coefficient). The decomposition gives the pseudo-inverse, so descriptors that never occur
 * in the training set get zero weight. The model also keeps what is needed for the standard error
 * of a prediction, and the names of the descriptor models and preprocessor it was trained with.
 */
public class SVDTrainingResult {

    private final double[] coefficients;
    /** Pseudo-inverse of X'X (X with the constant column), or null when not known. */
    private final double[][] inverse;
    /** Residual variance of the fit. */
    private final double variance;
    private String[] modelClasses = new String[0];
    private String preprocessorClass;

    /**
     * Fits the model to the given descriptors and experimental values.
     * @param descriptors one row of descriptors for each training object
     * @param values the experimental values
     */
    public SVDTrainingResult(double[][] descriptors, double[] values) {
        int n = descriptors.length;
        int m = n == 0 ? 0 : descriptors[0].length;
        double[][] x = new double[n][m + 1];
        for (int i = 0; i < n; i++) {
            System.arraycopy(descriptors[i], 0, x[i], 0, m);
            x[i][m] = 1.0;
        }
        RealMatrix xm = new Array2DRowRealMatrix(x, false);
        SingularValueDecomposition svd = new SingularValueDecomposition(xm);
        RealMatrix pinv = svd.getSolver().getInverse();
        coefficients = pinv.operate(values);
        inverse = pinv.multiply(pinv.transpose()).getData();
        double rss = 0;
        for (int i = 0; i < n; i++) {
            double r = values[i] - predict(descriptors[i]);
            rss += r * r;
        }
        int dof = n - svd.getRank();
        variance = dof > 0 ? rss / dof : 0.0;
    }

    /**
     * Creates a model from known coefficients, the last one being the constant term.
     * @param coefficients the coefficients
     * @param inverse the pseudo-inverse of X'X, or null
     * @param variance the residual variance
     */
    public SVDTrainingResult(double[] coefficients, double[][] inverse, double variance) {
        this.coefficients = coefficients.clone();
        this.inverse = inverse;
        this.variance = variance;
    }

    public double[] getCoefficients() {
        return coefficients.clone();
    }

    double[][] getInverse() {
        return inverse;
    }

    public double getVariance() {
        return variance;
    }

    /**
     * Predicts the value of the given descriptors; missing trailing descriptors count as zero.
     */
    public double predict(double[] descriptors) {
        int m = coefficients.length - 1;
        double sum = coefficients[m];
        for (int i = 0; i < m && i < descriptors.length; i++) {
            sum += coefficients[i] * descriptors[i];
        }
        return sum;
    }

    /**
     * The standard error of the predicted value: the residual standard deviation scaled by the
     * leverage of the descriptors; NaN when the model holds no error data.
     */
    public double getStandardError(double[] descriptors) {
        if (inverse == null) {
            return Double.NaN;
        }
        int m = coefficients.length;
        double[] x = new double[m];
        System.arraycopy(descriptors, 0, x, 0, Math.min(descriptors.length, m - 1));
        x[m - 1] = 1.0;
        double leverage = 0;
        for (int i = 0; i < m; i++) {
            for (int j = 0; j < m; j++) {
                leverage += x[i] * inverse[i][j] * x[j];
            }
        }
        return Math.sqrt(variance * Math.max(leverage, 0.0));
    }

    public String[] getModelClasses() {
        return modelClasses.clone();
    }

    public void setModelClasses(String[] modelClasses) {
        this.modelClasses = modelClasses.clone();
    }

    public String getPreprocessorClass() {
        return preprocessorClass;
    }

    public void setPreprocessorClass(String preprocessorClass) {
        this.preprocessorClass = preprocessorClass;
    }
}
