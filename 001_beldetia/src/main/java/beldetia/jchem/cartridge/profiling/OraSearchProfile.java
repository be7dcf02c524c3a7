/*
 * Holds the database-side stage timestamps of one search under a profileId, in public fields that
 * start at zero, and prints them through toString.
 */
package beldetia.jchem.cartridge.profiling;

import java.io.Serializable;

public class OraSearchProfile implements Serializable {

	public long profileId;
	
	public long startTime;
	public long sentFromOracle;
	public long receivedByOracle;
    public long startCdid2Rowid;
    public long endCdid2Rowid;
    public long startFetch;
    public long endFetch;
    public long endTime;

	/**
	 * Lists every field in declaration order, so a stage that was never recorded shows as 0.
	 */
	public String toString() {
		return "OraSearchProfile [" +
            "profileId=" + profileId + 
            ", startTime=" + startTime + 
            ", sentFromOracle=" + sentFromOracle + 
            ", receivedByOracle=" + receivedByOracle + 
            ", startCdid2Rowid=" + startCdid2Rowid + 
            ", endCdid2Rowid=" + endCdid2Rowid + 
            ", startFetch=" + startFetch + 
            ", endFetch=" + endFetch + 
            ", endTime=" + endTime + "]";
	}
	
}
