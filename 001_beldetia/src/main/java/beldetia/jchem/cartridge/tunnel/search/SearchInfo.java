/*
 * Extends the table-scan description with search data: the query text, jccOperator, an
 * early-results flag, profileId and oldVsn. The twelve-argument constructor forwards the scan,
 * index, session, parallelism, predicate and options arguments to TableScanInfo and keeps the rest
 * here. The no-argument constructor leaves these fields null or false. Query, operator and
 * early-results flag have setters, while profileId and oldVsn are fixed once constructed.
 */
package beldetia.jchem.cartridge.tunnel.search;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.SessionInfo;
import beldetia.jchem.cartridge.tunnel.TableScanInfo;

public class SearchInfo extends TableScanInfo {
    private String query;
    private String jccOperator;
    private boolean earlyResults;
    private String oldVsn;
    /**
     * A boxed Long, so it can be null when the caller passes none.
     */
    private Long profileId;

    public SearchInfo() {
    }

    public SearchInfo(
            long scanId,
            JCartIndexDescriptor idesc, 
            SessionInfo sessionInfo,
            String userAssignedOpId,
            int parallelExecutionCount, 
            PredicateInfo rangeInfo, 
            String query, 
            String jccOperator,
            String options,
            boolean earlyResults,
            Long profileId,
            String oldVsn) {
        super(scanId, idesc, sessionInfo, userAssignedOpId, parallelExecutionCount, rangeInfo,options);
        this.query = query;
        this.jccOperator = jccOperator;
        this.earlyResults = earlyResults;
        this.profileId = profileId;
        this.oldVsn = oldVsn;
    }

    public String getQuery() {
        return this.query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getJccOperator() {
        return this.jccOperator;
    }

    public void setJccOperator(String jccOperator) {
        this.jccOperator = jccOperator;
    }
    
    public boolean isEarlyResults() {
        return earlyResults;
    }

    public void setEarlyResults(boolean earlyResults) {
        this.earlyResults = earlyResults;
    }

    /**
     * Prints jccOperator under the label searchType, and leaves out profileId and oldVsn.
     */
    @Override
    public String toString() {
        return "SearchInfo[super="+super.toString()+", query=" + query + ", searchType=" + jccOperator + ",  " + "earlyResults" + earlyResults + "]";
    }

    public String getOldVsn() {
        return oldVsn;
    }

    public Long getProfileId() {
        return profileId;
    }
}
