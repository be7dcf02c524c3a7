/*
 * Holds the per-call settings that N2S reads through its thread-local State. The no-argument
 * constructor, reachable only inside the package, enables vieuxCon and uses ambiguity setting 5.
 * It leaves the other flags false and systematic null.
 */
package beldetia.naming.n2s;

public class Options implements Cloneable {
    
    public boolean ocrCorrection;
    public boolean dataMining;

    
    public boolean nextGen;
    public boolean vieuxCon;

    /**
     * Three-valued: N2S uses only the systematic converters when TRUE, skips them when FALSE, and
     * otherwise draws on all registered converters.
     */
    public Boolean systematic;
    
    public boolean convertElements;
    public boolean convertIons;
	public Ambiguity.Settings ambiguitySettings;

    Options() {
      vieuxCon = true;
      ambiguitySettings = new Ambiguity.Settings(5);
    }
    
    public Options(Boolean systematic, boolean ocrCorrection, boolean nextGen, 
        boolean vieuxCon,
        boolean dataMining,
        int ambiguous, 
        boolean convertElements, boolean convertIons) {
        this.systematic = systematic;
        this.ocrCorrection = ocrCorrection;
        this.nextGen = nextGen;
        this.vieuxCon = vieuxCon;
        this.dataMining = dataMining;
        this.convertElements = convertElements;
        this.convertIons = convertIons;
        this.ambiguitySettings = new Ambiguity.Settings(ambiguous);
    }

    
    @Override
    public Options clone() {
        try {
            return (Options) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException("Cannot happen, implements Cloneable", ex);
        }
    }
    
    public void setAmbiguous(int ambiguous){
        this.ambiguitySettings = new Ambiguity.Settings(ambiguous);
    }
}
