package beldetia.marvin.alignment;

/**
 * This class is for handling the conformation search of a single molecule
 * while tracking the distance of a min-max constraint.
 */
class FunctionMinMax extends FunctionOneFlexibleMol{
    
    private MinMaxConstraint span;
    /**
     * -1 means "no distance recorded yet". Each gradient call fills beforeLast, then last, and
     * after that shifts last into beforeLast.
     */
    private double last=-1;
    private double beforeLast=-1;
    private static double DIFF=.01;
    
    FunctionMinMax(FlexibleMolecule fm,int stepLimit,int timeLimit,int countStart,
        MinMaxConstraint span)throws AlignmentException{
        super(fm,stepLimit,timeLimit,countStart);
        this.span=span;
    }
    
    public double[] getFunctionGradient(){
        if (beforeLast==-1){
            beforeLast=span.getDist();
        }else if (last==-1){
            last=span.getDist();
        }else{
            beforeLast=last;
            last=span.getDist();
        }
        return super.getFunctionGradient();
    }
    
    public boolean isCancelled(){
        return super.isCancelled();
    }
    
    /**
     * Clears the distance history, so a new run starts filling it again from the first gradient
     * call.
     */
    void reset() {
        super.reset();
        last=-1;
        beforeLast=-1;
    }
    
}
