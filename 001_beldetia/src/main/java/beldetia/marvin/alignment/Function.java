package beldetia.marvin.alignment;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.internals.ChangeCorrector;
import beldetia.marvin.modelling.struc.MolGeom;

/**
 * This class handles the real conformation handling: gradient, restore, etc.
 */
abstract class Function implements GradientOptimization.FunctionToMinimize {

    /**
     * These two variable arrays are required by the GradientOptimization class.
     * These values are passed through the setVariables function between the
     * optimizator and this class.
     */
    double[] gradient; 
    /** see gradient*/
    double[] variables;

    /** This is the limit of the overall number of steps indicating end of
     * the search. This number embraces several minimizations (which are the
     * inner steps of the optimimization) so the GradientOptimization class
     * may stop the optimization much before this final step limit is reached.
     */
    private int stepLimit;

    /** This is necessary to check the time limit of the search.
     */
    private long startTime = -1L;

    /** The search stops when the total search time limit is exceeded.
     */
    private long timeLimit;

    /** This progress monitor is not used when running from command line.
     * Consequnetly, if it is null, nothing mast be done except asking
     * for cancellation request.
     */
    public MProgressMonitor progressMonitor;

    /** This counter is used along with the progress monitor to indicate how 
     * our search progresses
     */
    private int progressBarCounter=0;

    /** This counter stores the ticker value where the search following
     * the call of setPgoressMonitor begins. This will be the value for
     * to 0% and the current value of the progress monitor to 100%.
     */
    private int progressBarCounterStart;

    /** This is the counter for the steps done so far in this single search.
     */
    int stepCount=0;

    /** This class does the visualization during the conformation search.
     */
    Visualizer vis;

    /** This object stores the data describing the search's result.
     */
    Status statusOpt;
    //true during numeric gradient execution
    boolean isInsideNumericGradient=false;

    /**
     * Creates a new instance of Function
     */
    public Function(int stepLimit,int timeLimit) {
        // A negative limit disables the step limit, because stepCount starts at 0, only grows, and
        // is compared for equality.
        this.stepLimit=stepLimit;
        // Any value of -1 or below disables the time limit (see the timeLimit>-1 test in
        // isCancelled).
        this.timeLimit=timeLimit;
        statusOpt=new Status();
    }

    public abstract void setGr(GradientOptimization gr);

    /**
     * This function is for the progress monitor to work. This progress
     * monitor is not used when running from command line.
     */
    public void setProgressMonitor(MProgressMonitor progressMonitor){
        this.progressMonitor=progressMonitor;

    }

    /**
     * This function initializes the starting value of the progress bar
     */
    public void setProgressBarCounterStart(int progressBarCounter){
        progressBarCounterStart=progressBarCounter;
    }


    /**
     * This function sets the counter of the progress bar.
     */
    public void setProgressBarCounter(int progressBarCounter){
        this.progressBarCounter=progressBarCounter;
    }

    public int getProgressBarCounter(){
        return progressBarCounter;
    }

    /**
     * Polled by the optimizer. The step count is copied into the status first, so the status is
     * current even when this call cancels the search.
     */
    public boolean isCancelled() {
        statusOpt.setStepCount(stepCount);
        //cancellation is by default not possible
        if (progressMonitor!=null){
            // The bar advances one tick per call, but only while it is within
            // STEPCOUNT_DEFAULT_FOR_PROGRESS_BAR ticks of the start value, so it stops moving
            // instead of running past the end.
            if (progressBarCounter-progressBarCounterStart<=Alignment.STEPCOUNT_DEFAULT_FOR_PROGRESS_BAR){
                progressBarCounter++;
                progressMonitor.setProgressValue(progressBarCounter);
            }
            if (progressMonitor.isCanceled())
                return true;
        }

        if (stepCount==stepLimit){
            statusOpt.setStepLimitReached(true);
            return true;
        }

        if (timeLimit>-1){
            // The clock starts at the first poll, not at construction. That first poll never
            // cancels. startTime is not cleared by resetStepCount, so elapsed time keeps adding up
            // across searches on this object.
            if (startTime==-1){
                startTime=System.currentTimeMillis();
            }else{
                long t=System.currentTimeMillis()-startTime;
                statusOpt.setTime(t);
                if (t>timeLimit){
                    statusOpt.setTimeLimitReached(true);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * update() must run before getVariables(), so the values read back match the refreshed model.
     */
    void reset() {
        update();
        getVariables();
    }

    /**
     * Clears the step counter and both limit flags, but leaves the start time as it is.
     */
    void resetStepCount(){
        stepCount=0;
        statusOpt.setStepLimitReached(false);
        statusOpt.setTimeLimitReached(false);
    }

    abstract void update();

    public void print() {

    }

    public Status getStatusOpt(){
        return statusOpt;
    }

    public void print(String comment) {

    }

    void setVis(Visualizer vis) {
        this.vis=vis;
    }

    public int getStepCount() {
        return stepCount;
    }

    /**
     * This function calculates numerically the derivatives for the
     * gradient optimization.
     */
    public double[] numericDerivate(double[] ret) {
        // While set, setVariables overrides skip their line-search bookkeeping, so the probes
        // below do not move its reference state.
        isInsideNumericGradient=true;
        double small=.00001;
        for (int i=0;i<ret.length;i++){
            double c=variables[i];
            variables[i]=c+small;
            setVariables(variables);
            double e1=getFunctionValue();

            variables[i]=c-small;
            setVariables(variables);
            double e2=getFunctionValue();

            // Central difference (f(c+h)-f(c-h))/(2h) with h=1e-5. For f=x² at c=1 this gives
            // (4h)/(2h)=2.
            ret[i]=(e1-e2)/(2*small);

            // Restores the original value and pushes it back, so the model ends each pass in its
            // starting state.
            variables[i]=c;
            setVariables(variables);
        }
        isInsideNumericGradient=false;
        return ret;
    }

    /**
     * Runs only when Alignment.DEBUG is set. It compares the analytic gradient with the numeric
     * one, and any NaN or infinity in either throws at once.
     */
    void checkGradient() {
        if (Alignment.DEBUG){
            double []num=new double[gradient.length];
            num=numericDerivate(num);
            boolean error=false;
            for (int i=0;i<num.length;i++){
                if (Double.isNaN(gradient[i])||Double.isNaN(num[i]))
                    throw new UnsupportedOperationException(i+"th position of gradient is NAN!!");
                if (Double.isInfinite(gradient[i])||Double.isInfinite(num[i]))
                    throw new UnsupportedOperationException(i+"th position of gradient is Inf!!");
                double diff=MolGeom.doubleEquals(num[i], gradient[i]);
                //in some cases, the gradient and the numeric diff is usually very small (eg. 0.01 and 10-9)
                //this difference is tolerated; otherwise a really big but unrealistic difference would be
                //indicated
                double diff2=Math.abs(Math.max(num[i],gradient[i])-Math.min(num[i],gradient[i]));
                // An entry is reported only when both the doubleEquals measure exceeds 0.001 and
                // the absolute difference exceeds 1e-6. This way tiny values such as 0.01 against
                // 1e-9 are not flagged on the first measure alone.
                if (diff>0.001&&diff2>1.e-6)
                    error=true;
            }
            if (error){
                System.err.println("pos num    anal    diff");
                for (int i=0;i<num.length;i++){
                    double diff=MolGeom.doubleEquals(gradient[i], num[i]);
                    System.err.println(i+" "+num[i]+" "+gradient[i]+" "+diff+" "+gradient[i]/num[i]
                        +" "+(gradient[i]-num[i]));
                }
                throw new UnsupportedOperationException("Gradient error!!");
            }
        }
    }

    /** To be implemented in subclasses: filling in molecular specific values
     * of the status.
     */
    public abstract void fillStatus();

    /**
     * The default corrector passes the steps through unchanged. Subclasses override it to reshape
     * steps.
     */
    public ChangeCorrector getChangeCorrector() {
        return new ChangeCorrector() {
            public double[] correct(double[] steps) {
                return steps;
            }
        };
    }

    /**
     * Wraps an angle into [-π, π] by whole turns. For example 3π/2 becomes -π/2, and 7 becomes
     * about 0.717.
     */
    static double angleDiff(double d) {
        while (d>Math.PI){
            d-=2*Math.PI;
        }
        while (d<-Math.PI){
            d+=2*Math.PI;
        }
        if (Math.abs(d)>Math.PI){
            throw new UnsupportedOperationException("d: "+MolGeom.forHumans(d));
        }
        return d;
    }

}
