/*
 * Carries the parameter string for a molecular descriptor creation run, together with the
 * index-descriptor based operation settings that IndexingInfo holds.
 */
package beldetia.jchem.cartridge.tunnel.index;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.SessionInfo;

public class CreateMolDescInfo extends IndexingInfo {
    
    private String mdDescParams;
    
    public CreateMolDescInfo(
            JCartIndexDescriptor idxDesc,
            SessionInfo userInfo,
            String userAssignedOpID,
            int threadCount,
            int insertSessionCount,
            String mdDescParams) {
        // Passes "true" as the error option, which parseErrorHandlingOption maps to failing
        // immediately, and null as the table type; this constructor path does not check
        // insertSessionCount.
        super(
                idxDesc,
                userInfo,
                userAssignedOpID,
                threadCount,
                "true",
                null,
                insertSessionCount);
        this.mdDescParams = mdDescParams;
    }

    /**
     * Parameter string for the molecular descriptor creation.
     */
    public String getMdDescParams() {
        return mdDescParams;
    }

    public void setMdDescParams(String mdDescParams) {
        this.mdDescParams = mdDescParams;
    }

}
