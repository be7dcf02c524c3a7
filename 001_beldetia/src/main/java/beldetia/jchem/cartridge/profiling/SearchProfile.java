/*
 * Pairs a database-side profile with a compute-side profile under one profileId. The constructor
 * creates both parts, so neither is null unless a caller replaces it, and toString nests the texts
 * of both.
 */
package beldetia.jchem.cartridge.profiling;

import java.io.Serializable;

public class SearchProfile implements Serializable {

    public long profileId;
    
    public OraSearchProfile oraSearchProfile;
    public ComputeSearchProfile computeSearchProfile;
    
	public SearchProfile() {
		oraSearchProfile = new OraSearchProfile();
		computeSearchProfile = new ComputeSearchProfile();
	}

	public String toString() {
		return "SearchProfile [" +
		    "profileId=" + profileId + 
            ", oraSearchProfile=" + oraSearchProfile + 
            ", computeSearchProfile=" + computeSearchProfile + "]";
	}
	
}
