/*
 * Carries the timings and counts of one search as public fields that its users fill in, and prints
 * them through toString. It implements Serializable, so instances can travel through Java
 * serialization.
 */
package beldetia.jchem.cartridge.profiling;

import java.io.Serializable;

public class ComputeSearchProfile implements Serializable {

	public long profileId;
	
	public String tableName;
	public int tableSize;
	public String opType;
	public String queryStructure;
	public String queryParams;
	public long receivedFromOracle;
    public long startSearch;
    public long endSearch;
    public long screeningTime;
    public int screenedCount;
    public int hitCount;
	public long sentToOracle;
	
    /**
     * Joins every field in declaration order. A null string field prints as the word null.
     */
    public String toString() {
    	return "ComputeSearchProfile [" +
    	    "profileId=" + profileId +
    	    ", tableName=" + tableName +
    	    ", tableSize=" + tableSize +
    	    ", opType=" + opType +
    	    ", queryStructure=" + queryStructure +
    	    ", queryParams=" + queryParams +
    	    ", receivedFromOracle=" + receivedFromOracle +
    	    ", startSearch=" + startSearch +
    	    ", endSearch=" + endSearch +
    	    ", screeningTime=" + screeningTime +
    	    ", screenedCount=" + screenedCount +
    	    ", hitCount=" + hitCount +
    	    ", sentToOracle=" + sentToOracle + "]";
    }
    
}
