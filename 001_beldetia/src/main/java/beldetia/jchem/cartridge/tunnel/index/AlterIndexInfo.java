package beldetia.jchem.cartridge.tunnel.index;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.SessionInfo;

/**
 * Carries the calculated-property lists to drop from and add to an existing index, each in raw
 * form and with wildcards translated for SQL.
 */
public class AlterIndexInfo extends IndexingInfo {

    private String[] delCts;
    
    private String[] addCts;
    
    /**
     * Vector containing elements of 'delct' parameter with BeldeTia wildcards resolved to standard SQL wildcards.
     */
    private String[] delCtsWcn;
    
    /**
     * Vector containing elements of 'addct' parameter with BeldeTia wildcards resolved to standard SQL wildcards.
     */
    private String[] addCtsWcn;
    
    public AlterIndexInfo(
            JCartIndexDescriptor idesc,
            SessionInfo userInfo,
            String userAssignedOpId,
            int threadCount,
            String haltOnBadFormat,
            String subtype,
            int insertSessionCount,
            String[] delCts,
            String[] addCts,
            String[] delCtsWcn,
            String[] addCtsWcn) {
        // The descriptor-based parent constructor does not range-check insertSessionCount and
        // leaves duplicate filtering at DUPLICATE_FILTERING_NONE.
        super(
                idesc,
                userInfo,
                userAssignedOpId,
                threadCount,
                haltOnBadFormat,
                subtype,
                insertSessionCount);
        // Arrays are stored by reference, so later changes by the caller show through the getters.
        this.delCts = delCts;
        this.addCts = addCts;
        this.delCtsWcn = delCtsWcn;
        this.addCtsWcn = addCtsWcn;
    }

    /**
     * @return the delCts
     */
    public String[] getDelCts() {
        return delCts;
    }

    /**
     * @param delCts the delCts to set
     */
    public void setDelCts(String[] delCts) {
        // Replacing delCts or addCts leaves the matching Wcn array as it was, and the Wcn arrays
        // have no setters, so callers must keep each pair consistent.
        this.delCts = delCts;
    }

    /**
     * @return the addCts
     */
    public String[] getAddCts() {
        return addCts;
    }

    /**
     * @param addCts the addCts to set
     */
    public void setAddCts(String[] addCts) {
        this.addCts = addCts;
    }

    /**
     * @return the delCtsWcn
     */
    public String[] getDelCtsWcn() {
        return delCtsWcn;
    }

    /**
     * Returns the BeldeTia-wildcard-free version of the vector of calculated properties which are to be added to the index.
     */
    public String[] getAddCtsWcn() {
        return addCtsWcn;
    }
}
