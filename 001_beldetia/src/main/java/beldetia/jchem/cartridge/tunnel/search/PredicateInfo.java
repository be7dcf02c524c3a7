/*
 * Holds a numeric range, start and stop, plus an integer operator flag for a scan predicate, with
 * NaN standing for a bound that is absent.
 */
package beldetia.jchem.cartridge.tunnel.search;

import java.io.Serializable;

public class PredicateInfo implements Serializable{

    private double start;
    private double stop;
    private int opFlag;
    
    public PredicateInfo(double start, double stop, int opFlag) {
        this.start = start;
        this.stop = stop;
        this.opFlag = opFlag;
    }
    /**
     * A null bound becomes NaN; any other text goes through Double.parseDouble, which throws
     * NumberFormatException on bad input. For example, ("0.5", null, 1) gives start 0.5 and stop
     * NaN.
     */
    public PredicateInfo(String start, String stop, int opFlag) throws Exception {
        this.start = start == null ? Double.NaN : java.lang.Double.parseDouble(start);
        this.stop = stop == null ? Double.NaN : java.lang.Double.parseDouble(stop);
        this.opFlag = opFlag;
    }

    public double getStart() {
        return start;
    }

    public double getStop() {
        return stop;
    }
    
    public int getOpFlag() {
        return opFlag;
    }
    
    /**
     * Writes start/stop/opFlag and prints NaN bounds as null; for example, the values above give
     * 0.5/null/1.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(nullOrDouble(this.start));
        sb.append("/");
        sb.append(nullOrDouble(this.stop));
        sb.append("/");
        sb.append(this.getOpFlag());
        return sb.toString();
    }
    private String nullOrDouble(double v) {
        return Double.isNaN(v) ? "null" : String.valueOf(v);
    }
}
