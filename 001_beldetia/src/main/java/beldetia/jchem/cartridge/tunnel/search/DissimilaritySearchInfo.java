/*
 * Carries the parameters of a dissimilarity search by handing every constructor argument unchanged
 * to SearchInfo; it adds no fields or behaviour of its own.
 */
package beldetia.jchem.cartridge.tunnel.search;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.SessionInfo;

public class DissimilaritySearchInfo extends SearchInfo {

	public DissimilaritySearchInfo(
			long scanId,
			JCartIndexDescriptor idesc, 
			SessionInfo userInfo, 
			String userAssignedOpId, 
			int searchThreadCount, 
			PredicateInfo predicateInfo, 
			String query, 
			String jccOperator,
			String searchOptions, 
			boolean earlyResults, 
			Long profileId, 
			String oldVsn) {
		super(scanId,idesc, userInfo, userAssignedOpId, searchThreadCount, predicateInfo, query, jccOperator, searchOptions, earlyResults, profileId,oldVsn);
	}

    /**
     * The no-argument constructor leaves the fields declared in SearchInfo at their Java defaults,
     * null or false.
     */
    public DissimilaritySearchInfo() {}
}
